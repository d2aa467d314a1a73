SELECT s.bc_name, s.bc_timestamp, s.bc_start_timestamp, s.bc_state, s.bc_result, s.bc_value, s.bc_message, s.bc_trigger,
    CASE WHEN s.bc_output IS NULL THEN 0 ELSE 1 END
FROM %1$s s
WHERE s.bc_timestamp = (SELECT MAX(m.bc_timestamp) FROM %1$s m WHERE m.bc_name = s.bc_name)
ORDER BY s.bc_name
