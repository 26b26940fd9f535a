/*
 * Creates the logger, path builder, HTTP client and URL builder for an UpdateClient; each method
 * receives the client it serves.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

public interface ImplBuilder {

    LogInterface createLogger(UpdateClient client);

    PathBuilder createPathbuilder(UpdateClient client);

    HttpClientInterface createHTTPClient(UpdateClient client);

    UrlFactoryInterface createUrlBuilder(UpdateClient client);
}
