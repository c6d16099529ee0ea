-- A BaaS project 'demo' owned by alice (bob is a developer on it), with one web app whose API key is '5f2b9c0e4d7a41b3a8e6c1d09f3b7a62'.
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('demo', 'Demo project', 'onprem');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('demo', 'alice', 'OWNER');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('demo', 'bob', 'DEVELOPER');
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('5f2b9c0e4d7a41b3a8e6c1d09f3b7a62', 'demo', 'web', 1);
-- A project 'shop' that signs in through IDCS.
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('shop', 'IDCS project', 'idcs');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('shop', 'alice', 'OWNER');
-- An on-prem user of 'demo'.
INSERT INTO baas_users (project_id, user_id, email, password_hash) VALUES ('demo', 'u-carol', 'carol@example.com', 'unset');
