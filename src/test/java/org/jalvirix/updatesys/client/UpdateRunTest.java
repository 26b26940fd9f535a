/*
 * Runs the update client end to end against a local UpdateServer. Each test starts the server on a
 * free port with its own data folder of serveroptions.json and revisions/<n> trees. It builds a
 * client with the server's public key in a fresh install folder and walks check, package creation,
 * download, extraction, installation and writing the revision file. assertAt compares the client's
 * working tree with the server's revision tree, folders and jar entries included. The static
 * counter keeps every data folder, install folder and application name distinct, even when one
 * test restarts the server.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.fenreto.update.awf.AWFArchive;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

/**
 * The update client with its default implementations against the update server stand-in.
 */
class UpdateRunTest {

    @TempDir
    Path                 tmp;
    private UpdateServer server;
    private File         data;
    private int          port;
    /**
     * Shared by start and client: start takes data0, then client takes inst1 and app suffix _1,
     * leaving 2 for the next call.
     */
    private static int   count;

    /**
     * Runs after each test and again from start, so restarting within a test never leaves the
     * first server running.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private void start(final boolean encrypt) throws Exception {
        stop();
        data = tmp.resolve("data" + count++).toFile();
        data.mkdirs();
        // Binding port 0 lets the system pick a free port; the socket is closed so the server can
        // bind that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new UpdateServer(port, data, encrypt);
        // Files under ext belong to the extension chat and are installed only while chat is
        // requested.
        write(new File(data, "serveroptions.json"), "{\"ext\":{\"parentIDList\":[\"chat\"]}}");
    }

    private static void write(final File f, final Object content) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** revision n: path, content (String or byte[]) pairs */
    private void rev(final int n, final Object... files) throws IOException {
        // Arguments come in path, content pairs; an odd count fails on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            write(new File(data, "revisions/" + n + "/" + files[i]), files[i + 1]);
        }
    }

    private void standardRevisions() throws IOException {
        // From revision 1 to 2, readme.txt changes, notes/old.txt leaves, docs/new.txt arrives,
        // demo.jar changes entry a and swaps b for c, and run.sh loses its executable client
        // option.
        rev(1, "readme.txt", "one", "notes/old.txt", "old", "libs/demo.jar", jar("a", "1", "b", "b"), "ext/chat.txt", "chat", "bin/run.sh", "echo", "bin/run.sh.clientOptions", "{\"executable\":\"TRUE\"}");
        rev(2, "readme.txt", "two", "docs/new.txt", "new", "libs/demo.jar", jar("a", "2", "c", "c"), "ext/chat.txt", "chat", "bin/run.sh", "echo");
    }

    private static byte[] jar(final String... entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream in the try block writes the central directory before the bytes
        // are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private UpdateClient client(final String... servers) throws Exception {
        // Folder and app name share the current counter value, which is then incremented, so a
        // second client in the same test gets new ones.
        final String dir = tmp.resolve("inst" + count).toString();
        final String app = tmp.getFileName() + "_" + count++;
        final String key = server.getPublicKey();
        // Passed server URLs replace the default single entry for the started server, in the given
        // order.
        return TestClients.client(key, dir, app, 2, servers.length > 0 ? servers : new String[] { "http://127.0.0.1:" + port });
    }

    /** check, wait, download, extract; returns the .awf */
    private static File fetch(final UpdateClient client) throws Exception {
        client.runUpdateCheck();
        // createPackage has to end with a URL answer even when the check before it returned WAIT.
        assertEquals(ResponseStatus.URL, client.createPackage().getResponseStatus());
        return client.runPackageExtraction(client.runPackageDownload());
    }

    private static void update(final UpdateClient client) throws Exception {
        client.runPackageInstallation(fetch(client), true);
        // The revision file is written after installing so that assertAt's revision check sees the
        // installed revision.
        client.writeRevisionFile();
    }

    /** path to content; folders "/", jars their entries; the client's own cfg, tmp, update left out */
    private static Map<String, String> tree(final File root, final boolean chat) throws IOException {
        // A TreeMap keeps keys sorted, so two trees compare equal whatever order Files.walk visits
        // them in.
        final Map<String, String> ret = new TreeMap<String, String>();
        try (Stream<Path> s = Files.walk(root.toPath())) {
            // skip(1) drops the root itself, which would relativize to an empty path.
            for (final Path p : (Iterable<Path>) s.skip(1)::iterator) {
                final String rel = root.toPath().relativize(p).toString();
                // Client-owned folders and .clientOptions files are skipped, and ext too unless
                // chat is expected, so a server revision and a working folder compare directly.
                if (rel.matches("(cfg|tmp|update)(/.*)?|.*\\.clientOptions") || !chat && rel.matches("ext(/.*)?")) {
                    continue;
                }
                // Folders map to "/" so empty folders count; ISO-8859-1 maps every byte to one
                // character, so binary files read without decoding errors.
                String content = Files.isDirectory(p) ? "/" : Files.readString(p, StandardCharsets.ISO_8859_1);
                // Jars are compared by their entries as name=content; pairs in zip order, not by
                // raw bytes.
                if (rel.endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(p.toFile())) {
                        content = "";
                        for (final ZipEntry e : Collections.list(zip.entries())) {
                            content += e.getName() + "=" + new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8) + ";";
                        }
                    }
                }
                ret.put(rel, content);
            }
        }
        return ret;
    }

    private void assertAt(final UpdateClient client, final int rev, final boolean chat) throws IOException {
        assertEquals(tree(new File(data, "revisions/" + rev), chat), tree(client.getWorkingDirectory(), chat));
        assertEquals(rev, client.getCurrentRevision());
    }

    @Test
    void checkWritesRevisionOnEmptyAndKnowsHead() throws Exception {
        start(false);
        rev(1, "ext/chat.txt", "chat");
        final UpdateClient client = client();
        client.runUpdateCheck();
        assertEquals(ResponseStatus.EMPTY, client.getUpdate().getResponseStatus());
        assertEquals(1, client.getCurrentRevision());
        assertTrue(client.isAtHead());
        assertTrue(client.getUID().contains("_"));
        client.runUpdateCheck();
        assertEquals(ResponseStatus.OK, client.getUpdate().getResponseStatus());
        assertTrue(client.isAtHead());
        // an OK answer has no revision to write: the error is raised and the old file kept
        assertThrows(IOException.class, client::writeRevisionFile);
        assertEquals(1, client.getCurrentRevision());
    }

    @Test
    void createPackagePollsWhileServerBuilds() throws Exception {
        start(false);
        rev(1, "a.txt", "a");
        final UpdateClient client = client();
        client.runUpdateCheck();
        assertEquals(ResponseStatus.WAIT, client.getUpdate().getResponseStatus());
        assertFalse(client.isAtHead());
        assertEquals(ResponseStatus.URL, client.createPackage().getResponseStatus());
        assertEquals(1, client.getUpdate().getPackageResponse().getDestRevision());
    }

    @Test
    void extractsPlainAndEncryptedPackages() throws Exception {
        // Each pass restarts the server with a new data folder and uses a new client, so the
        // encrypted pass starts from nothing too.
        for (final boolean encrypt : new boolean[] { false, true }) {
            start(encrypt);
            rev(1, "a.txt", "a", "dir/b.txt", "b");
            final UpdateClient client = client();
            final File awf = fetch(client);
            // Each file and folder is listed right after its .updateSignature entry, and a folder
            // comes before its contents.
            assertEquals(List.of("a.txt.updateSignature", "a.txt", "dir.updateSignature", "dir", "dir/b.txt.updateSignature", "dir/b.txt"), new AWFArchive(awf).list());
            client.runPackageInstallation(awf, true);
            client.writeRevisionFile();
            assertAt(client, 1, false);
        }
    }

    @Test
    void cutArchiveIsRefusedAndDeleted() throws Exception {
        start(false);
        rev(1, "a.txt", "a", "dir/b.txt", "b");
        final File awf = fetch(client());
        final byte[] whole = Files.readAllBytes(awf.toPath());
        // Drops the last byte, so the final entry is short.
        Files.write(awf.toPath(), Arrays.copyOf(whole, whole.length - 1));
        // Listing the cut archive fails with EOFException and deletes the archive file.
        assertThrows(EOFException.class, new AWFArchive(awf)::list);
        assertFalse(awf.exists());
    }

    @Test
    void installBringsNewestTreeWithJarDeltaAndRemoval() throws Exception {
        start(false);
        standardRevisions();
        final UpdateClient client = client();
        // Forcing revision 1 first gives a real older install to update from.
        client.forceDestRevision(1);
        update(client);
        assertAt(client, 1, false);
        // The executable flag comes from run.sh.clientOptions in revision 1.
        assertTrue(new File(client.getWorkingDirectory(), "bin/run.sh").canExecute());
        // With -1, the next fetch goes to revision 2, the head, as the assertions below show.
        client.forceDestRevision(-1);
        final File awf = fetch(client);
        // The package holds change entries: notes.removed for the notes folder that left and a
        // jarSignature for demo.jar.
        assertTrue(new AWFArchive(awf).list().containsAll(List.of("notes.removed", "libs/demo.jar.jarSignature")));
        client.runPackageInstallation(awf, true);
        client.writeRevisionFile();
        assertAt(client, 2, false);
        client.runUpdateCheck();
        assertTrue(client.isAtHead());
    }

    @Test
    void extensionFilesComeAndGoOnRequest() throws Exception {
        start(false);
        standardRevisions();
        final UpdateClient client = client();
        update(client);
        assertAt(client, 2, false);
        client.getExtensionManager().requestInstallation("chat");
        update(client);
        assertAt(client, 2, true);
        assertTrue(client.getExtensionManager().isInstalled("chat"));
        client.getExtensionManager().requestUninstallation("chat");
        update(client);
        assertAt(client, 2, false);
        assertFalse(new File(client.getWorkingDirectory(), "ext").exists());
    }

    @Test
    void jarSignatureSignsEntriesNotBytes() throws Exception {
        // A fresh RSA key pair per run; the same 3 and libs/x.jar are used for signing and
        // verifying.
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        final KeyPair keys = gen.generateKeyPair();
        final File signed = tmp.resolve("signed.jar").toFile();
        write(signed, jar("a", "1", "b", "2"));
        final String signature = new String(new JarSignature(signed, 3, "libs/x.jar").create(keys.getPrivate()), StandardCharsets.UTF_8);
        final File rebuilt = tmp.resolve("rebuilt.jar").toFile();
        // Same entries in reverse order: the bytes differ, yet the signature still verifies.
        write(rebuilt, jar("b", "2", "a", "1"));
        assertFalse(Files.readString(signed.toPath(), StandardCharsets.ISO_8859_1).equals(Files.readString(rebuilt.toPath(), StandardCharsets.ISO_8859_1)));
        verifyJar(rebuilt, signature, keys);
        // Changing one entry's content breaks the signature.
        write(rebuilt, jar("a", "1", "b", "3"));
        assertThrows(SignatureViolationException.class, () -> verifyJar(rebuilt, signature, keys));
        // a name and its content are kept apart
        write(signed, jar("a/1.txt", "one"));
        final String moved = new String(new JarSignature(signed, 3, "libs/x.jar").create(keys.getPrivate()), StandardCharsets.UTF_8);
        // a/1.tx with tone joins to the same characters as a/1.txt with one, so verifying fails
        // only because name and content are signed apart.
        write(rebuilt, jar("a/1.tx", "tone"));
        assertThrows(SignatureViolationException.class, () -> verifyJar(rebuilt, moved, keys));
    }

    private static void verifyJar(final File jar, final String signature, final KeyPair keys) throws SignatureViolationException {
        // Overriding readSignatureString feeds the given signature string to verify directly.
        new JarSignature(jar, 3, "libs/x.jar") {
            @Override
            public String readSignatureString() {
                return signature;
            }
        }.verify(keys.getPublic());
    }

    /** copy of an AWFC archive with the content of one entry changed */
    private static byte[] tamper(final byte[] awf, final String path, final BiFunction<String, byte[], byte[]> change) throws IOException {
        // Entries are read in the layout seen here: UTF name, boolean flag, long length, then that
        // many content bytes.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(awf));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // For a ByteArrayInputStream, available() is exactly the bytes left, so the loop ends
        // after the last entry.
        while (in.available() > 0) {
            final String name = in.readUTF();
            final boolean file = in.readBoolean();
            byte[] content = in.readNBytes((int) in.readLong());
            if (name.equals(path)) {
                content = change.apply(name, content);
            }
            out.writeUTF(name);
            out.writeBoolean(file);
            // The length is written anew, since a change may alter the content size.
            out.writeLong(content.length);
            out.write(content);
        }
        return bytes.toByteArray();
    }

    @Test
    void tamperedFileOrSignatureRevertsWholeInstall() throws Exception {
        start(false);
        standardRevisions();
        final UpdateClient client = client();
        client.forceDestRevision(1);
        update(client);
        client.forceDestRevision(-1);
        final File awf = fetch(client);
        final byte[] pristine = Files.readAllBytes(awf.toPath());
        for (final String path : new String[] { "readme.txt", "docs/new.txt.updateSignature" }) {
            // Signature entries get a textual edit; the file entry gets content that matches no
            // signature.
            Files.write(awf.toPath(), tamper(pristine, path, (n, c) -> n.endsWith("Signature") ? new String(c).replace("\r\n2\r\n", "\r\n1\r\n").getBytes() : "three".getBytes()));
            assertThrows(InstallException.class, () -> client.runPackageInstallation(awf, true));
            assertAt(client, 1, false);
        }
    }

    @Test
    void deadServerFailsOverToNext() throws Exception {
        start(false);
        rev(1, "a.txt", "a");
        // Bound then released, so nothing listens on this port.
        final int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        final UpdateClient client = client("http://127.0.0.1:" + dead, "http://127.0.0.1:" + port);
        client.runUpdateCheck();
        assertEquals(ResponseStatus.WAIT, client.getUpdate().getResponseStatus());
        // After the dead first server fails, the client keeps the working second server as its
        // current one.
        assertEquals("http://127.0.0.1:" + port, client.getUpdateServer());
    }

    @Test
    void lockedServerRaisesServerLocked() throws Exception {
        start(false);
        rev(1, "a.txt", "a");
        // An empty file named locked in the data folder puts the server into its locked state.
        write(new File(data, "locked"), "");
        assertThrows(ServerLockedException.class, client()::runUpdateCheck);
    }
}
