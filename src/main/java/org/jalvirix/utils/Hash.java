/*
 * Computes lower-case hex digests. getSHA256 streams a whole file through SHA-256, and
 * getBytesHash digests an in-memory array with any algorithm name. A missing algorithm becomes a
 * WTFException in both.
 */
package org.jalvirix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.formatter.HexFormatter;

public class Hash {
    /**
     * Lower-case hex SHA-256 of the file's content.
     */
    public static String getSHA256(final File file) throws IOException {
        try {
            // DigestInputStream feeds every byte read into the digest, so the file never has to be
            // held in memory.
            final DigestInputStream is = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("SHA-256"));
            try {
                // Draining into a null sink reads the file to its end, which hashes every byte.
                is.transferTo(OutputStream.nullOutputStream());
                return HexFormatter.byteArrayToHex(is.getMessageDigest().digest());
            } finally {
                // Closing in finally releases the file handle even when reading fails.
                is.close();
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new WTFException(e);
        }
    }

    public static String getBytesHash(final byte[] bytes, final String algorithm) {
        try {
            // An unknown algorithm name throws NoSuchAlgorithmException here.
            return HexFormatter.byteArrayToHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (final NoSuchAlgorithmException e) {
            throw new WTFException(e);
        }
    }
}
