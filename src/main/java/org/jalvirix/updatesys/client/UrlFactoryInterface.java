/*
 * Turns a request to the update server into the URL that it is sent to.
 */
package org.jalvirix.updatesys.client;

import java.net.MalformedURLException;
import java.net.URL;

import org.jalvirix.updatesys.transport.DataExchange;

public interface UrlFactoryInterface {

    URL createUrl(DataExchange<?> exchange) throws MalformedURLException;
}
