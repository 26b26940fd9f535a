/*
 * Checked exception built from a Pkg answer; its message is the response status.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

public class ServerLockedException extends Exception {

    public ServerLockedException(final Pkg update) {
        super(String.valueOf(update.getResponseStatus()));
    }
}
