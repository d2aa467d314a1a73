INSERT INTO %1$s (bc_name, bc_value) VALUES (?, ?)
