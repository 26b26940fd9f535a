/*
 * Checked exception from AWSign for a signature mismatch or a wrapped security error.
 */
package org.jalvirix.utils.crypto;

public class SignatureViolationException extends Exception {

    public SignatureViolationException(final String message) {
        super(message);
    }

    public SignatureViolationException(final Throwable cause) {
        super(cause);
    }
}
