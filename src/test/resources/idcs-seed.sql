-- A BaaS project 'books' that signs in through IDCS, owned by alice (bob is a developer on it), with one web app whose
-- API key is 'a1b2c3d4e5f60718293a4b5c6d7e8f90' and the origin https://app.example allowed for sign-in results.
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('books', 'Books', 'idcs');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('books', 'alice', 'OWNER');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('books', 'bob', 'DEVELOPER');
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('a1b2c3d4e5f60718293a4b5c6d7e8f90', 'books', 'web', 1);
INSERT INTO ords_metadata.user_ords_properties (key, value) VALUES ('dynamic.allowed.origins.baas', 'https://app.example');
-- A project 'films' with no IDCS setup yet.
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('films', 'Films', 'idcs');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('films', 'alice', 'OWNER');
