DELETE FROM %1$s WHERE bc_timestamp < ?
