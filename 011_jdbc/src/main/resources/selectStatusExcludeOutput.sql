SELECT bc_name, bc_timestamp, bc_start_timestamp, bc_state, bc_result, bc_value, bc_message, bc_trigger,
    CASE WHEN bc_output IS NULL THEN 0 ELSE 1 END
FROM %1$s
WHERE bc_name = ? AND bc_timestamp = ?
