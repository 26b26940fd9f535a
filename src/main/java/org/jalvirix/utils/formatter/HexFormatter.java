package org.jalvirix.utils.formatter;

import java.util.HexFormat;

public class HexFormatter {
    /**
     * Lower-case hex, two digits per byte.
     */
    public static String byteArrayToHex(final byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
