package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.utils.net.BasicHTTP;

/**
 * The BasicHTTP that one HttpClientImpl request runs on.
 */
public class HttpBackend extends BasicHTTP {

    public HttpBackend(final HttpClientImpl client) {
    }
}
