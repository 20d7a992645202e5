-- One domain's tables, created in the schema of its owner.
CREATE TABLE this_domain (domain_pk INTEGER NOT NULL);
CREATE TABLE storage_node (storage_node_pk INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, storage_node_id VARCHAR(1024) NOT NULL, node_type_value INTEGER NOT NULL, enabled INTEGER NOT NULL);
CREATE TABLE authentication_node (authentication_node_pk INTEGER PRIMARY KEY, source_id INTEGER, group_count INTEGER);
CREATE TABLE group_config (group_config_pk INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, security_mode VARCHAR(1024), heart_beat_period INTEGER, min_kek_period INTEGER, max_kek_period INTEGER);
CREATE TABLE secure_group_node (secure_group_node_pk INTEGER PRIMARY KEY, state_id INTEGER, source_id INTEGER, group_config_pk INTEGER, epoch INTEGER);
CREATE TABLE remote_domain_node (remote_domain_node_pk INTEGER PRIMARY KEY, remote_domain_identifier VARCHAR(1024), default_local_node_pk INTEGER);
CREATE TABLE credential (storage_node_pk INTEGER NOT NULL, cred_type_value INTEGER NOT NULL, private_storage VARCHAR(8192));
CREATE TABLE permission (permission_pk INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, storage_node_pk INTEGER NOT NULL, perm_type_value INTEGER, permission_value VARCHAR(8192) NOT NULL, is_terminal INTEGER);
CREATE TABLE scope (permission_pk INTEGER NOT NULL, scope_value INTEGER NOT NULL);
CREATE TABLE sec_group_assignment (authentication_node_pk INTEGER NOT NULL, secure_group_node_pk INTEGER NOT NULL);
CREATE TABLE initiator_map (remote_domain_node_pk INTEGER NOT NULL, initiator_value VARCHAR(1024) NOT NULL, local_node_pk INTEGER NOT NULL);
