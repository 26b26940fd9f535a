/*
 * One download location, a url string plus an integer priority, exposed only through getters.
 */
package org.jalvirix.updatesys.transport.exchange;

public class DownloadMirror {

    private String url;
    private int    priority;

    public String getUrl() {
        return url;
    }

    public int getPriority() {
        return priority;
    }
}
