package com.melrelix.core;

/**
 * Thrown by services (agent, user, config and status back-ends) when a request cannot be
 * served. Exceptions of the libraries behind a service are wrapped in it.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Extra detail, such as the command that failed. Null if not set.
     */
    private String description;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * The message is the cause's own message.
     */
    public ServiceException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * Returns this exception, so it can be thrown in the same statement.
     */
    public ServiceException setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * A set description is appended, e.g. "Shell globbing in not supported - ls *".
     */
    @Override
    public String getMessage() {
        return (description != null) ? String.format("%s - %s", super.getMessage(), description) : super.getMessage();
    }
}
