SELECT bc_name, bc_value FROM %1$s
