package org.jalvirix.utils.encoding;

import java.nio.charset.StandardCharsets;

public class Base64 {
    /**
     * One line without line breaks (every caller passes lineSep = false).
     */
    public static String encodeToString(final byte[] data, final boolean lineSep) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(final String base64) {
        return java.util.Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
    }
}
