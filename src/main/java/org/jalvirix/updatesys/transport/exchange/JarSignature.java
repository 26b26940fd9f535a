package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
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
        final JarFile jarFile = new JarFile(jar);
        try {
            final TreeMap<String, JarEntry> entries = new TreeMap<String, JarEntry>();
            for (final JarEntry e : Collections.list(jarFile.entries())) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), e);
                }
            }
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (final Map.Entry<String, JarEntry> e : entries.entrySet()) {
                final byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
                final InputStream is = jarFile.getInputStream(e.getValue());
                try {
                    final byte[] content = is.readAllBytes();
                    // the lengths first, so that no bytes can move between a name and a content
                    md.update(ByteBuffer.allocate(8).putInt(name.length).putInt(content.length).array());
                    md.update(name);
                    md.update(content);
                } finally {
                    is.close();
                }
            }
            return md.digest();
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            jarFile.close();
        }
    }
}
