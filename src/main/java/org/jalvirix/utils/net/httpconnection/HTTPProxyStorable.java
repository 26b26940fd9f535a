/*
 * Holds the proxy fields in public, mutable form for storage; HTTPProxy.getHTTPProxy checks and
 * converts them.
 */
package org.jalvirix.utils.net.httpconnection;

import org.jalvirix.storage.Storable;

/**
 * The stored form of an HTTPProxy.
 */
public class HTTPProxyStorable implements Storable {
    public HTTPProxy.TYPE type;
    public String         address;
    public int            port;
    public String         username;
    public String         password;
}
