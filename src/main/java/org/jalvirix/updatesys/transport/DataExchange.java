package org.jalvirix.updatesys.transport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One request to the update server: the routine and query of its URL, and the JSON answer.
 */
public abstract class DataExchange<E> {

    public abstract String getRoutine();

    /**
     * @return the URL-encoded parameters, k=v joined by &amp;
     */
    public abstract String getQuery();

    public abstract void parseServerResponse(byte[] bytes);

    public abstract E getResponseObject();

    protected static String query(final Object... keysAndValues) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(keysAndValues[i]).append('=').append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
