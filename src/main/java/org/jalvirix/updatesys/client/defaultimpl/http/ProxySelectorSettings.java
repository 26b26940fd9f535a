package org.jalvirix.updatesys.client.defaultimpl.http;

import java.util.ArrayList;

import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

/**
 * ProxySelectorImpl's settings (JsonConfig): the custom proxies, tried before all detected ones.
 */
public interface ProxySelectorSettings {

    ArrayList<HTTPProxyStorable> getProxies();

    void setProxies(ArrayList<HTTPProxyStorable> proxies);
}
