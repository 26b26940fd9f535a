/*
 * Tests HttpClientImpl against a loopback HttpServer that serves 100000 fixed random bytes and
 * also answers proxy-style requests, so one server acts as origin and proxy. The handler returns
 * 407 for absolute-URI requests without the expected Proxy-Authorization value. It returns 503 and
 * a 500 with a JCGI header on two paths, honours a Range header unless ignoreRange is set, and
 * cuts the body after breakAfter bytes. Sel supplies proxies and credentials and records every
 * callback in log, which the tests compare.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpClientImplTest {
    static final byte[]            DATA   = new byte[100000];
    static {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(DATA);
    }
    /** origin and proxy in one: a GET for an absolute URL is a proxy request and needs u:right */
    HttpServer                     server;
    /**
     * Holds the Range header of each normal request in arrival order, with null where none was
     * sent.
     */
    final List<String>             ranges = new ArrayList<String>();
    /**
     * Volatile because the test thread sets these while server threads read them; breakAfter 0
     * means the body is sent whole.
     */
    volatile int                   breakAfter;
    volatile boolean               ignoreRange;
    HttpClientImpl                 client;
    final Sel                      sel    = new Sel();
    /**
     * Relative to the process working folder; deleted before and after each test so no earlier
     * part is resumed.
     */
    final File                     file   = new File("tmp/h4test.bin");

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        client = new HttpClientImpl(LoggerFactory.getDefaultLogger());
        client.setProxySelector(sel);
        file.getParentFile().mkdirs();
        file.delete();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        file.delete();
    }

    void handle(final HttpExchange ex) throws java.io.IOException {
        final String path = ex.getRequestURI().getPath();
        // An absolute request URI marks a request sent to a proxy.
        if (ex.getRequestURI().isAbsolute() && !"Basic dTpyaWdodA==".equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
            ex.sendResponseHeaders(407, -1);
        } else if (path.equals("/503")) {
            ex.sendResponseHeaders(503, -1);
        } else if (path.equals("/jcgi")) {
            ex.getResponseHeaders().add("JCGI", "1");
            ex.sendResponseHeaders(500, -1);
        } else {
            final String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = 0;
            if (range != null && !ignoreRange) {
                // Keeps only the digits, so bytes=40000- gives 40000.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            // Status 206 for a resumed range, else 200; with from 40000, the declared length is
            // 60000.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
            // With breakAfter 40000 and from 0, only 40000 of 100000 declared bytes are written
            // before the exchange closes, so the client sees a short body; breakAfter at or below
            // from sends the rest whole.
            final int to = breakAfter > from ? breakAfter : DATA.length;
            ex.getResponseBody().write(DATA, from, to - from);
        }
        ex.close();
    }

    HTTPProxy proxy(final String user, final String pass) {
        // The proxy is this same server, reached by its port.
        return new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", server.getAddress().getPort(), user, pass);
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Bound then released, so connecting to it is refused.
     */
    static int deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void getAndDownloadThroughProxyList() throws Exception {
        final HTTPProxy good = proxy("u", "right");
        // The dead proxy is tried first and skipped without an onNoConnection call, so the log
        // shows only the good proxy's success.
        sel.proxies = Arrays.asList(new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", deadPort(), null, null), good, HTTPProxy.NONE);
        // the host does not resolve: only the proxy can answer
        assertArrayEquals(DATA, client.get(new URL("http://update.invalid/pkg")));
        assertEquals("[success " + good + "]", sel.log.toString());
        // download returns the SHA-256 hash of what it wrote, compared here with the hash of the
        // data.
        assertEquals(Hash.getBytesHash(DATA, "SHA-256"), client.download(new URL("http://update.invalid/pkg"), file, null));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    void brokenDownloadKeepsItsPartAndRestartsWhenRangeIgnored() throws Exception {
        breakAfter = 40000;
        // The cut response raises UpdateServerOfflineException, and the 40000 bytes received stay
        // in the file.
        assertThrows(UpdateServerOfflineException.class, () -> client.download(new URL(url("/pkg")), file, null));
        assertEquals(40000, file.length());
        breakAfter = 0;
        ignoreRange = true;
        assertEquals(Hash.getBytesHash(DATA, "SHA-256"), client.download(new URL(url("/pkg")), file, null));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // The second download asks to resume at 40000; the server ignores that and answers 200,
        // and the client then requests again without a range and writes the whole file.
        assertEquals(Arrays.asList(null, "bytes=40000-", null), ranges);
    }

    @Test
    void errorsMapToOfflineOrServerException() throws Exception {
        // The refused connection goes through onNoConnection, which returns null, so
        // NoConnectionException ends the call.
        assertThrows(NoConnectionException.class, () -> client.get(new URL("http://127.0.0.1:" + deadPort() + "/pkg")));
        assertThrows(UpdateServerOfflineException.class, () -> client.get(new URL(url("/503"))));
        assertThrows(ServerException.class, () -> client.download(new URL(url("/jcgi")), file, null));
        // an HTTP answer shows the proxy (here: none) works
        assertEquals("[noConnection, success NONE, success NONE]", sel.log.toString());
    }

    @Test
    void proxyAuthRetriesWithNextCredentials() throws Exception {
        sel.proxies = Arrays.asList(proxy(null, null));
        // Credentials are handed out one per updateProxyAuth call, with retry counts 1 and then 2.
        sel.auth.addAll(Arrays.asList(proxy("u", "wrong"), proxy("u", "right")));
        assertArrayEquals(DATA, client.get(new URL("http://update.invalid/pkg")));
        assertEquals("[auth 1, auth 2, success " + proxy("u", "right") + "]", sel.log.toString());
        // no more credentials: the download gives up
        final NoConnectionException e = assertThrows(NoConnectionException.class, () -> client.download(new URL("http://update.invalid/pkg"), file, null));
        // With the queue empty, updateProxyAuth returns null and the download ends with
        // NoConnectionException.
        assertEquals("Proxy Auth failed", e.getMessage());
    }

    /**
     * A scripted selector: it returns proxies as set, polls credentials from the auth queue,
     * returns null from onNoConnection and true from onSuccess, and reports dialogs as off.
     */
    static class Sel implements ProxySelectorInterface {
        List<HTTPProxy>             proxies = Arrays.asList(HTTPProxy.NONE);
        final LinkedList<HTTPProxy> auth    = new LinkedList<HTTPProxy>();
        final List<String>          log     = new ArrayList<String>();

        public List<HTTPProxy> getProxies(final URL url) {
            return proxies;
        }

        public HTTPProxy updateProxyAuth(final int retries, final HTTPProxy proxy, final List<String> headers, final URL url) {
            log.add("auth " + retries);
            return auth.poll();
        }

        public HTTPProxy onNoConnection(final List<HTTPProxy> proxies, final URL url) {
            log.add("noConnection");
            return null;
        }

        public boolean onSuccess(final URL url, final HTTPProxy current) {
            // ArrayList.add returns true, so every success is reported as accepted.
            return log.add("success " + current);
        }

        public void setDialogAskAuthRequiredAllowedForCurrentThread(final boolean b) {
        }

        public void setDialogAskNoConnectionAllowedForCurrentThread(final boolean b) {
        }

        public boolean isDialogAskAuthRequiredAllowedForCurrentThread() {
            return false;
        }

        public boolean isDialogAskNoConnectionAllowedForCurrentThread() {
            return false;
        }
    }
}
