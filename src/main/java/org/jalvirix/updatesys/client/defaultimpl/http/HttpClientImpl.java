/*
 * Fetches a URL into memory or appends it to a file for the update client, walking through the
 * proxies a pluggable proxy selector offers and turning network and HTTP failures into transport
 * exceptions. get and download share one path. Each proxy from getProxies is tried in order, and
 * each failure is classified by checkTryNextProxyOrGiveUp. Connection-level failures then fall
 * back to the selector's onNoConnection until it returns null, and proxy-auth challenges are
 * retried through updateProxyAuth inside the per-proxy helpers. Each request replaces the
 * httpBackend field with a fresh backend, which cancel and getConnection read. get and download
 * are synchronized, so one client runs one request at a time, while cancel takes no lock and can
 * disconnect a running request.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jalvirix.net.protocol.http.HTTPConstants.ResponseCode;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.transport.DoNOTTryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.TryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public class HttpClientImpl implements HttpClientInterface {

    /**
     * Manual test entry with a selector that offers only a direct connection and declines every
     * fallback and auth prompt, so a failed direct GET ends in an exception that is printed.
     */
    public static void main(String[] args) throws MalformedURLException, IOException, InterruptedException {
        final HttpClientImpl client = new HttpClientImpl(LoggerFactory.I().getLogger("test"));
        try {
            client.setProxySelector(new ProxySelectorInterface() {

                @Override
                public List<HTTPProxy> getProxies(final URL url) {
                    final ArrayList<HTTPProxy> lst = new ArrayList<HTTPProxy>();
                    lst.add(HTTPProxy.NONE);
                    return lst;
                }

                @Override
                public HTTPProxy onNoConnection(final List<HTTPProxy> proxyList, final URL url) throws ProxySelectorException {
                    return null;
                }

                @Override
                public boolean onSuccess(final URL url, final HTTPProxy proxy) {
                    return false;
                }

                @Override
                public HTTPProxy updateProxyAuth(final int retries, final HTTPProxy usedProxy, final List<String> proxyAuths, final URL url) throws ProxySelectorException {
                    return null;
                }

                @Override
                public void setDialogAskAuthRequiredAllowedForCurrentThread(final boolean b) {
                }

                @Override
                public void setDialogAskNoConnectionAllowedForCurrentThread(final boolean b) {
                }

                @Override
                public boolean isDialogAskAuthRequiredAllowedForCurrentThread() {
                    return false;
                }

                @Override
                public boolean isDialogAskNoConnectionAllowedForCurrentThread() {
                    return false;
                }
            });

            // The bytes are decoded as UTF-8 only for printing; get itself returns the raw body.
            final byte[] ret = client.get(new URL("http://google.de"));
            System.out.println(new String(ret, "UTF-8"));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        System.out.println(1);

    }

    /**
     * Loaded once through createSettings during construction and never reassigned.
     */
    private final UpdateHttpClientOptions settings;
    private final LogInterface            logger;
    /**
     * Replaced by every get and download call; cancel and getConnection act on whichever backend
     * was created last.
     */
    private HttpBackend                   httpBackend;
    /**
     * Never null after construction, because setProxySelector rejects null and the constructor
     * installs a default.
     */
    private ProxySelectorInterface        proxySelector;

    /**
     * logger must be assigned before initProxySelector, which hands it to the default
     * ProxySelectorImpl.
     */
    public HttpClientImpl(final LogInterface log) {
        this.logger = log;
        settings = createSettings();
        initProxySelector();
    }

    /**
     * Replaces any current selector with a fresh default one built on this client's logger.
     */
    public void initProxySelector() {
        setProxySelector(new ProxySelectorImpl(logger));
    }

    /**
     * Aborts the request in progress by disconnecting the backend's connection; before any
     * request, or while the backend has no connection, it does nothing.
     */
    @Override
    public void cancel() {
        if (httpBackend == null) {
            return;
        }
        final HTTPConnection connection = httpBackend.getConnection();
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Always ends by throwing, and the exception type is the result: the retry loops in get and
     * download turn DoNOTTryNextGatewayOrProxyException into break, TryNextGatewayOrProxyException
     * into continue and any other TransportException into a rethrow. A proxy-auth challenge stops
     * the search only when an auth dialog may be shown on this thread. Whatever
     * throwServerExceptions lets pass means the next proxy should be tried.
     */
    protected void checkTryNextProxyOrGiveUp(final IOException e) throws TransportException, TryNextGatewayOrProxyException, DoNOTTryNextGatewayOrProxyException {
        getLogger().info("Check if we can leave ");
        if (getProxySelector().isDialogAskAuthRequiredAllowedForCurrentThread()) {
            // interactive

            if (isProxyAuthRequired(e, httpBackend)) {
                // do not try others
                throw new DoNOTTryNextGatewayOrProxyException(e);
            }
        }
        // A 404 on a lastchance URL is expected and not logged; if reading that URL from the
        // connection fails, the error is logged anyway.
        final InvalidResponseCode ivrc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (ivrc != null && ivrc.getCode() == ResponseCode.ERROR_NOT_FOUND.getCode()) {
            try {
                if (!ivrc.getConnection().getURL().toString().contains("/lastchance")) {
                    getLogger().log(e);
                }
            } catch (final Throwable e1) {
                getLogger().log(e);
            }
        } else {
            getLogger().log(e);
        }
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        getLogger().info("IRC: " + irc);
        // Must run before throwServerExceptions, which maps every 503 to
        // UpdateServerOfflineException: a 503 whose X-Squid-Error header begins with ERR_DNS_FAIL
        // blames the proxy, so the next one is tried instead.
        if (irc != null && irc.getConnection() != null && ResponseCode.SERVERERROR_SERVICE_UNAVAILABLE.getCode() == irc.getConnection().getResponseCode()) {
            final String squidError = irc.getConnection().getHeaderField("X-Squid-Error");
            if (squidError != null && squidError.trim().startsWith("ERR_DNS_FAIL")) {
                getLogger().info("bad Proxy. X-Squid-Error: " + squidError);
                throw new TryNextGatewayOrProxyException();

            }
        }
        throwServerExceptions(e);

        throw new TryNextGatewayOrProxyException();

    }

    /**
     * Called once per request so each get or download works on its own backend; subclasses may
     * return a different one.
     */
    protected HttpBackend createHTTPBackend() {
        return new HttpBackend(this);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initialisers.
     */
    protected UpdateHttpClientOptions createSettings() {
        return JsonConfig.create("cfg/updateclient/HttpSettings", UpdateHttpClientOptions.class);
    }

    /**
     * Downloads url by appending to file and returns the SHA-256 hex of the whole resulting file.
     * It walks the proxies like get, except that the onNoConnection fallback cannot be switched
     * off and the proxy is re-read from the backend after failures in that loop too.
     */
    @Override
    public synchronized String download(final URL url, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, ProxySelectorException {
        final List<HTTPProxy> proxyList = proxySelector.getProxies(url);

        info("GET " + url + " via " + proxyList);
        // The field is published for cancel and getConnection; the rest of the call uses the local
        // copy.
        httpBackend = createHTTPBackend();

        final HttpBackend httpBackend = this.httpBackend;
        try {

            HTTPProxy proxy = null;
            // Only the first failure is kept. It decides whether the onNoConnection fallback runs
            // and is what finally gets mapped or rethrown.
            IOException firstIOException = null;
            try {
                /* first try list of proxies */

                for (final HTTPProxy pr : proxyList) {
                    try {
                        proxy = pr;
                        return internalDownloadWithProxy(url, httpBackend, proxy, file, progressCallback);
                    } catch (final IOException e) {
                        // have to get the used proxy here, because others
                        // might have changed it.
                        proxy = httpBackend.getProxy();
                        if (firstIOException == null) {
                            firstIOException = e;
                        }
                        try {
                            // checkTryNextProxyOrGiveUp never returns normally, so the outcome is
                            // chosen by which exception it raises.
                            checkTryNextProxyOrGiveUp(e);
                            continue;
                        } catch (final DoNOTTryNextGatewayOrProxyException e1) {
                            break;
                        } catch (final TryNextGatewayOrProxyException e1) {
                            continue;
                        } catch (final TransportException e1) {
                            // Before the exception escapes, the selector is told the proxy worked
                            // if the failure shows the proxy reached the server.
                            validateProxySuccessOnIOException(e1, proxySelector, proxy, url);
                            throw e1;
                        }

                    }
                }
                // The fallback runs when no failure was recorded (an empty proxy list) or when the
                // first failure was connection-level, e.g. UnknownHostException. An HTTP answer
                // such as a 404 from the first proxy skips it.
                if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {
                    /* now we use onNoConnection */
                    while (true) {
                        // The selector is asked again after every failed attempt; a null answer
                        // ends the request with NoConnectionException.
                        proxy = proxySelector.onNoConnection(proxyList, url);
                        if (proxy == null) {
                            throw new NoConnectionException("Could not Connect to " + url);
                        }
                        try {
                            return internalDownloadWithProxy(url, httpBackend, proxy, file, progressCallback);
                        } catch (final IOException e) {
                            proxy = httpBackend.getProxy();
                            if (firstIOException == null) {
                                firstIOException = e;
                            }

                            try {
                                checkTryNextProxyOrGiveUp(e);
                            } catch (final DoNOTTryNextGatewayOrProxyException e1) {
                                break;
                            } catch (final TryNextGatewayOrProxyException e1) {
                                continue;
                            } catch (final TransportException e1) {
                                validateProxySuccessOnIOException(e1, proxySelector, proxy, url);
                                throw e1;
                            }

                        }
                    }
                }
                // here...firstIOException should not be null.
                if (isProxyAuthRequired(firstIOException, httpBackend) == true) {
                    // An unanswered proxy-auth challenge is reported as a connection problem
                    // rather than a server fault.
                    throw new NoConnectionException("Proxy Auth failed", firstIOException);
                }
                // Thrown into the catch below, where it is mapped like any other IOException.
                throw firstIOException;

            } catch (final IOException e) {
                // Server-side answers become their specific TransportException; everything else is
                // reported as the update server being offline.
                throwServerExceptions(e);
                throw new UpdateServerOfflineException(e);
            }
        } finally {
        }
    }

    /**
     * Same as get(url, true), so the selector may be asked for a fallback connection.
     */
    @Override
    public synchronized byte[] get(final URL url) throws TransportException, InterruptedException, ProxySelectorException {
        return get(url, true);
    }

    /**
     * Returns the response body of url using the same proxy walk as download. With
     * askForConnection false the onNoConnection fallback is skipped, and the first failure is
     * mapped and thrown right after the listed proxies fail.
     */
    @Override
    public synchronized byte[] get(final URL url, final boolean askForConnection) throws TransportException, InterruptedException, ProxySelectorException {
        final List<HTTPProxy> proxyList = proxySelector.getProxies(url);

        info("GET " + url + " via " + proxyList);
        httpBackend = createHTTPBackend();

        final HttpBackend httpBackend = this.httpBackend;
        try {
            HTTPProxy proxy = null;
            IOException firstIOException = null;

            try {
                /* first try list of proxies */

                for (final HTTPProxy pr : proxyList) {
                    try {
                        proxy = pr;
                        return internalGetWithProxy(url, httpBackend, proxy);
                    } catch (final IOException e) {
                        // have to get the used proxy here, because others
                        // might have changed it.
                        proxy = httpBackend.getProxy();
                        if (firstIOException == null) {
                            firstIOException = e;
                        }
                        try {
                            checkTryNextProxyOrGiveUp(e);
                            continue;
                        } catch (final DoNOTTryNextGatewayOrProxyException e1) {
                            break;
                        } catch (final TryNextGatewayOrProxyException e1) {
                            continue;
                        } catch (final TransportException e1) {
                            validateProxySuccessOnIOException(e1, proxySelector, proxy, url);
                            throw e1;
                        }

                    }
                }
                if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {
                    /* now we use onNoConnection */
                    while (askForConnection) {
                        // Unlike download, the proxy is not re-read from the backend after a
                        // failure in this loop, so validateProxySuccessOnIOException receives the
                        // proxy the selector returned.
                        proxy = proxySelector.onNoConnection(proxyList, url);
                        if (proxy == null) {
                            throw new NoConnectionException("Could not Connect to " + url);
                        }
                        try {
                            return internalGetWithProxy(url, httpBackend, proxy);
                        } catch (final IOException e) {
                            if (firstIOException == null) {
                                firstIOException = e;
                            }

                            try {
                                checkTryNextProxyOrGiveUp(e);
                            } catch (final DoNOTTryNextGatewayOrProxyException e1) {
                                break;
                            } catch (final TryNextGatewayOrProxyException e1) {
                                continue;
                            } catch (final TransportException e1) {
                                validateProxySuccessOnIOException(e1, proxySelector, proxy, url);
                                throw e1;
                            }

                        }
                    }
                }
                if (isProxyAuthRequired(firstIOException, httpBackend) == true) {
                    throw new NoConnectionException("Proxy Auth failed", firstIOException);
                }
                throw firstIOException;

            } catch (final IOException e) {
                throwServerExceptions(e);
                throw new UpdateServerOfflineException(e);
            }
        } finally {

        }
    }

    /**
     * Null until the first request creates a backend.
     */
    public HTTPConnection getConnection() {
        return httpBackend == null ? null : httpBackend.getConnection();
    }

    public LogInterface getLogger() {
        return logger;
    }

    /**
     * Collects proxy-authenticate header values for updateProxyAuth. They come from the failing
     * response, but when that response had a non-null header list and a real proxy (not NONE) is
     * set on the backend, the list is re-read from the backend's connection.
     */
    private List<String> getProxyAuthHeaders(final IOException e, final HttpBackend httpBackend) {
        List<String> proxyAuths = null;
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");
        }
        if (proxyAuths != null && httpBackend.getConnection() != null && httpBackend.getProxy() != null && !httpBackend.getProxy().equals(HTTPProxy.NONE)) {
            // a proxy was used: take the headers from the backend connection
            proxyAuths = httpBackend.getConnection().getHeaderFields("proxy-authenticate");
        }
        return proxyAuths;
    }

    @Override
    public ProxySelectorInterface getProxySelector() {
        return proxySelector;
    }

    public UpdateHttpClientOptions getSettings() {
        return settings;
    }

    /**
     * Raises a specific TransportException when e shows the update server itself answered, and
     * returns normally otherwise, leaving the decision to the caller. An existing
     * TransportException is rethrown as is, and a JCGI header on the response marks a
     * ServerException. A 502 with message Bad Gateway in any case, a 503, a 404 or a 504 marks the
     * server offline. Example: a 502 whose message is Proxy Error matches none of these and
     * returns.
     */
    private void throwServerExceptions(final Exception e) throws TransportException {
        if (e instanceof TransportException) {
            throw (TransportException) e;
        }
        final BasicHTTPException bhe = Exceptions.getInstanceof(e, BasicHTTPException.class);
        if (bhe != null) {
            getLogger().info("Handle BasicHTTPException " + bhe);
        }
        if (bhe != null && bhe.getConnection().getHeaderField("JCGI") != null) {
            throw new ServerException(e);
        }
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null) {
            if (irc.getConnection().getHeaderField("JCGI") != null) {
                throw new ServerException(e);
            }
            final int code = irc.getConnection().getResponseCode();
            final String message = irc.getConnection().getResponseMessage();
            if (code == ResponseCode.SERVERERROR_BAD_GATEWAY.getCode()) {
                if (StringUtils.equalsIgnoreCase("Bad Gateway", message)) {
                    throw new UpdateServerOfflineException(e);
                }
            }
            if (code == ResponseCode.SERVERERROR_SERVICE_UNAVAILABLE.getCode()) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == ResponseCode.ERROR_NOT_FOUND.getCode()) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == ResponseCode.SERVERERROR_GATEWAY_TIMEOUT.getCode()) {
                throw new UpdateServerOfflineException(e);
            }

        }

    }

    /**
     * These helpers tolerate a null logger, which the constructor does not reject.
     */
    private void info(final String string) {
        final LogInterface lLogger = logger;
        if (lLogger != null) {
            lLogger.info(string);
        }
    }

    /**
     * Takes Throwable arguments; IOException and other Exception arguments resolve to the more
     * specific log(Exception) below, which hides 404s.
     */
    private void log(final Throwable e) {
        final LogInterface lLogger = logger;
        if (lLogger != null) {
            lLogger.log(e);
        }
    }

    /**
     * Appends the download to the given file and returns the SHA-256 hex hash of the whole file content, including
     * bytes that were already present. Restarts from scratch if the server rejects the range.
     */
    private String internalActualDownload(final HttpBackend httpBackend, final HTTPProxy proxy, final URL url, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, IOException {
        FileOutputStream outputStream = null;
        try {
            try {
                // Bytes already on disk are fed to the digest before the appended download. With
                // 100 bytes present and 50 received from offset 100, the digest runs over all 150
                // bytes.
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                if (file.length() > 0) {
                    FileInputStream fis = null;
                    try {
                        byte[] b = new byte[1024 * 32];

                        fis = new FileInputStream(file);

                        int n = 0;
                        while ((n = fis.read(b, 0, b.length)) >= 0) {
                            if (n > 0) {
                                md.update(b, 0, n);
                            }
                        }
                    } catch (final Throwable e) {

                        throw new TransportException(e);
                    } finally {
                        try {
                            fis.close();
                        } catch (final Throwable e) {

                            throw new TransportException(e);
                        }
                    }
                }
                // Append mode keeps the partial file, and file.length() passed to the backend
                // below tells it where to resume.
                outputStream = new FileOutputStream(file, true);
                // Progress adapter that forwards loaded and total counts to the optional callback
                // and feeds each received chunk into the digest, so hashing happens while
                // streaming without rereading the file.
                DownloadProgress progress = new DownloadProgress() {
                    public void increaseLoaded(long increase) {
                        super.increaseLoaded(increase);
                        if (progressCallback != null) {
                            progressCallback.updateLoadedBytes(getLoaded());
                        }
                    }

                    public void onBytesLoaded(byte[] b, int len) {
                        if (len > 0) {
                            md.update(b, 0, len);
                        }
                    }

                    public void setLoaded(long loaded) {
                        super.setLoaded(loaded);
                        if (progressCallback != null) {
                            progressCallback.updateLoadedBytes(loaded);
                        }
                    }

                    public void setTotal(final long total) {
                        super.setTotal(total);
                        final ProgressCallback lProgressCallback = progressCallback;
                        if (lProgressCallback != null) {
                            lProgressCallback.updateTotalBytes(total);
                        }
                    }
                };

                // The last argument is the current size on disk, so a partial file resumes where
                // it stopped.
                httpBackend.download(url, progress, -1, outputStream, file.length());

                // The digest is taken only after the backend returns, so a failed transfer never
                // yields a hash.
                final byte[] digest = md.digest();
                // This response message is treated as a failed request even if bytes were written.
                if (httpBackend.getConnection().getResponseMessage() == "unknown HTTP response") {
                    throw new IOException("unknown HTTP response");
                }
                return HexFormatter.byteArrayToHex(digest);

            } catch (FileNotFoundException e) {
                throw new TransportException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new TransportException(e);
            } finally {
                // Connection details are logged on every outcome; logging errors are swallowed so
                // they cannot replace the real exception.
                try {
                    info("Connection:\r\n" + httpBackend.getConnection());
                } catch (Throwable ignore) {
                    log(ignore);
                }
                try {
                    // If the stream was never opened this throws on null, which the catch swallows
                    // like any other close error.
                    outputStream.close();
                } catch (final Throwable e) {

                }

            }
        } catch (BasicHTTPException e) {
            // A rejected range on a non-empty file restarts from zero: the file is deleted and the
            // method recurses. The retry ends the recursion, because an empty file no longer
            // passes the length check.
            if (file.exists() && file.length() > 0 && Exceptions.containsInstanceOf(e, BadRangeResponse.class) && file.delete()) {
                return internalActualDownload(httpBackend, proxy, url, file, progressCallback);
            }
            throw e;
        }
    }

    /**
     * Runs one download through proxy. On a proxy-auth challenge it keeps asking the selector for
     * credentials through updateProxyAuth, with retry counts 1, 2, 3 and so on. It stops when a
     * download succeeds, when the selector returns null (the original exception is rethrown) or
     * when a different failure occurs (rethrown after validateProxySuccessOnIOException).
     */
    private String internalDownloadWithProxy(final URL url, final HttpBackend httpBackend, HTTPProxy proxy, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, IOException, ProxySelectorException {

        try {
            httpBackend.setProxy(proxy);
            logger.info("Try Proxy: " + proxy);
            info("Download to " + file + " Size before: " + file.length() + " bytes");
            final String ret = internalActualDownload(httpBackend, proxy, url, file, progressCallback);
            proxySelector.onSuccess(url, proxy);
            info("Connection ok. Downloaded " + file + ": " + file.length() + " bytes");
            return ret;
        } catch (final IOException e) {
            // Thread.interrupted also clears the flag; an interrupt during the transfer becomes
            // InterruptedException instead of being treated as a proxy failure.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Read back from the backend because that is the proxy the failed attempt actually
            // used.
            HTTPProxy usedProxy = httpBackend.getProxy();

            if (isProxyAuthRequired(e, httpBackend)) {
                // AUTH Required

                log(e);
                info("Proxy Auth Required");
                int retries = 0;
                while (true) {
                    // The headers always come from the first failure e, not from the later failed
                    // retries.
                    proxy = proxySelector.updateProxyAuth(++retries, usedProxy, getProxyAuthHeaders(e, httpBackend), url);

                    if (proxy == null) {
                        info("Got no Proxy AUth Infos.");
                        throw e;
                    }
                    info("Proxy Auth try1: " + usedProxy + " Native HTTP:" + usedProxy.isPreferNativeImplementation());
                    try {
                        httpBackend.setProxy(proxy);
                        usedProxy = proxy;
                        info("Download to " + file + " Size before: " + file.length() + " bytes");
                        final String ret = internalActualDownload(httpBackend, proxy, url, file, progressCallback);
                        info("Connection ok. Downloaded " + file + ": " + file.length() + " bytes");
                        proxySelector.onSuccess(url, proxy);
                        return ret;
                    } catch (final IOException e1) {

                        // check for proxy auth required
                        if (isProxyAuthRequired(e1, httpBackend)) {
                            info("Proxy Auth Failed:");
                            log(e1);
                            // retry
                        } else {
                            // not a proxy auth required
                            validateProxySuccessOnIOException(e1, proxySelector, proxy, url);
                            throw e1;

                        }
                    } finally {

                        try {
                            info("Connection:\r\n" + httpBackend.getConnection());
                        } catch (Throwable ignore) {
                            log(ignore);
                        }

                    }
                }

            } else {
                // A missing lastchance resource is normal: a 404 there is logged as info, and
                // other failures are logged in full.
                if (url.toString().contains("/lastchance")) {
                    final InvalidResponseCode ivrc = Exceptions.getInstanceof(e, InvalidResponseCode.class);

                    if (ivrc != null && ivrc.getCode() == ResponseCode.ERROR_NOT_FOUND.getCode()) {
                        info("No Last Chance Found. Good!");
                    } else {
                        log(e);
                    }
                } else {
                    log(e);
                }
                throw e;
            }

        }

    }

    /**
     * Same flow as internalDownloadWithProxy, but the body is returned in memory and the backend
     * gets no progress listener. The unknown-response check runs only on the first attempt, not in
     * the auth retry loop.
     */
    protected byte[] internalGetWithProxy(final URL url, final HttpBackend httpBackend, HTTPProxy proxy) throws InterruptedException, IOException, ProxySelectorException {

        try {
            try {
                httpBackend.setProxy(proxy);
                logger.info("Get Try with Proxy " + proxy);

                // The finally below logs the connection whether this succeeds or throws.
                final byte[] ret = httpBackend.download(url, null, -1);
                if (httpBackend.getConnection().getResponseMessage() == "unknown HTTP response") {
                    throw new IOException("unknown HTTP response");
                }
                proxySelector.onSuccess(url, proxy);
                info("Connection OK: " + ret.length + " Bytes loaded");
                return ret;
            } finally {
                try {
                    info("Connection:\r\n" + httpBackend.getConnection());
                } catch (Throwable ignore) {
                    log(ignore);
                }
            }
        } catch (final IOException e) {
            // Clears the interrupt flag and reports the interrupt instead of a network failure.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            HTTPProxy usedProxy = httpBackend.getProxy();
            if (isProxyAuthRequired(e, httpBackend)) {

                info("Proxy Auth Required");
                int retries = 0;

                while (true) {
                    proxy = proxySelector.updateProxyAuth(++retries, usedProxy, getProxyAuthHeaders(e, httpBackend), url);

                    if (proxy == null) {
                        info("Got no Proxy AUth Infos.");
                        throw e;
                    }
                    info("Proxy Auth try 2: " + proxy + " Native HTTP:" + proxy.isPreferNativeImplementation());
                    try {
                        httpBackend.setProxy(proxy);
                        usedProxy = proxy;
                        final byte[] ret = httpBackend.download(url, null, -1);
                        proxySelector.onSuccess(url, proxy);
                        info("Connection OK: " + ret.length + " Bytes loaded");

                        return ret;
                    } catch (final IOException e1) {
                        // Every failed auth retry is logged before deciding whether to ask the
                        // selector again.
                        log(e1);
                        if (isProxyAuthRequired(e1, httpBackend)) {
                            info("Proxy Auth Failed anyway");
                            // retry
                        } else {
                            // no Proxy Required Exception

                            info("No proxy Auth");
                            validateProxySuccessOnIOException(e1, proxySelector, proxy, url);
                            throw e1;
                        }
                    } finally {

                        try {
                            info("Connection:\r\n" + httpBackend.getConnection());
                        } catch (Throwable ignore) {
                            log(ignore);
                        }

                    }
                }

            } else {
                // A non-auth failure is handed back, and the caller's loop decides between the
                // next proxy and giving up.
                log(e);
                throw e;
                // just try the other proxies or direct connection for this
                // request
            }

        }

    }

    /**
     * Treats e as a proxy-auth challenge when the response code is proxy-auth-required or any
     * proxy-authenticate header is present. If the failing response carried a non-null header list
     * and a real proxy is set on the backend, both header and code are taken from the backend's
     * connection instead. Example: a direct request answered with the proxy-auth-required code and
     * no header still returns true, while a 404 without the header returns false.
     */
    protected boolean isProxyAuthRequired(final IOException e, final HttpBackend httpBackend) {
        List<String> proxyAuths = null;
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        int responseCode = -1;
        if (irc != null && irc.getConnection() != null) {
            proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");
            responseCode = irc.getConnection().getResponseCode();
        }
        if (proxyAuths != null && httpBackend.getConnection() != null && httpBackend.getProxy() != null && !httpBackend.getProxy().equals(HTTPProxy.NONE)) {
            // a proxy was used: take headers and code from the backend connection
            proxyAuths = httpBackend.getConnection().getHeaderFields("proxy-authenticate");
            responseCode = httpBackend.getConnection().getResponseCode();
        }
        return responseCode == ResponseCode.PROXY_AUTH_REQUIRED.getCode() || (proxyAuths != null && proxyAuths.size() > 0);
    }

    /**
     * Logs e1 unless its direct cause is an InvalidResponseCode with code 404, which gets only a
     * one-line note; a 404 nested deeper is logged in full.
     */
    private void log(final Exception e1) {
        if (logger != null) {
            if (e1.getCause() != null && e1.getCause() instanceof InvalidResponseCode) {
                if (((InvalidResponseCode) e1.getCause()).getCode() == ResponseCode.ERROR_NOT_FOUND.getCode()) {
                    // 404
                    info("ResponseCode: 404");
                    return;
                }
            }
            logger.log(e1);
        }
    }

    /**
     * Rejects null so get, download and the helpers can call the selector without checks.
     */
    @Override
    public void setProxySelector(final ProxySelectorInterface proxySelector) {
        if (proxySelector == null) {
            throw new NullPointerException();
        }
        this.proxySelector = proxySelector;
    }

    /**
     * Separates failures where no usable connection to the server existed from ones where the
     * server was reached. A SocketTimeoutException whose message mentions read means the
     * connection was made, so it returns false before the generic check. A connect timeout falls
     * through and counts, because SocketTimeoutException is an InterruptedIOException.
     */
    protected boolean couldNotConnectToTheServer(final Exception e) {
        final SocketTimeoutException timeout = Exceptions.getInstanceof(e, SocketTimeoutException.class);
        if (timeout != null && timeout.getMessage() != null) {
            // Locale.ENGLISH keeps the lowercasing independent of the default locale.
            if (timeout.getMessage().toLowerCase(Locale.ENGLISH).contains("read")) {
                return false;
            }
        }
        // A Squid DNS failure behind a 503 counts as no connection, since the proxy never reached
        // the server.
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null && ResponseCode.SERVERERROR_SERVICE_UNAVAILABLE.getCode() == irc.getConnection().getResponseCode()) {
            final String squidError = irc.getConnection().getHeaderField("X-Squid-Error");
            if (squidError != null && squidError.trim().startsWith("ERR_DNS_FAIL")) {
                getLogger().info("Bad Proxy. X-Squid-Error: " + squidError);
                return true;

            }
        }
        // True when Exceptions.containsInstanceOf finds one of these types for e; e.g. an
        // UnknownHostException for an unresolvable host gives true.
        return Exceptions.containsInstanceOf(e, UnknownHostException.class, SocketException.class, InterruptedIOException.class);

    }

    /**
     * Reports onSuccess for the proxy when the failure shows it delivered a server response: a
     * ServerException, or any recognised HTTP code other than proxy-auth-required.
     * Connection-level failures report nothing, and so does a null from ResponseCode.get.
     */
    private void validateProxySuccessOnIOException(final Exception e, final ProxySelectorInterface proxySelector, final HTTPProxy proxy, final URL url) {
        if (couldNotConnectToTheServer(e)) {
            return;
        } else if (e instanceof ServerException) {
            proxySelector.onSuccess(url, proxy);
            return;
        }
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            final ResponseCode code = ResponseCode.get(irc.getConnection().getResponseCode());
            if (code != null && code != ResponseCode.PROXY_AUTH_REQUIRED) {
                proxySelector.onSuccess(url, proxy);
                return;
            }
        }

    }
}
