-- A BaaS project 'checks' owned by alice, with one app per attestation service: four web apps (reCAPTCHA v3,
-- reCAPTCHA Enterprise, hCaptcha, Turnstile) and an android app (Play Integrity).
INSERT INTO baas_projects (project_id, name, auth_type) VALUES ('checks', 'AppCheck project', 'onprem');
INSERT INTO baas_project_members (project_id, user_name, role) VALUES ('checks', 'alice', 'OWNER');
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('a0000000000000000000000000000001', 'checks', 'web', 1);
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('a0000000000000000000000000000002', 'checks', 'web', 1);
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('a0000000000000000000000000000003', 'checks', 'web', 1);
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('a0000000000000000000000000000004', 'checks', 'web', 1);
INSERT INTO baas_application_metadata (app_id, project_id, app_type, active) VALUES ('a0000000000000000000000000000005', 'checks', 'and', 1);
