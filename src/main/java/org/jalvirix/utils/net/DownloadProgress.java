package org.jalvirix.utils.net;

/**
 * Told by BasicHTTP about a transfer; subclasses override the hooks.
 */
public class DownloadProgress {
    private long loaded = 0;

    public long getLoaded() {
        return loaded;
    }

    public void setLoaded(final long loaded) {
        this.loaded = loaded;
    }

    public void increaseLoaded(final long increase) {
        loaded += increase;
    }

    public void setTotal(final long total) {
    }

    /**
     * Called with every chunk before increaseLoaded.
     */
    public void onBytesLoaded(final byte[] b, final int len) {
    }
}
