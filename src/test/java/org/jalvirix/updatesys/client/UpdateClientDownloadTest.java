/*
 * Tests runPackageDownload against an HttpServer on a free loopback port that serves DATA, resumes
 * from a Range start with 206, and answers 503 for /bad, or for every path while allBad is set.
 * pkg() builds a package response with DATA's size and SHA-256 hash and one URL per mirror path at
 * the current priority, and makes it the client's update. Each request is logged as path and Range
 * header, so the jobs check the order of mirrors, resumes and retries. The client works in the
 * temporary folder and tries each mirror twice.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.utils.Hash;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** runPackageDownload against mirrors on an in-test server; /bad answers 503 */
class UpdateClientDownloadTest {
    static final byte[] DATA     = new byte[200000];
    static {
        // Seed 3 gives the same 200,000 bytes on every run.
        new Random(3).nextBytes(DATA);
    }
    @TempDir
    File                dir;
    HttpServer          server;
    final List<String>  requests = new ArrayList<String>();
    volatile boolean    allBad;
    int                 priority = 1;
    UpdateClient        client;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // No signature key, application "app", two tries per mirror, and the server's root as the
        // only update server.
        client = TestClients.client(null, dir.getAbsolutePath(), "app", 2, mirror(""));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    String mirror(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void handle(final HttpExchange ex) throws java.io.IOException {
        final String range = ex.getRequestHeaders().getFirst("Range");
        // A request without Range is logged as "/good null".
        requests.add(ex.getRequestURI().getPath() + " " + range);
        if (allBad || ex.getRequestURI().getPath().equals("/bad")) {
            ex.sendResponseHeaders(503, -1);
        } else {
            // Keeps only the digits, so "bytes=30000-" gives 30000.
            final int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from > 0) {
                // For 30000 this is "bytes 30000-199999/200000".
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            // The body is 170,000 bytes for a start of 30000, or all 200,000 with status 200.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
            ex.getResponseBody().write(DATA, from, DATA.length - from);
        }
        ex.close();
    }

    Pkg pkg(final String... mirrors) {
        final StringBuilder urls = new StringBuilder();
        for (final String m : mirrors) {
            urls.append(urls.length() == 0 ? "" : ",").append("{\"url\":\"" + mirror(m) + "\",\"priority\":" + priority + "}");
        }
        final Pkg pkg = new Pkg(client);
        pkg.parseServerResponse(("{\"responseStatus\":\"URL\",\"packageResponse\":{\"destRevision\":1,\"size\":" + DATA.length + ",\"hash\":\"" + Hash.getBytesHash(DATA, "SHA-256") + "\",\"urls\":[" + urls + "]}}").getBytes(StandardCharsets.UTF_8));
        client.setUpdate(pkg);
        return pkg;
    }

    @Test
    void resumesPartialFileAndFetchesAgainOnHashMismatch() throws Exception {
        final Pkg pkg = pkg("/good");
        // The partial file sits where the client keeps an unfinished download of this package.
        final File partial = new File(dir, "tmp/app/" + pkg.getPackageResponse().createFilename());
        partial.getParentFile().mkdirs();
        // a wrong start: resuming completes the size, the hash fails, the retry loads it whole
        Files.write(partial.toPath(), new byte[30000]);
        final File file = client.runPackageDownload();
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("[/good bytes=30000-, /good null]", requests.toString());
    }

    @Test
    void mirrorsAreDrawnByPriority() throws Exception {
        // priorities 1:1: each mirror is drawn first some of the time
        for (int i = 0; i < 40; i++) {
            pkg("/a", "/b");
            // Deleting each file makes the next round start without a partial file.
            client.runPackageDownload().delete();
        }
        assertTrue(requests.contains("/a null") && requests.contains("/b null"));
        // all priorities 0: the first
        requests.clear();
        // With both priorities 0 only /a, the first listed, is requested.
        priority = 0;
        pkg("/a", "/b");
        client.runPackageDownload();
        assertEquals("[/a null]", requests.toString());
    }

    @Test
    void retriesEachMirrorBeforeTheNext() throws Exception {
        final Pkg pkg = pkg("/bad", "/good");
        // Starting at /bad, it is tried twice, its two tries, before /good answers.
        final File file = client.runPackageDownload(pkg.getPackageResponse().getUrls().get(0));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("[/bad null, /bad null, /good null]", requests.toString());
        file.delete();
        requests.clear();
        allBad = true;
        // all mirrors failed: each had its two tries, the file is gone
        assertThrows(Exception.class, () -> client.runPackageDownload());
        // Four requests: two mirrors times two tries each.
        assertEquals(4, requests.size());
        assertFalse(file.exists());
    }
}
