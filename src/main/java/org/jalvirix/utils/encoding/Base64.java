package org.jalvirix.utils.encoding;

import java.nio.charset.StandardCharsets;

public class Base64 {
    /**
     * With lineSep, lines of 76 characters separated by CRLF.
     */
    public static String encodeToString(final byte[] data, final boolean lineSep) {
        return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(final String base64) {
        return java.util.Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
    }
}
