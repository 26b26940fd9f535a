/*
 * Declares how proxies are picked for a URL and how callers report what happened: candidate
 * proxies for a URL, a hook to update proxy credentials given a retry count and auth headers, a
 * fallback when no connection works, and a success notice. It also has paired setters and getters
 * for whether auth and no-connection dialogs are allowed on the current thread.
 */
package org.jalvirix.updatesys.client.http;

import java.net.URL;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public interface ProxySelectorInterface {

    List<HTTPProxy> getProxies(URL url);

    HTTPProxy updateProxyAuth(final int retries, HTTPProxy proxy, List<String> proxyAuths, URL url) throws ProxySelectorException;

    HTTPProxy onNoConnection(List<HTTPProxy> proxies, URL url) throws ProxySelectorException;

    boolean onSuccess(URL url, HTTPProxy current);

    public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean b);

    public void setDialogAskNoConnectionAllowedForCurrentThread(boolean b);

    boolean isDialogAskAuthRequiredAllowedForCurrentThread();

    boolean isDialogAskNoConnectionAllowedForCurrentThread();
}
