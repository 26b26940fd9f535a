package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The signature of a jar that the client rebuilds from a delta: it signs the jar's entries (names
 * and contents in name order) instead of the file's bytes, so a rebuilt jar matches the one signed
 * on the server.
 */
public class JarSignature extends UpdateSignature {

    private final File jar;

    public JarSignature(final File jar, final int revision, final String rel) {
        super(jar, revision, rel);
        this.jar = jar;
    }

    @Override
    public byte[] getSHA256() throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            final TreeMap<String, JarEntry> entries = new TreeMap<String, JarEntry>();
            for (final JarEntry e : Collections.list(jarFile.entries())) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), e);
                }
            }
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (final Map.Entry<String, JarEntry> e : entries.entrySet()) {
                md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                try (InputStream is = jarFile.getInputStream(e.getValue())) {
                    md.update(is.readAllBytes());
                }
            }
            return md.digest();
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
