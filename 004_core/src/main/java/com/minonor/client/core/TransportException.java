/*
 * Represents a failed remote request as an unchecked exception that keeps the status code, error
 * code and request id alongside the message passed to the superclass.
 */
package com.minonor.client.core;

import java.util.UUID;

public final class TransportException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int statusCode;
    private final String errorCode;
    private final UUID requestId;

    public TransportException(int statusCode, String errorCode, String safeMessage, UUID requestId) {
        super(safeMessage);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.requestId = requestId;
    }

    public int statusCode() {
        return statusCode;
    }

    public String errorCode() {
        return errorCode;
    }

    public UUID requestId() {
        return requestId;
    }

    /**
     * True only for status 412 with the exact error code "version_conflict"; a null error code
     * gives false rather than throwing.
     */
    public boolean versionConflict() {
        return statusCode == 412 && "version_conflict".equals(errorCode);
    }
}
