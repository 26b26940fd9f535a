/*
 * Checks signing and verifying with one generated RSA pair: each test signs a file, a folder or a
 * removal record and verifies it against the same revision, path and key. It then changes one of
 * these, or the content, and expects SignatureViolationException.
 */
package org.jalvirix.updatesys.transport.exchange;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.jalvirix.utils.crypto.SignatureViolationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * UpdateSignature (V1, V2, folder) and RemovedFile, as the server creates them and the client
 * verifies them.
 */
public class SignatureTest {
    /**
     * One pair signs everything; otherKey is the public key of a second pair and shows that a
     * foreign key is rejected.
     */
    private static KeyPair keys;
    private static PublicKey otherKey;

    /**
     * JUnit gives each test a fresh empty folder here.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void createKeys() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        otherKey = gen.generateKeyPair().getPublic();
    }

    /**
     * Every negative case goes through here, so a mismatch must throw SignatureViolationException
     * or a subclass, not just any exception.
     */
    private static void assertViolation(final Executable e) {
        assertThrows(SignatureViolationException.class, e);
    }

    /**
     * Writes the signature to the file's path plus .updateSignature; the verify calls that follow
     * get no signature bytes, only the file, revision and path.
     */
    private void sign(final File f, final int revision, final String rel, final boolean v1) throws Exception {
        final UpdateSignature s = new UpdateSignature(f, revision, rel);
        s.setCompatibilityModeV1(v1);
        Files.write(new File(f.getAbsolutePath() + ".updateSignature").toPath(), s.create(keys.getPrivate()));
    }

    @Test
    void fileSignaturesV1AndV2() throws Exception {
        // Runs the same checks for the V1 compatibility format and for V2, each on its own jar so
        // the two signature files do not clash.
        for (final boolean v1 : new boolean[] { true, false }) {
            final File f = new File(dir, "lib" + v1 + ".jar");
            Files.writeString(f.toPath(), "content");
            sign(f, 7, "libs/lib.jar", v1);
            new UpdateSignature(f, 7, "libs/lib.jar").verify(keys.getPublic());
            assertViolation(() -> new UpdateSignature(f, 7, "libs/other.jar").verify(keys.getPublic()));
            assertViolation(() -> new UpdateSignature(f, 8, "libs/lib.jar").verify(keys.getPublic()));
            assertViolation(() -> new UpdateSignature(f, 7, "libs/lib.jar").verify(otherKey));
            // Same name, revision and key, but the new content must now fail.
            Files.writeString(f.toPath(), "changed");
            assertViolation(() -> new UpdateSignature(f, 7, "libs/lib.jar").verify(keys.getPublic()));
        }
    }

    @Test
    void folderSignature() throws Exception {
        final File d = new File(dir, "plugins");
        d.mkdir();
        // Signed with a trailing slash and verified without one, and the check still passes, so
        // the trailing slash makes no difference.
        sign(d, 3, "libs/plugins/", false);
        new UpdateSignature(d, 3, "libs/plugins").verify(keys.getPublic());
        assertViolation(() -> new UpdateSignature(d, 3, "libs/other").verify(keys.getPublic()));
        assertViolation(() -> new UpdateSignature(d, 4, "libs/plugins").verify(keys.getPublic()));
        assertViolation(() -> new UpdateSignature(d, 3, "libs/plugins").verify(otherKey));
        // a file where the signature names a folder
        d.delete();
        Files.writeString(d.toPath(), "x");
        assertViolation(() -> new UpdateSignature(d, 3, "libs/plugins").verify(keys.getPublic()));
    }

    @Test
    void removedFile() throws Exception {
        // RemovedFile is rebuilt here from its UTF-8 text and below from a written file; both
        // forms are checked against revision, path and key.
        final String text = new String(new RemovedFile(true, 5, "libs/old.jar").create(keys.getPrivate()), "UTF-8");
        new RemovedFile(text).verify(5, "libs/old.jar", keys.getPublic());
        assertViolation(() -> new RemovedFile(text).verify(5, "libs/new.jar", keys.getPublic()));
        assertViolation(() -> new RemovedFile(text).verify(6, "libs/old.jar", keys.getPublic()));
        assertViolation(() -> new RemovedFile(text).verify(5, "libs/old.jar", otherKey));
        final File f = new File(dir, "old.jar.removed");
        // The first argument is false for the folder path libs/dir/, which then verifies as
        // libs/dir without the slash.
        Files.write(f.toPath(), new RemovedFile(false, 5, "libs/dir/").create(keys.getPrivate()));
        new RemovedFile(f).verify(5, "libs/dir", keys.getPublic());
        // A one-letter change to the signed text must break verification.
        assertViolation(() -> new RemovedFile(text.replaceFirst("F", "D")).verify(5, "libs/old.jar", keys.getPublic()));
    }
}
