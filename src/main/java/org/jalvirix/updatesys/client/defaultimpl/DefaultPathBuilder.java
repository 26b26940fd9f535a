/*
 * Maps relative paths to files under the client's working directory and back, and derives the
 * fixed locations of the client's state files from that root. Every location goes through getRoot,
 * which falls back to the setup's folder while the client has not yet resolved its own.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import java.io.File;

import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.StringUtils;

/**
 * Everything lives under the client's working directory: the client's own files in
 * update/versioninfo/&lt;application id&gt;/, the uid in cfg/uid, downloads in tmp/.
 */
public class DefaultPathBuilder implements PathBuilder {

    /**
     * The working directory as UpdateClient resolves it; its constructor asks for files before it
     * sets it.
     */
    protected File getRoot(final UpdateClient client) {
        // Once the client has a working directory, it is returned as is.
        if (client.getWorkingDirectory() != null) {
            return client.getWorkingDirectory();
        }
        final String path = client.getSetup().getWorkingDirectory();
        // With no folder configured, the root is the parent of Application.getTemp().
        if (StringUtils.isEmpty(path)) {
            return Application.getTemp().getParentFile();
        }
        final File f = new File(path);
        // An absolute setting is used directly; a relative one is resolved through
        // Application.getResource.
        return f.isAbsolute() ? f : Application.getResource(path);
    }

    protected String getVersionInfoPath(final UpdateClient client) {
        // For example, application id main gives update/versioninfo/main/; the trailing slash lets
        // callers append a file name directly.
        return "update/versioninfo/" + client.getSetup().getApplicationIdentifier() + "/";
    }

    @Override
    public File fromRelPath(final UpdateClient client, final String relPath) {
        return new File(getRoot(client), relPath);
    }

    @Override
    public String toRelPath(final UpdateClient client, final File file) {
        // Both paths are made absolute before relativizing, and separators become '/'. For
        // example, root /opt/app and file /opt/app/lib/a.jar give lib/a.jar, while a file outside
        // the root gives a path with .. segments.
        return getRoot(client).getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
    }

    @Override
    public File getTmpFolder(final UpdateClient client) {
        return fromRelPath(client, "tmp");
    }

    @Override
    public File getBackupFile(final UpdateClient client) {
        return fromRelPath(client, getVersionInfoPath(client) + "backup");
    }

    @Override
    public File getFailedCleanupsFile(final UpdateClient client) {
        return fromRelPath(client, getVersionInfoPath(client) + "failedCleanups");
    }

    @Override
    public File getUIDFile(final UpdateClient client) {
        return fromRelPath(client, "cfg/uid");
    }

    @Override
    public File getRevisionFile(final UpdateClient client) {
        return fromRelPath(client, getVersionInfoPath(client) + "rev");
    }

    @Override
    public File getFilelist(final UpdateClient client) {
        return fromRelPath(client, getVersionInfoPath(client) + "filelist");
    }

    @Override
    public File getServerOptionsFile(final UpdateClient client) {
        return fromRelPath(client, getVersionInfoPath(client) + "serverOptions.json");
    }

    @Override
    public String getOptionalConfigPath(final UpdateClient client) {
        // Unlike the other locations, this one stays a relative string and is not resolved against
        // the root.
        return getVersionInfoPath(client) + "extensions";
    }
}
