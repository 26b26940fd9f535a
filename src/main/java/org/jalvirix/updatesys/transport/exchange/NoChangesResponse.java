/*
 * Holds only the destRevision number, read back through its getter.
 */
package org.jalvirix.updatesys.transport.exchange;

public class NoChangesResponse {

    private int destRevision;

    public int getDestRevision() {
        return destRevision;
    }
}
