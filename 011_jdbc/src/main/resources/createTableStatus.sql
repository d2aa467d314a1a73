CREATE TABLE %1$s (
    bc_name VARCHAR(1024) NOT NULL,
    bc_timestamp BIGINT NOT NULL,
    bc_start_timestamp BIGINT NOT NULL,
    bc_state VARCHAR(32) NOT NULL,
    bc_result VARCHAR(32) NOT NULL,
    bc_value INTEGER NOT NULL,
    bc_message VARCHAR(4000),
    bc_trigger VARCHAR(1024),
    bc_output CLOB,
    PRIMARY KEY (bc_name, bc_timestamp)
)
