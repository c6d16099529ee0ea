-- Stand-in database schema (H2 in Oracle mode): the ORDS metadata and BaaS tables the project reads and writes.
CREATE SCHEMA IF NOT EXISTS ords_metadata;
CREATE TABLE IF NOT EXISTS ords_metadata.user_ords_properties (key VARCHAR(255) PRIMARY KEY, value VARCHAR(4000));

CREATE TABLE IF NOT EXISTS baas_projects (project_id VARCHAR(60) PRIMARY KEY, name VARCHAR(255),
  auth_type VARCHAR(20) DEFAULT 'onprem' NOT NULL);
CREATE TABLE IF NOT EXISTS baas_project_members (project_id VARCHAR(60), user_name VARCHAR(128), role VARCHAR(20),
  PRIMARY KEY (project_id, user_name));
CREATE TABLE IF NOT EXISTS baas_application_metadata (app_id VARCHAR(128) PRIMARY KEY, project_id VARCHAR(60),
  app_type VARCHAR(10), active NUMBER(1) DEFAULT 1);
CREATE TABLE IF NOT EXISTS baas_social_states (session_id VARCHAR(512) PRIMARY KEY, created TIMESTAMP, data CLOB);

CREATE ALIAS IF NOT EXISTS sys_context FOR 'standin.Database.sysContext';

-- The project's token signing keys (DER) and key store records (credential JSON, confidential fields encrypted).
CREATE TABLE IF NOT EXISTS baas_signing_keys (project_id VARCHAR(60) PRIMARY KEY, public_key VARBINARY(4096),
  private_key VARBINARY(8192));
CREATE TABLE IF NOT EXISTS baas_key_store (project_id VARCHAR(60), key_type VARCHAR(255), data BLOB,
  PRIMARY KEY (project_id, key_type));

-- The compiled security rules (one row per project, storage type and path, each action's rule JSON) and the
-- history of the published rules files (oracle.dbtools.cel.CelDAO): BAAS_CEL_METADATA, in Oracle a table of the
-- project's schema, is here the view of the session's project's rows of baas_cel_history (standin.CelMetadata).
CREATE TABLE IF NOT EXISTS baas_sec_rules (project_id VARCHAR(128) NOT NULL, stype NUMBER(1) NOT NULL,
  path VARCHAR(1024) NOT NULL, read_baas CLOB, write_baas CLOB, get_baas CLOB, list_baas CLOB, create_baas CLOB,
  update_baas CLOB, delete_baas CLOB, PRIMARY KEY (project_id, stype, path));
CREATE TABLE IF NOT EXISTS baas_cel_history (project_id VARCHAR(128) NOT NULL, stype NUMBER(1) NOT NULL, rule CLOB,
  ctime TIMESTAMP NOT NULL, publish NUMBER(1) NOT NULL);
CREATE OR REPLACE VIEW baas_cel_metadata AS SELECT * FROM baas_cel_history
  WHERE project_id = sys_context('BAAS_PROJECT_CTX', 'project_id');
CREATE TRIGGER IF NOT EXISTS baas_cel_metadata_write INSTEAD OF INSERT, UPDATE ON baas_cel_metadata FOR EACH ROW
  CALL 'standin.CelMetadata';

-- The project's on-prem users, their one-time email codes and the mail the database was asked to send.
CREATE TABLE IF NOT EXISTS baas_users (project_id VARCHAR(60), user_id VARCHAR(64), email VARCHAR(320),
  password_hash VARCHAR(200), email_verified NUMBER(1) DEFAULT 0, PRIMARY KEY (project_id, user_id));
CREATE TABLE IF NOT EXISTS baas_email_codes (project_id VARCHAR(60), code VARCHAR(64), email VARCHAR(320),
  reqtype VARCHAR(20), created TIMESTAMP, used NUMBER(1), PRIMARY KEY (project_id, code));
CREATE TABLE IF NOT EXISTS baas_sent_emails (project_id VARCHAR(60), email_to VARCHAR(320), subject VARCHAR(200),
  html CLOB, sent TIMESTAMP);

-- RDF: the list of RDF networks (each network's own tables are made by SEM_APIS.CREATE_RDF_NETWORK, see
-- standin.RdfProcedures) and SEM_MATCH, the table function the SQL of SEM_APIS.SPARQL_TO_SQL reads.
CREATE SCHEMA IF NOT EXISTS mdsys;
CREATE TABLE IF NOT EXISTS mdsys.rdf_network$ (owner VARCHAR(128), network_name VARCHAR(128));
CREATE ALIAS IF NOT EXISTS sem_match FOR 'standin.RdfProcedures.semMatch';

-- Sign-in (social, OIDC, SAML): the sign-in methods of each project's auth profile, the project's users, and the
-- identity providers linked to each user.
CREATE TABLE IF NOT EXISTS baas_auth_methods (project_id VARCHAR(60), method VARCHAR(128), active NUMBER(1) DEFAULT 1,
  PRIMARY KEY (project_id, method));
CREATE TABLE IF NOT EXISTS baas_user_identities (project_id VARCHAR(60), user_id VARCHAR(64), provider VARCHAR(128),
  PRIMARY KEY (project_id, user_id, provider));
-- Object storage: a project's storage settings, set up from the BaaS console (its credential is in baas_key_store).
CREATE TABLE IF NOT EXISTS baas_object_stores (project_id VARCHAR(60) PRIMARY KEY, objs_type VARCHAR(20),
  bucket_name VARCHAR(255), namespace VARCHAR(255), region VARCHAR(64));
-- ==== Oracle data dictionary views read by the analysis (oracle.analysis, oracle.schema.analysis) ====
-- Over H2's information schema, with Oracle's type names (standin.DefaultConnection.oracleType). No statistics are
-- gathered here: NUM_DISTINCT is null, so the analysis counts the distinct values itself.
CREATE ALIAS IF NOT EXISTS oracle_type FOR 'standin.DefaultConnection.oracleType';
CREATE OR REPLACE VIEW all_tab_columns AS SELECT c.table_schema owner, c.table_name, c.column_name,
  oracle_type(c.data_type, COALESCE(c.datetime_precision, c.numeric_scale, -1)) data_type,
  c.character_maximum_length data_length, c.numeric_precision data_precision, c.numeric_scale data_scale,
  CASE c.is_nullable WHEN 'YES' THEN 'Y' ELSE 'N' END nullable, c.ordinal_position column_id,
  CAST(NULL AS NUMBER) num_distinct, CAST(NULL AS TIMESTAMP) last_analyzed
  FROM information_schema.columns c WHERE c.table_schema <> 'INFORMATION_SCHEMA';
CREATE OR REPLACE VIEW all_tab_cols AS SELECT * FROM all_tab_columns;
CREATE OR REPLACE VIEW user_tab_columns AS SELECT * FROM all_tab_columns WHERE owner = CURRENT_SCHEMA;
CREATE OR REPLACE VIEW all_objects AS SELECT t.table_schema owner, t.table_name object_name,
  CASE t.table_type WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END object_type, 'VALID' status
  FROM information_schema.tables t WHERE t.table_schema <> 'INFORMATION_SCHEMA';
CREATE OR REPLACE VIEW all_tables AS SELECT owner, object_name table_name FROM all_objects WHERE object_type = 'TABLE';
CREATE OR REPLACE VIEW user_tables AS SELECT * FROM all_tables WHERE owner = CURRENT_SCHEMA;
CREATE OR REPLACE VIEW all_views AS SELECT v.table_schema owner, v.table_name view_name, v.view_definition text
  FROM information_schema.views v WHERE v.table_schema <> 'INFORMATION_SCHEMA';
CREATE OR REPLACE VIEW all_tab_statistics AS SELECT owner, object_name table_name, object_type,
  CAST(NULL AS NUMBER) num_rows FROM all_objects WHERE object_type = 'TABLE';
CREATE OR REPLACE VIEW user_tab_statistics AS SELECT * FROM all_tab_statistics WHERE owner = CURRENT_SCHEMA;
CREATE OR REPLACE VIEW all_tab_modifications AS SELECT owner table_owner, object_name table_name,
  CAST(NULL AS TIMESTAMP) timestamp FROM all_objects WHERE 1 = 0;
CREATE OR REPLACE VIEW all_tab_stats_history AS SELECT owner, object_name table_name,
  CAST(NULL AS TIMESTAMP) stats_update_time FROM all_objects WHERE 1 = 0;
-- DBMS_AV_DESIGNER (standin.AnalysisProcedures): the business models it was asked to create, and their lineage.
CREATE TABLE IF NOT EXISTS av_designer_models (model_id NUMBER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
  owner VARCHAR2(128) NOT NULL, model_name VARCHAR2(516) NOT NULL, model_json CLOB NOT NULL, av_name VARCHAR2(128),
  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, UNIQUE (owner, model_name));
CREATE OR REPLACE VIEW all_lineage_entities AS SELECT model_id entity_id, model_name entity_name,
  'BUSINESSMODEL' entity_type, owner, 'AVDESIGNER' application_name FROM av_designer_models;
