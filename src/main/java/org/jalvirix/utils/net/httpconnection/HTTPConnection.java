/*
 * Wraps a java.net HttpURLConnection for one request through an HTTPProxy, with a 15 s connect
 * timeout and a 30 s read timeout. For an HTTP proxy with a user name, it either installs an
 * authenticator that answers the proxy's challenge once or sends a Basic Proxy-Authorization
 * header up front. connect() performs the request and copies the status, message and headers into
 * fields that later getters read. Request properties must therefore be set before connect().
 * Header lookups search the copied map, ignoring case.
 */
package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One GET request over java.net through an HTTPProxy. Response code, message and headers stay
 * readable after a failure; the code is -1 while no answer came.
 */
public class HTTPConnection {
    private final URL                       url;
    private final HTTPProxy                 proxy;
    private final HttpURLConnection         con;
    private int                             responseCode    = -1;
    private String                          responseMessage = null;
    private Map<String, List<String>>       headers         = Collections.emptyMap();

    public HTTPConnection(final URL url, final HTTPProxy proxy) throws IOException {
        this.url = url;
        this.proxy = proxy;
        // For a NONE proxy this is Proxy.NO_PROXY, so the connection goes direct.
        con = (HttpURLConnection) url.openConnection(proxy.toJavaProxy());
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        // Credentials are applied only to HTTP proxies; a SOCKS proxy's user is not used here.
        if (proxy.user != null && proxy.type == HTTPProxy.TYPE.HTTP) {
            if (proxy.isPreferNativeImplementation()) {
                // the JDK negotiates the scheme the proxy offers (NTLM, Digest, Basic); asked again,
                // the credentials failed and the 407 stays
                con.setAuthenticator(new Authenticator() {
                    private boolean asked;

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Returning null for server challenges leaves them unanswered, so only the
                        // proxy gets these credentials.
                        if (asked || getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        asked = true;
                        return new PasswordAuthentication(proxy.user, String.valueOf(proxy.pass).toCharArray());
                    }
                });
            } else {
                // A null password is sent as empty, so user "u" yields the base64 of "u:".
                con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((proxy.user + ":" + (proxy.pass == null ? "" : proxy.pass)).getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    public void setRequestProperty(final String key, final String value) {
        con.setRequestProperty(key, value);
    }

    public void connect() throws IOException {
        // getResponseCode sends the request and reads the reply, so if it throws the fields keep
        // their start values.
        responseCode = con.getResponseCode();
        responseMessage = con.getResponseMessage();
        headers = con.getHeaderFields();
    }

    public InputStream getInputStream() throws IOException {
        return con.getInputStream();
    }

    public long getContentLength() {
        return con.getContentLengthLong();
    }

    public URL getURL() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getHeaderField(final String key) {
        final List<String> values = getHeaderFields(key);
        // When a header repeats, the last value in its list is returned.
        return values == null ? null : values.get(values.size() - 1);
    }

    /**
     * @return the values of a header, its name compared ignoring case; null if it is missing
     */
    public List<String> getHeaderFields(final String key) {
        for (final Map.Entry<String, List<String>> e : headers.entrySet()) {
            // Entries with an empty value list are skipped, so such a header counts as missing.
            if (key.equalsIgnoreCase(e.getKey()) && e.getValue().size() > 0) {
                return e.getValue();
            }
        }
        return null;
    }

    public void disconnect() {
        con.disconnect();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GET " + url + " via " + proxy + "\r\n" + responseCode + " " + responseMessage);
        for (final Map.Entry<String, List<String>> e : headers.entrySet()) {
            // HttpURLConnection files the status line under a null key; it is skipped because the
            // first line already holds the code.
            if (e.getKey() != null) {
                sb.append("\r\n").append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        return sb.toString();
    }
}
