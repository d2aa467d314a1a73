DELETE FROM %1$s WHERE bc_name = ? AND bc_timestamp < ?
