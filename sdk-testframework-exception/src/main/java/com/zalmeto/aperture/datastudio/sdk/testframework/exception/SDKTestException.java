package com.zalmeto.aperture.datastudio.sdk.testframework.exception;

/**
 * Represents an exception in SDK Test Framework.
 */
public class SDKTestException extends RuntimeException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 2018011000000L;

    /**
     * Instantiates a new SDK Test Framework exception.
     */
    public SDKTestException() {
        // This is also the base of SDKTestNotImplementedException, so catching this type catches
        // that one too.
        super();
    }

    /**
     * Instantiates a new SDK Test Framework exception
     *
     * @param message
     *            the message
     */
    public SDKTestException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new SDK Test Framework exception
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public SDKTestException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new SDK Test Framework exception
     *
     * @param cause
     *            the cause
     */
    public SDKTestException(final Throwable cause) {
        // The message is taken from cause.toString(), so it is null only when cause is null.
        super(cause);
    }

    /**
     * Instantiates a new SDK Test Framework exception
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
    public SDKTestException(final String message, final Throwable cause, final boolean enableSuppression,
            final boolean writableStackTrace) {
        // Passing false for writableStackTrace leaves the stack trace empty; false for
        // enableSuppression drops suppressed exceptions.
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
