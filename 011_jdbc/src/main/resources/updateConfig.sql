UPDATE %1$s SET bc_value = ? WHERE bc_name = ? AND bc_value = ?
