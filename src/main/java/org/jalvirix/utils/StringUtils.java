/*
 * Null-tolerant string helpers: equality checks in which two nulls match, blank checks that treat
 * whitespace-only as empty, and right-padding.
 */
package org.jalvirix.utils;

public class StringUtils {
    public static boolean equals(final String a, final String b) {
        // Null equals only null, e.g. equals(null, "") is false and equals(null, null) is true.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Null or only whitespace.
     */
    public static boolean isEmpty(final String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    /**
     * Appends fill to s until it is at least length characters long.
     */
    public static String fillPost(final String s, final String fill, final int length) {
        final StringBuilder sb = new StringBuilder(s);
        // The whole fill is appended each time, so the result can overshoot, e.g. fillPost("7",
        // "ab", 4) gives "7abab".
        while (sb.length() < length) {
            sb.append(fill);
        }
        return sb.toString();
    }
}
