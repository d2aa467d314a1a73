INSERT INTO %1$s (bc_name, bc_timestamp, bc_start_timestamp, bc_state, bc_result, bc_value, bc_message, bc_trigger, bc_output)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
