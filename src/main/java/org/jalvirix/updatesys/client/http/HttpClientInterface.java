/*
 * Declares an HTTP client that fetches a URL into memory or downloads it to a file with progress
 * callbacks, can be cancelled, and uses a replaceable proxy selector when reaching the network.
 */
package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.net.URL;

import org.jalvirix.updatesys.transport.TransportException;

public interface HttpClientInterface {

    public  void cancel();
    public  String download(URL url, File targetFile, ProgressCallback callback) throws TransportException, InterruptedException, ProxySelectorException;
    
    public  byte[] get(URL url) throws TransportException, InterruptedException, ProxySelectorException;

    void setProxySelector(ProxySelectorInterface proxySelector);

    ProxySelectorInterface getProxySelector();

    /**
     * Overload of get that adds an askForConnection flag; what the flag changes is left to
     * implementations.
     */
    byte[] get(URL url, boolean askForConnection) throws TransportException, InterruptedException, ProxySelectorException;
}
