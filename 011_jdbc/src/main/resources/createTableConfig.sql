CREATE TABLE %1$s (
    bc_name VARCHAR(255) NOT NULL,
    bc_value VARCHAR(4000) NOT NULL,
    PRIMARY KEY (bc_name)
)
