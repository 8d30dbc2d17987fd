package com.zalmeto.aperture.datastudio.sdk.exception;

/**
 * Represents an exception in the step API of the SDK.
 */
public class SDKException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 2018011000000L;

    /**
     * Instantiates a new SDK exception
     *
     * @param message
     *            the message
     */
    public SDKException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new SDK exception
     *
     * @param cause
     *            the cause
     */
    public SDKException(final Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null, as
        // Exception(Throwable) sets it.
        super(cause);
    }
}
