package com.zalmeto.aperture.datastudio.sdk.testframework.exception;

/**
 * Represents an unimplemented exception in SDK Test Framework.
 */
public class SDKTestNotImplementedException extends SDKTestException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 2018011000000L;

    /**
     * Instantiates a new not implemented SDK Test Framework exception.
     */
    public SDKTestNotImplementedException() {
        // Every constructor delegates to the matching SDKTestException one, so handlers for
        // SDKTestException also receive this exception.
        super();
    }

    /**
     * Instantiates a new not implemented SDK Test Framework exception
     *
     * @param message
     *            the message
     */
    public SDKTestNotImplementedException(final String message) {
        // The cause stays unset here and can be attached once later with initCause.
        super(message);
    }

    /**
     * Instantiates a new not implemented SDK Test Framework exception
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public SDKTestNotImplementedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new not implemented SDK Test Framework exception
     *
     * @param cause
     *            the cause
     */
    public SDKTestNotImplementedException(final Throwable cause) {
        // The message defaults to cause.toString(); a null cause leaves both message and cause
        // null.
        super(cause);
    }

    /**
     * Instantiates a new not implemented SDK Test Framework exception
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
    public SDKTestNotImplementedException(final String message, final Throwable cause, final boolean enableSuppression,
            final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
