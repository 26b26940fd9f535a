package org.jalvirix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {
    /**
     * The first throwable in the cause chain of e (e included) that is an instance of type, or
     * null.
     */
    public static <T extends Throwable> T getInstanceof(Throwable e, final Class<T> type) {
        while (e != null) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
            e = e.getCause();
        }
        return null;
    }

    @SafeVarargs
    public static boolean containsInstanceOf(final Throwable e, final Class<? extends Throwable>... types) {
        for (final Class<? extends Throwable> type : types) {
            if (getInstanceof(e, type) != null) {
                return true;
            }
        }
        return false;
    }

    public static String getStackTrace(final Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
