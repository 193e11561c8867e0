package com.ralnevan.android.sdk;

/**
 * Thrown when the manifest's API key is missing or is not a version 4 UUID.
 */
public class InvalidFormatException extends RuntimeException {

    public InvalidFormatException(String message) {
        super(message);
    }
}
