-- A BaaS project 'demo' owned by alice (bob is a developer on it), with one web app whose API key is 'demo-web-key'.
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('demo', 'Demo project', 'onprem');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('demo', 'alice', 'OWNER');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('demo', 'bob', 'DEVELOPER');
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('demo-web-key', 'demo', 'web', 1);
