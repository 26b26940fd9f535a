/*
 * Default ImplBuilder: a named logger from the shared LoggerFactory, a DefaultPathBuilder, an
 * HttpClientImpl and a UrlFactory bound to the client.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class DefaultImplBuilder implements ImplBuilder {

    @Override
    public LogInterface createLogger(final UpdateClient client) {
        // The logger is keyed by UpdateClient's simple name, so all clients get the same name; the
        // client argument is not used.
        return LoggerFactory.I().getLogger(UpdateClient.class.getSimpleName());
    }

    @Override
    public PathBuilder createPathbuilder(final UpdateClient client) {
        return new DefaultPathBuilder();
    }

    /**
     * HttpClientImpl sets up its ProxySelectorImpl with the same logger.
     */
    @Override
    public HttpClientInterface createHTTPClient(final UpdateClient client) {
        // This takes whatever client.getLogger() returns at the moment of the call.
        return new HttpClientImpl(client.getLogger());
    }

    @Override
    public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
        // The factory keeps the client and reads its update server again at each createUrl call.
        return new UrlFactory(client);
    }
}
