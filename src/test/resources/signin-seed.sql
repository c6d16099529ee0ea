-- Sign-in: project 'demo' with the web app '5f2b9c0e4d7a41b3a8e6c1d09f3b7a62', results posted back to https://app.example,
-- and the sign-in methods of its auth profile (oidc_off is set up but not active). The IdP credentials go to
-- baas_key_store encrypted by the server (see SignInJobsTest).
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('demo', 'Demo project', 'onprem');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('demo', 'alice', 'OWNER');
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('5f2b9c0e4d7a41b3a8e6c1d09f3b7a62', 'demo', 'web', 1);
INSERT INTO ords_metadata.user_ords_properties (key, value) VALUES ('dynamic.allowed.origins.baas', 'https://app.example');
INSERT INTO baas_auth_methods (project_id, method, active) VALUES ('demo', 'oidc_test', 1), ('demo', 'oidc_two', 1),
  ('demo', 'oidc_off', 0), ('demo', 'saml_test', 1), ('demo', 'google', 1), ('demo', 'facebook', 1), ('demo', 'github', 1), ('demo', 'epw', 1);
