/*
 * Receives the name of each jar entry that a delta merge removes, replaces or adds.
 */
package org.jalvirix.updatesys.client.jardelta;

public interface UpdateNotifyInterface {

    void onUpdatedJarDiff(String filename);
}
