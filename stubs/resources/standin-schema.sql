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

-- RDF: the list of RDF networks (each network's own tables are made by SEM_APIS.CREATE_RDF_NETWORK, see
-- standin.RdfProcedures) and SEM_MATCH, the table function the SQL of SEM_APIS.SPARQL_TO_SQL reads.
CREATE SCHEMA IF NOT EXISTS mdsys;
CREATE TABLE IF NOT EXISTS mdsys.rdf_network$ (owner VARCHAR(128), network_name VARCHAR(128));
CREATE ALIAS IF NOT EXISTS sem_match FOR 'standin.RdfProcedures.semMatch';
