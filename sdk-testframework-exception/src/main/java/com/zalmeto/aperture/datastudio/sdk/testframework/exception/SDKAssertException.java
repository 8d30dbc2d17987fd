package com.zalmeto.aperture.datastudio.sdk.testframework.exception;

/**
 * Represents an exception during SDK Test Framework assert operation.
 */
public class SDKAssertException extends RuntimeException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 2018011000000L;

    /**
     * Instantiates a new SDK Test Framework Assert Exception exception.
     */
    public SDKAssertException() {
        // Unchecked, and not a subtype of SDKTestException, so handlers for that type do not catch
        // it.
        super();
    }

    /**
     * Instantiates a new SDK Test Framework Assert exception
     *
     * @param message
     *            the message
     */
    public SDKAssertException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new SDK Test Framework Assert exception
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public SDKAssertException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new SDK Test Framework Assert exception
     *
     * @param cause
     *            the cause
     */
    public SDKAssertException(final Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }

    /**
     * Instantiates a new SDK Test Framework Assert exception
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     * @param enableSuppression
     *            the enable suppression
     * @param writableStackTrace
     *            the writable stack trace
     */
    public SDKAssertException(final String message, final Throwable cause, final boolean enableSuppression,
            final boolean writableStackTrace) {
        // When writableStackTrace is false, no stack trace is recorded; when enableSuppression is
        // false, addSuppressed calls are ignored.
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
