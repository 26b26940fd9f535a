/*
 * The answer for a package that is not ready yet: the expected time to readiness, the pause before
 * polling again, and the changelog location, hash and size. The changelog text has only a setter,
 * so it is filled in after the response is received.
 */
package org.jalvirix.updatesys.transport.exchange;

public class WaitResponse {

    /** ms until the package is ready, negative while queued */
    private long            eta;
    /** ms to wait before asking again */
    private long            checkInterval;
    private DownloadUrlList changeLogUrls;
    private String          changeLogHash;
    private long            changeLogSize;
    /**
     * Written only through setChangelogText; the class exposes no getter for it.
     */
    private String          changelogText;

    public long getEta() {
        return eta;
    }

    public long getCheckInterval() {
        return checkInterval;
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
}
