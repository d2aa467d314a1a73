package com.melrelix.service.jdbc;

/**
 * Unchecked failure of a JDBC call or of a table check. A wrapped exception lends its message, so
 * a caller that keeps only the message still reports the database's own text.
 */
public class JDBCException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JDBCException(String message) {
        super(message);
    }

    public JDBCException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
