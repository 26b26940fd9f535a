package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

/**
 * HttpClientImpl's settings (JsonConfig); earlier versions kept the proxy here.
 */
public interface UpdateHttpClientOptions {

    HTTPProxyStorable getProxy();
}
