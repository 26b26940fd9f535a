package org.jalvirix.updatesys.client;

import java.io.File;

/**
 * Places the client's files. The files asked for in UpdateClient's constructor are asked for
 * before its working directory is set.
 */
public interface PathBuilder {

    File fromRelPath(UpdateClient client, String relPath);

    String toRelPath(UpdateClient client, File file);

    File getTmpFolder(UpdateClient client);

    File getBackupFile(UpdateClient client);

    File getFailedCleanupsFile(UpdateClient client);

    File getUIDFile(UpdateClient client);

    File getRevisionFile(UpdateClient client);

    File getFilelist(UpdateClient client);

    File getServerOptionsFile(UpdateClient client);

    /**
     * @return the path of the extension settings, relative to the application's home
     */
    String getOptionalConfigPath(UpdateClient client);
}
