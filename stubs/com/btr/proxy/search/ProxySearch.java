// Stand-in: com.btr's Proxy Vole is not served; this hands on to the maintained proxy-vole package
// (com.github.markusbernhardt.proxy).
package com.btr.proxy.search;

import java.net.ProxySelector;

public class ProxySearch {
    private final com.github.markusbernhardt.proxy.ProxySearch search;

    private ProxySearch(final com.github.markusbernhardt.proxy.ProxySearch search) {
        this.search = search;
    }

    public static ProxySearch getDefaultProxySearch() {
        return new ProxySearch(com.github.markusbernhardt.proxy.ProxySearch.getDefaultProxySearch());
    }

    public ProxySelector getProxySelector() {
        return search.getProxySelector();
    }
}
