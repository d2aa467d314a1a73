CREATE TABLE %1$s (
    bc_name VARCHAR(1024) NOT NULL,
    bc_timestamp BIGINT NOT NULL,
    bc_start_timestamp BIGINT NOT NULL,
    bc_state VARCHAR(32) NOT NULL,
    bc_result VARCHAR(32) NOT NULL,
    bc_value INTEGER NOT NULL,
    bc_message TEXT,
    bc_trigger TEXT,
    bc_output TEXT,
    PRIMARY KEY (bc_name, bc_timestamp)
)
