/*
 * Describes one route for connections: direct, or an HTTP or SOCKS proxy with host, port and
 * optional credentials. Instances come from a stored HTTPProxyStorable, from java.net Proxy lists,
 * from the JVM proxy system properties, or from the current Windows user's Internet Settings.
 * HTTPConnection turns them into a java.net Proxy and applies the credentials. All fields are
 * final except the flag choosing native challenge handling, which equality ignores. equals
 * compares type, host, port, user and password; hashCode leaves out the password, so equal objects
 * still share a hash.
 */
package org.jalvirix.utils.net.httpconnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jalvirix.utils.processes.ProcessBuilderFactory;

/**
 * A way to connect: directly (NONE), through an HTTP or a SOCKS proxy, with optional credentials.
 */
public class HTTPProxy {
    public static enum TYPE {
        NONE,
        HTTP,
        SOCKS
    }

    /**
     * The shared direct route; getHTTPProxy and convert hand out this instance for direct
     * connections.
     */
    public static final HTTPProxy NONE = new HTTPProxy(TYPE.NONE, null, 0, null, null);

    final TYPE                    type;
    final String                  host;
    final int                     port;
    final String                  user;
    final String                  pass;
    private boolean               preferNativeImplementation;

    public HTTPProxy(final TYPE type, final String host, final int port, final String user, final String pass) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    /**
     * @return null for an entry without type, or a proxy without host or port
     */
    public static HTTPProxy getHTTPProxy(final HTTPProxyStorable storable) {
        // A NONE entry returns the shared constant without looking at address or port.
        if (storable.type == null) {
            return null;
        } else if (storable.type == TYPE.NONE) {
            return NONE;
        } else if (storable.address == null || storable.address.trim().isEmpty() || storable.port <= 0) {
            return null;
        }
        return new HTTPProxy(storable.type, storable.address.trim(), storable.port, storable.username, storable.password);
    }

    public static List<HTTPProxy> convert(final List<Proxy> proxies) {
        final List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        if (proxies != null) {
            for (final Proxy p : proxies) {
                final SocketAddress a = p.address();
                // DIRECT entries and addresses that are not InetSocketAddress map to NONE, so the
                // result keeps the input's size and order.
                if (p.type() == Proxy.Type.DIRECT || !(a instanceof InetSocketAddress)) {
                    ret.add(NONE);
                } else {
                    // getHostString gives the host as configured without a reverse lookup; any
                    // type other than SOCKS becomes HTTP, and no credentials are set.
                    ret.add(new HTTPProxy(p.type() == Proxy.Type.SOCKS ? TYPE.SOCKS : TYPE.HTTP, ((InetSocketAddress) a).getHostString(), ((InetSocketAddress) a).getPort(), null, null));
                }
            }
        }
        return ret;
    }

    /**
     * http.proxyHost/http.proxyPort (with http.proxyUser/http.proxyPassword) and
     * socksProxyHost/socksProxyPort.
     */
    public static List<HTTPProxy> getFromSystemProperties() {
        final List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        final String http = System.getProperty("http.proxyHost");
        if (http != null && !http.trim().isEmpty()) {
            // The port defaults to 80 and is trimmed; a non-numeric port throws
            // NumberFormatException from here.
            ret.add(new HTTPProxy(TYPE.HTTP, http.trim(), Integer.parseInt(System.getProperty("http.proxyPort", "80").trim()), System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword")));
        }
        final String socks = System.getProperty("socksProxyHost");
        if (socks != null && !socks.trim().isEmpty()) {
            // The SOCKS port defaults to 1080, and no credentials are taken for it.
            ret.add(new HTTPProxy(TYPE.SOCKS, socks.trim(), Integer.parseInt(System.getProperty("socksProxyPort", "1080").trim()), null, null));
        }
        return ret;
    }

    /**
     * The proxies of the Internet Settings of the current Windows user, read with reg.exe; empty
     * when the proxy is switched off there.
     */
    public static List<HTTPProxy> getWindowsRegistryProxies() throws Exception {
        final List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        // Merging stderr into stdout lets one reader drain both, so reg cannot stall on a full
        // error pipe.
        final Process process = ProcessBuilderFactory.create("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings").redirectErrorStream(true).start();
        boolean enabled = false;
        String server = null;
        final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines read "name type value"; splitting into at most three keeps spaces in the
                // value. "ProxyEnable REG_DWORD 0x1" decodes 0x1 to 1, which means enabled.
                final String[] col = line.trim().split("\\s+", 3);
                if (col.length == 3 && "ProxyEnable".equalsIgnoreCase(col[0])) {
                    enabled = Long.decode(col[2].trim()) != 0;
                } else if (col.length == 3 && "ProxyServer".equalsIgnoreCase(col[0])) {
                    server = col[2].trim();
                }
            }
        } finally {
            br.close();
        }
        // Waiting comes after the output is fully read, so the process has exited before the
        // result is built.
        process.waitFor();
        if (!enabled || server == null) {
            return ret;
        }
        // "host:port" for all protocols, or "http=host:port;https=host:port;socks=host:port"
        for (final String entry : server.split(";")) {
            final int eq = entry.indexOf('=');
            // An entry without '=' applies to every protocol and is treated as http; eq is -1
            // then, so the substring below is the whole entry.
            final String protocol = eq < 0 ? "http" : entry.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
            final String address = entry.substring(eq + 1).trim();
            // lastIndexOf lets the host itself contain colons. Example:
            // "http=proxy:8080;https=proxy:8443" adds HTTP proxy:8080 and skips the https entry.
            final int colon = address.lastIndexOf(':');
            // colon <= 0 skips entries with no port or an empty host; a non-numeric port still
            // throws below.
            if (colon <= 0 || !("http".equals(protocol) || "socks".equals(protocol))) {
                continue;
            }
            ret.add(new HTTPProxy("socks".equals(protocol) ? TYPE.SOCKS : TYPE.HTTP, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)), null, null));
        }
        return ret;
    }

    /**
     * Building the InetSocketAddress resolves the host name at this point.
     */
    Proxy toJavaProxy() {
        switch (type) {
        case HTTP:
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        case SOCKS:
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
        default:
            return Proxy.NO_PROXY;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isPreferNativeImplementation() {
        return preferNativeImplementation;
    }

    /**
     * With credentials, lets the JDK answer the proxy's challenge (needed for NTLM) instead of
     * sending Basic credentials up front.
     */
    public void setPreferNativeImplementation(final boolean preferNativeImplementation) {
        this.preferNativeImplementation = preferNativeImplementation;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HTTPProxy)) {
            return false;
        }
        final HTTPProxy o = (HTTPProxy) obj;
        return type == o.type && port == o.port && Objects.equals(host, o.host) && Objects.equals(user, o.user) && Objects.equals(pass, o.pass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, host, port, user);
    }

    @Override
    public String toString() {
        if (type == TYPE.NONE) {
            return "NONE";
        }
        // The password is left out. A proxy with user "u" on host:8080 prints as HTTP:u@host:8080,
        // with "(native)" appended when the flag is set.
        return type + ":" + (user == null ? "" : user + "@") + host + ":" + port + (preferNativeImplementation ? "(native)" : "");
    }
}
