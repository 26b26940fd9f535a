/*
 * An IOException whose message starts with an IOExceptionType tag. getInstance wraps any
 * throwable, except one that already is an ExtIOException, which it returns unchanged.
 */
package org.jalvirix.utils;

import java.io.IOException;

public class ExtIOException extends IOException {
    public static enum IOExceptionType {
        LOCAL
    }

    public ExtIOException(final String message, final IOExceptionType type, final String path) {
        // The message joins tag, text and path, e.g. "disk full" with LOCAL and path "/a" gives
        // "LOCAL: disk full (/a)".
        super(type + ": " + message + " (" + path + ")");
    }

    private ExtIOException(final Throwable cause, final IOExceptionType type) {
        // The message is the tag followed by the cause's toString.
        super(type + ": " + cause, cause);
    }

    /**
     * An ExtIOException is returned as it is.
     */
    public static ExtIOException getInstance(final Throwable e, final IOExceptionType type) {
        if (e instanceof ExtIOException) {
            return (ExtIOException) e;
        }
        return new ExtIOException(e, type);
    }
}
