/*
 * Downloads a URL body with a GET through the configured HTTPProxy, either into a byte array or
 * into a caller's stream, optionally resuming at an offset. Each call opens a new HTTPConnection
 * and keeps it as the latest connection for inspection. The status is checked before any body is
 * read. A resume also needs a 206 whose Content-Range starts at the offset. The body is copied in
 * 32 KiB chunks, and DownloadProgress is told of each chunk. A size limit, a thread interrupt or a
 * body shorter or longer than announced ends the transfer with an IOException.
 */
package org.jalvirix.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * GET requests through one HTTPProxy; a non-2xx answer raises InvalidResponseCode.
 */
public class BasicHTTP {

    /**
     * Keeps the failing connection so callers can read its status and headers from the exception.
     */
    public static class BasicHTTPException extends IOException {
        private final HTTPConnection connection;

        public BasicHTTPException(final HTTPConnection connection, final String message) {
            super(message);
            this.connection = connection;
        }

        public HTTPConnection getConnection() {
            return connection;
        }
    }

    public static class InvalidResponseCode extends BasicHTTPException {
        public InvalidResponseCode(final HTTPConnection connection) {
            super(connection, "Invalid ResponseCode " + connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + connection.getURL());
        }

        public int getCode() {
            return getConnection().getResponseCode();
        }
    }

    /**
     * The server did not answer a resume with the requested range.
     */
    public static class BadRangeResponse extends BasicHTTPException {
        public BadRangeResponse(final HTTPConnection connection) {
            super(connection, "Range not honoured: " + connection.getResponseCode() + " " + connection.getHeaderField("Content-Range") + ": " + connection.getURL());
        }
    }

    private HTTPProxy               proxy = HTTPProxy.NONE;
    /**
     * Volatile because other threads may read it through getConnection while a download runs; each
     * download replaces it.
     */
    private volatile HTTPConnection connection;

    public HTTPProxy getProxy() {
        return proxy;
    }

    public void setProxy(final HTTPProxy proxy) {
        this.proxy = proxy;
    }

    public HTTPConnection getConnection() {
        return connection;
    }

    /**
     * Buffers the whole body in memory without resuming; maxSize is the guard against huge bodies
     * here.
     */
    public byte[] download(final URL url, final DownloadProgress progress, final long maxSize) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        download(url, progress, maxSize, bos, 0);
        return bos.toByteArray();
    }

    /**
     * Writes the body to out; a resumePosition above 0 requests the rest from there.
     *
     * @param maxSize
     *            larger bodies fail, values <= 0 disable the limit
     */
    public void download(final URL url, DownloadProgress progress, final long maxSize, final OutputStream out, final long resumePosition) throws IOException {
        if (progress == null) {
            progress = new DownloadProgress();
        }
        final HTTPConnection con = new HTTPConnection(url, proxy);
        connection = con;
        // The Range header must be set before connect, which sends the request.
        if (resumePosition > 0) {
            con.setRequestProperty("Range", "bytes=" + resumePosition + "-");
        }
        con.connect();
        final int code = con.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new InvalidResponseCode(con);
        }
        if (resumePosition > 0) {
            final String range = con.getHeaderField("Content-Range");
            // Example: resumePosition 1000 needs a 206 whose Content-Range begins "bytes 1000-". A
            // plain 200 would resend the whole body, which would then be appended after the bytes
            // already held.
            if (code != 206 || range == null || !range.startsWith("bytes " + resumePosition + "-")) {
                throw new BadRangeResponse(con);
            }
        }
        // -1 when the server sent no length. Total is then left unset; otherwise a resume at 1000
        // with a 500-byte reply gives a total of 1500.
        final long length = con.getContentLength();
        if (length >= 0) {
            progress.setTotal(resumePosition + length);
        }
        progress.setLoaded(resumePosition);
        long read = 0;
        final InputStream is = con.getInputStream();
        try {
            final byte[] b = new byte[32 * 1024];
            int n;
            while ((n = is.read(b)) >= 0) {
                // The interrupt is checked after each read, so a cancel takes effect within one
                // chunk unless read itself blocks.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Download interrupted: " + url);
                }
                if (n > 0) {
                    read += n;
                    // The limit counts only this response's bytes, not resumePosition. With
                    // maxSize 100, a chunk bringing the total to 101 fails before it is written.
                    if (maxSize > 0 && read > maxSize) {
                        throw new IOException("Body exceeds " + maxSize + " bytes: " + url);
                    }
                    out.write(b, 0, n);
                    progress.onBytesLoaded(b, n);
                    progress.increaseLoaded(n);
                }
            }
        } finally {
            // Closed in finally so a size, interrupt or write failure does not leave the stream
            // open.
            is.close();
        }
        // Catches a body cut short: with a length of 500, 480 bytes read raises EOFException.
        if (length >= 0 && read != length) {
            throw new EOFException("Got " + read + " of " + length + " bytes: " + url);
        }
    }
}
