/*
 * A storable record written as JSON beside an extracted package and read back when that package is
 * installed later. The constructor stamps the creation time. The getters return the stored values
 * unchanged.
 */
package org.fenreto.update;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;

/**
 * Stored as &lt;package&gt;.awf.info beside a downloaded package: the revisions it leads from and
 * to, when it was made, the extensions it installs and removes, and the server's answer that the
 * installation reads.
 */
public class Info implements Storable {
    /**
     * Holds only the package's file name, not its path, because UpdateManager passes
     * awf.getName().
     */
    private String            file;
    private int               sourceRevision;
    private int               destRevision;
    private long              timestamp;
    private ArrayList<String> installExtensions;
    private ArrayList<String> uninstallExtensions;
    private PackageResponse   packageResponse;

    @SuppressWarnings("unused")
    private Info() {
    }

    public Info(final String file, final int sourceRevision, final int destRevision, final ArrayList<String> installExtensions, final ArrayList<String> uninstallExtensions, final PackageResponse packageResponse) {
        this.file = file;
        this.sourceRevision = sourceRevision;
        this.destRevision = destRevision;
        // The time this object was built on the client, not a time reported by the server.
        this.timestamp = System.currentTimeMillis();
        // The lists are kept by reference; UpdateManager passes fresh copies of the server's
        // lists.
        this.installExtensions = installExtensions;
        this.uninstallExtensions = uninstallExtensions;
        // The server's answer that installPending wraps again and parses into a Pkg before it
        // installs the package.
        this.packageResponse = packageResponse;
    }

    public String getFile() {
        return file;
    }

    public int getSourceRevision() {
        return sourceRevision;
    }

    public int getDestRevision() {
        return destRevision;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<String> getInstallExtensions() {
        return installExtensions;
    }

    public ArrayList<String> getUninstallExtensions() {
        return uninstallExtensions;
    }

    public PackageResponse getPackageResponse() {
        return packageResponse;
    }
}
