/*
 * Checked exception that JsonEndpoint throws when a body cannot be read or is not a JSON object,
 * keeping the cause.
 */
package com.quanovel.lib.core.networking.encoding;

/**
 * A response body that could not be decoded.
 */
public class DecoderFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecoderFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
