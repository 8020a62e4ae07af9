/*
 * Extends RuntimeException, so methods that throw it need no throws clause.
 */
package com.minonor.client.core;

/** Signals a failure of platform secure storage. */
public final class SecureStorageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SecureStorageException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, so its stack trace prints with this one.
     */
    public SecureStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
