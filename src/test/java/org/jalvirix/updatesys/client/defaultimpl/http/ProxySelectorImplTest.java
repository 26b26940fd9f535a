/*
 * Checks how ProxySelectorImpl orders proxies from three sources, with NONE last. The sources are
 * a custom proxy in the ProxySelector config, a list in an AES-encrypted temp file named pl, and
 * the http.proxyHost and http.proxyPort system properties. A copy of the class loaded in a fresh
 * class loader reads and deletes pl. A normal instance then shows per-host reordering after
 * onSuccess and redetection of the system proxy after onNoConnection. The finally block clears the
 * config and properties for later tests.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.junit.jupiter.api.Test;

class ProxySelectorImplTest {

    @Test
    void orderPerHostCacheAndRedetection() throws Exception {
        final HTTPProxyStorable custom = new HTTPProxyStorable();
        custom.type = HTTPProxy.TYPE.HTTP;
        custom.address = "127.0.0.2";
        custom.port = 3128;
        final ArrayList<HTTPProxyStorable> customs = new ArrayList<HTTPProxyStorable>();
        customs.add(custom);
        JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class).setProxies(customs);
        final File pl = Application.getTempResource("pl");
        pl.getParentFile().mkdirs();
        final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Reading KEY loads ProxySelectorImpl in this class loader before pl exists, which is why
        // the normal instance below never sees the pl proxy.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ProxySelectorImpl.KEY, "AES"), new IvParameterSpec(ProxySelectorImpl.IV));
        Files.write(pl.toPath(), c.doFinal("[{\"type\":\"HTTP\",\"address\":\"127.0.0.3\",\"port\":3128}]".getBytes(StandardCharsets.UTF_8)));
        // Read as the system proxy, listed after the pl entry.
        System.setProperty("http.proxyHost", "127.0.0.4");
        System.setProperty("http.proxyPort", "3128");
        final URL a = new URL("http://a.invalid/x");
        final URL b = new URL("http://b.invalid:81/y");
        try {
            // the pl file is read once, when the class loads: a fresh class loader does that now
            final ClassLoader l = getClass().getClassLoader();
            // The class path property is the fallback; a URLClassLoader's own URLs are used when
            // available.
            final String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[cp.length];
            for (int i = 0; i < cp.length; i++) {
                urls[i] = new File(cp[i]).toURI().toURL();
            }
            if (l instanceof URLClassLoader) {
                urls = ((URLClassLoader) l).getURLs();
            }
            // With the platform loader as parent, ProxySelectorImpl is loaded anew from these URLs
            // and its static setup runs again, now finding pl.
            try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
                final Class<?> cls = fresh.loadClass(ProxySelectorImpl.class.getName());
                final Object isolated = cls.getConstructor().newInstance();
                assertEquals("[HTTP:127.0.0.2:3128, HTTP:127.0.0.3:3128, HTTP:127.0.0.4:3128, NONE]", cls.getMethod("getProxies", URL.class).invoke(isolated, a).toString());
            }
            // pl is deleted once read.
            assertFalse(pl.exists());

            final ProxySelectorImpl ps = new ProxySelectorImpl();
            ps.setDialogAskNoConnectionAllowedForCurrentThread(false);
            // Index 1 is the system proxy, since this class copy has no pl entry.
            final HTTPProxy system = ps.getProxies(a).get(1);
            assertEquals("[HTTP:127.0.0.2:3128, HTTP:127.0.0.4:3128, NONE]", ps.getProxies(a).toString());
            ps.onSuccess(a, system);
            ps.onSuccess(b, HTTPProxy.NONE);
            // Success moves the proxy to the front for host a only; host b, which succeeded
            // without a proxy, puts NONE first.
            assertEquals("[HTTP:127.0.0.4:3128, HTTP:127.0.0.2:3128, NONE]", ps.getProxies(a).toString());
            assertEquals("[NONE, HTTP:127.0.0.2:3128, HTTP:127.0.0.4:3128]", ps.getProxies(b).toString());

            // a success proxy failed: the proxies are detected again and the new one is offered
            System.setProperty("http.proxyHost", "127.0.0.5");
            // Redetection finds the changed system property and offers the new proxy.
            assertEquals("HTTP:127.0.0.5:3128", String.valueOf(ps.onNoConnection(ps.getProxies(a), a)));
            // The new proxy takes the old system proxy's place, and host a's success order is
            // gone.
            assertEquals("[HTTP:127.0.0.2:3128, HTTP:127.0.0.5:3128, NONE]", ps.getProxies(a).toString());
            ps.onSuccess(a, HTTPProxy.NONE);
            // No newly detected proxy is left to offer, so null is returned.
            assertNull(ps.onNoConnection(ps.getProxies(a), a));
        } finally {
            JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class).setProxies(null);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
