/*
 * Checked exception built from a Pkg answer; its message is the response status.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

public class LastChanceException extends Exception {

    public LastChanceException(final Pkg update) {
        super(String.valueOf(update.getResponseStatus()));
    }
}
