/*
 * Receives the loaded and total byte counts of a transfer.
 */
package org.jalvirix.updatesys.client.http;

public interface ProgressCallback {

    void updateLoadedBytes(long loaded);

    void updateTotalBytes(long total);
}
