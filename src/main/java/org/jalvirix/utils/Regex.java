package org.jalvirix.utils;

public class Regex {
    /**
     * The non-empty lines of text, split at CR and LF.
     */
    public static String[] getLines(final String text) {
        return text.trim().split("[\r\n]+");
    }
}
