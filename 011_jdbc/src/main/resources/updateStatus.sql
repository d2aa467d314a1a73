UPDATE %1$s
SET bc_start_timestamp = ?, bc_state = ?, bc_result = ?, bc_value = ?, bc_message = ?, bc_trigger = ?, bc_output = ?
WHERE bc_name = ? AND bc_timestamp = ?
