/*
 * Describes one downloadable package: target revision, package and content sizes, package hash,
 * mirror list, encryption flag and changelog location, hash, size and text. createFilename builds
 * a local name from revision and hash. resetUrls keeps a snapshot of the mirror list so mirrors
 * that callers remove from getUrls() can be put back later.
 */
package org.jalvirix.updatesys.transport.exchange;

public class PackageResponse {

    private int             destRevision;
    /** bytes of the package file */
    private long            size;
    /** SHA-256 hex of the package file */
    private String          hash;
    /** bytes of the unpacked archive */
    private long            contentSize;
    private DownloadUrlList urls;
    private boolean         encrypted;
    private DownloadUrlList changeLogUrls;
    private String          changeLogHash;
    private long            changeLogSize;
    private String          changelogText;
    /**
     * Stays null until the first resetUrls call fills it with the snapshot.
     */
    private DownloadUrlList allUrls;

    public int getDestRevision() {
        return destRevision;
    }

    public long getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }

    public long getContentSize() {
        return contentSize;
    }

    public DownloadUrlList getUrls() {
        return urls;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public DownloadUrlList getChangeLogUrls() {
        return changeLogUrls;
    }

    public String getChangeLogHash() {
        return changeLogHash;
    }

    public long getChangeLogSize() {
        return changeLogSize;
    }

    public void setChangelogText(final String changelogText) {
        this.changelogText = changelogText;
    }

    /**
     * Revision and hash joined by an underscore, e.g. revision 42 with hash "ab12" gives
     * "42_ab12".
     */
    public String createFilename() {
        return destRevision + "_" + hash;
    }

    /**
     * Puts back the mirrors that were taken out of getUrls() since the first call.
     */
    public void resetUrls() {
        // The first call only snapshots urls, which must then be non-null, and leaves the list as
        // it is. Later calls refill the same urls object from the snapshot, so a list reference
        // taken earlier from getUrls() sees the restored mirrors.
        if (allUrls == null) {
            allUrls = new DownloadUrlList();
            allUrls.addAll(urls);
        } else {
            urls.clear();
            urls.addAll(allUrls);
        }
    }
}
