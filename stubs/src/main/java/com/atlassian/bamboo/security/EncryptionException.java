package com.atlassian.bamboo.security;

/**
 * Stand-in for the build server's exception for a string that can't be encrypted or decrypted.
 */
public class EncryptionException extends Exception {
    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
