/*
 * Builds request URLs from the client's current update server and the exchange's routine and
 * query.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import java.net.MalformedURLException;
import java.net.URL;

import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.transport.DataExchange;

/**
 * URL = &lt;update server&gt;/&lt;routine&gt;?&lt;query&gt;
 */
public class UrlFactory implements UrlFactoryInterface {

    private final UpdateClient client;

    public UrlFactory(final UpdateClient client) {
        this.client = client;
    }

    @Override
    public URL createUrl(final DataExchange<?> exchange) throws MalformedURLException {
        // The '?' is appended even when the query is empty, so a UID request ends in "uid?". The
        // server is read per call, so a server change on the client affects later URLs.
        return new URL(client.getUpdateServer() + "/" + exchange.getRoutine() + "?" + exchange.getQuery());
    }
}
