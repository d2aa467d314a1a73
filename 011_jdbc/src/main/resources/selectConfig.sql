SELECT bc_value FROM %1$s WHERE bc_name = ?
