package com.selreno.soundeffects;

/**
 * An error reply from the update server: a JSON object carrying "error", or an HTTP error status
 * with the body that came with it.
 */
public class ReadError extends Exception {

    private static final long serialVersionUID = 1L;

    public ReadError(String message) {
        super(message);
    }
}
