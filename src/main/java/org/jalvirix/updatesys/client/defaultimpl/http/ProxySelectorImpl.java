/*
 * Builds and caches, per target host, an ordered list of proxies to try, and reacts when
 * connections or proxy authentication fail. getProxies merges groups in priority order: proxies
 * that already worked, custom proxies restored from settings, proxies read once from an encrypted
 * temp file, proxy-search results, Windows registry proxies on Windows, system-property proxies,
 * and finally a direct connection. The merge drops entries with a host and port already present
 * and applies replacements from replaceMap. onSuccess promotes working proxies by dropping the
 * cached list, and onNoConnection may rebuild every cache to find a new proxy or fall back to a
 * dialog. updateProxyAuth first switches a proxy to the native implementation on NTLM, else asks
 * for credentials. Most entry points lock the instance and call ensureInit, which fills the caches
 * lazily through clearCache.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import com.btr.proxy.search.ProxySearch;

import java.io.File;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.crypto.Crypto;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ProxyDialog;

public class ProxySelectorImpl implements ProxySelectorInterface {
    /**
     * Proxies restored by the static initializer, shared by all instances and merged into every
     * list getProxies builds, after the custom proxies.
     */
    private static final List<HTTPProxy> PL_FILE_LIST = new ArrayList<HTTPProxy>();

    /**
     * Key and IV handed to Crypto.decrypt when the static initializer reads the temp proxy list.
     */
    public static final byte[] IV       = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    public static final byte[] KEY      = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    public static final String PROXYLIST = "proxylist";

    static {
        File pl = null;
        try {
            // The temp resource is read once per class load; the finally block deletes it whether
            // reading worked or not, so its proxies then live only in this list.
            pl = Application.getTempResource("pl");
            if (pl.exists()) {
                // The file bytes are decrypted, then parsed as a JSON list of storables; entries
                // that HTTPProxy.getHTTPProxy turns into null are skipped.
                ArrayList<HTTPProxyStorable> restored = JSonStorage.restoreFromString(Crypto.decrypt(IO.readFile(Application.getTempResource("pl")), KEY, IV), new TypeRef<ArrayList<HTTPProxyStorable>>() {
                });
                if (restored != null) {
                    for (HTTPProxyStorable pd : restored) {
                        final HTTPProxy p = HTTPProxy.getHTTPProxy(pd);
                        if (p != null) {
                            PL_FILE_LIST.add(p);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // A missing, corrupt or undecryptable file only prints the trace; the list keeps
            // whatever was added so far and class loading goes on.
            e.printStackTrace();
        } finally {
            if (pl != null) {
                pl.delete();
                // Registers deletion at JVM exit in case the immediate delete did not succeed.
                pl.deleteOnExit();
            }
        }
    }

    /**
     * Off by default; isAskUserForProxyEnabled returns this one flag for both the auth and the
     * no-connection path.
     */
    private boolean askUserForProxyEnabled = false;

    /**
     * Every proxy onSuccess reported for any host; getProxies uses it as the first group only for
     * hosts without their own success set.
     */
    private Set<HTTPProxy> allSuccessCache;

    /**
     * Host key to the finished list getProxies built; entries are dropped when a new proxy
     * succeeds for that host or a replacement is pruned.
     */
    private Map<String, List<HTTPProxy>> cache;

    /**
     * Host key to the proxies that succeeded for that host, filled by onSuccess.
     */
    private Map<String, Set<HTTPProxy>> successCache;

    /**
     * Proxy picked in the dialog, handed to other callers that were already counted in requests.
     */
    private HTTPProxy latestUserProxy;

    /**
     * Callers inside or waiting to enter dialog; when it drops back to zero, latestUserProxy is
     * cleared.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Reloaded by clearCache; stays null, or keeps its old value, when loading fails, and
     * addDupeSafe ignores a null group.
     */
    private List<HTTPProxy> systemProxies;

    private List<HTTPProxy> windowsProxies;

    /**
     * Filled only in the constructor from the settings' proxy list.
     */
    private final List<HTTPProxy> customProxies = new ArrayList<HTTPProxy>();

    protected final LogInterface logger;

    /**
     * Set at the end of clearCache; ensureInit checks it so the first use, not the constructor,
     * loads the caches.
     */
    private boolean initDone = false;

    /**
     * Null until initProxyVoleSelector succeeds; while null addProxyVoleList logs and adds
     * nothing.
     */
    private ProxySelector proxyVoleSelector;

    /**
     * Time of the latest clearCache; onNoConnection rebuilds when this is more than 600000 ms (ten
     * minutes) old.
     */
    private long latestCacheClear;

    @Deprecated
    public ProxySelectorImpl(HttpClientImpl http) {
        this(http.getLogger());
    }

    public ProxySelectorImpl(LogInterface logger) {

        // A null logger falls back to the default one, so this.logger is never null after
        // construction.
        if (logger == null) {
            this.logger = LoggerFactory.getDefaultLogger();
        } else {
            this.logger = logger;
        }
        // A subclass may return null here; then no custom proxies are restored.
        ProxySelectorSettings settings = createProxySelectorSettings();

        if (settings != null) {
            // restore custom proxies
            final ArrayList<HTTPProxyStorable> proxyStorable = settings.getProxies();

            if (proxyStorable != null && proxyStorable.size() > 0) {
                final int size = proxyStorable.size();
                // Null entries are skipped silently; entries that fail conversion are only logged,
                // with position and total, for example "(1|3)".
                for (int index = 0; index < size; index++) {
                    final HTTPProxyStorable ps = proxyStorable.get(index);
                    if (ps == null) {
                        continue;
                    }
                    final HTTPProxy p = HTTPProxy.getHTTPProxy(ps);

                    if (p != null) {
                        this.logger.info("Restore Custom Proxy(" + index + "|" + size + "): " + JSonStorage.serializeToJson(ps));
                        customProxies.add(p);
                    } else {
                        this.logger.info("Failed Custom Proxy(" + index + "|" + size + "): " + JSonStorage.serializeToJson(ps));
                    }
                }
            }

        }

    }

    public ProxySelectorImpl() {
        this((LogInterface) null);
    }

    protected ProxySelectorSettings createProxySelectorSettings() {
        // Current settings come first, then each older config path contributes its single stored
        // proxy, so proxies saved in the older formats are still used.
        ProxySelectorSettings ret = JsonConfig.create("cfg/ProxySelector", ProxySelectorSettings.class);

        // recover proxies from old systems
        mergeDeprecatedProxyStorages(ret, "cfg/updateclient/HttpSettings");
        // Merged after the first path, so its proxy lands behind existing and earlier merged ones.
        mergeDeprecatedProxyStorages(ret, "cfg/http");
        return ret;
    }

    protected void mergeDeprecatedProxyStorages(ProxySelectorSettings settings, String path) {
        // The legacy file is looked for on disk and as a class path resource; either one triggers
        // the merge.
        File file = Application.getResource(path + ".proxy.json");
        URL url = Application.class.getClassLoader().getResource(path + ".proxy.json");

        if (file.exists() || url != null) {

            UpdateHttpClientOptions m = JsonConfig.create(path, UpdateHttpClientOptions.class);
            HTTPProxyStorable newProxy = m.getProxy();
            if (newProxy != null) {

                // Duplicates are detected by their JSON form, so two storables count as the same
                // only when they serialize identically; e.g. existing [A, A] plus new A gives [A].
                HashSet<String> avoidDupes = new HashSet<String>();
                ArrayList<HTTPProxyStorable> newList = new ArrayList<HTTPProxyStorable>();
                ArrayList<HTTPProxyStorable> existingList = null;
                existingList = settings.getProxies();
                if (existingList != null) {
                    for (HTTPProxyStorable existingProxy : existingList) {
                        if (avoidDupes.add(JSonStorage.serializeToJson(existingProxy))) {
                            newList.add(existingProxy);
                        }
                    }
                }
                if (avoidDupes.add(JSonStorage.serializeToJson(newProxy))) {
                    newList.add(newProxy);
                }
                // Written back even when nothing new was added.
                settings.setProxies(newList);

            }
            // Deleting the disk file makes the merge one-time for it; a class path resource is
            // found again on the next construction, and the JSON check keeps it from piling up.
            file.delete();
        }
    }

    /**
     * Called by clearCache on every rebuild; subclasses can supply other collection types.
     */
    protected Map<String, List<HTTPProxy>> createCache() {
        return new HashMap<String, List<HTTPProxy>>();
    }

    /**
     * Also used by onSuccess to create each host's own success set.
     */
    protected Set<HTTPProxy> createAllSuccessCache() {
        return new HashSet<HTTPProxy>();
    }

    protected Map<String, Set<HTTPProxy>> createSuccessCache() {
        return new HashMap<String, Set<HTTPProxy>>();
    }

    /**
     * The URL argument is not used here, so a subclass can word the message per target.
     */
    protected String _getTranslationProxyDialogAuthRequired(URL url) {
        return "The Updater cannot connect to the Internet! Your Proxy Server requires authentication. \r\nCheck your credentials...";
    }

    protected String _getTranslationProxyDialogNoConnection(URL url) {
        return "The Updater cannot connect to the Internet! Please check your connection settings...";
    }

    protected String _getTranslationProxyDialogTitleAuthRequired(URL url) {
        return _AWU.T.proxydialog_title();
    }

    protected String _getTranslationProxyDialogTitleNoConnection(URL url) {
        return _AWU.T.proxydialog_title();
    }

    protected HTTPProxy dialog(final ProxyDialog pd) throws DialogClosedException, DialogCanceledException, ProxySelectorException {
        /**
         * concurrent requests share the proxy chosen in a single dialog
         */
        int request = requests.incrementAndGet();
        // The count rises before taking the lock, so threads still waiting for the lock are
        // counted and keep latestUserProxy alive for them.
        System.out.println("Request proxy:" + request);
        synchronized (this) {
            try {
                // A thread that waited while another showed the dialog gets that proxy instead of
                // a second dialog.
                if (this.latestUserProxy != null) {

                    return this.latestUserProxy;
                }

                // Blocks until the user closes the dialog; close and cancel exceptions propagate,
                // and finally still lowers the count.
                Dialog.getInstance().showDialog(pd);

                HTTPProxy newProxy = pd.getProxy();

                // A null answer is not stored, so the next waiting thread shows its own dialog.
                if (newProxy != null) {
                    this.latestUserProxy = newProxy;

                }

                return newProxy;
            } finally {
                // The last caller out clears the stored proxy, so a later failure asks the user
                // again.
                if (requests.decrementAndGet() == 0) {
                    this.latestUserProxy = null;
                }
            }

        }

    }

    /**
     * Treats proxies with equal host and port as the same, keeping the first one seen, so earlier
     * groups keep priority; e.g. a custom proxy on the same host and port as a success-cache entry
     * is dropped. A null set on either side makes this a no-op.
     */
    protected synchronized void addDupeSafe(Set<HTTPProxy> resultSet, Iterable<HTTPProxy> addSet) {
        if ((addSet != null) && (resultSet != null)) {
            // merge without adding dupes
            HTTPProxy replace;
            addLoop: for (HTTPProxy add : addSet) {
                if (add == null) {
                    continue;
                }
                // A proxy that updateProxyAuth replaced is swapped for its replacement before the
                // duplicate check.
                replace = replaceMap.get(add);
                if (replace != null) {
                    add = replace;
                }
                for (HTTPProxy result : resultSet) {
                    if (result == null) {
                        continue;
                    }
                    if (!StringUtils.equals(result.getHost(), add.getHost()) || result.getPort() != add.getPort()) {
                        continue;
                    }
                    // we have a same proxy
                    continue addLoop;
                }
                resultSet.add(add);
            }
        }
    }

    @Override
    public synchronized List<HTTPProxy> getProxies(final URL url) {
        ensureInit();
        // An empty cached list is treated like a missing one and rebuilt.
        List<HTTPProxy> ret = cache.get(getCacheKey(url));
        if (ret == null || ret.size() == 0) {
            Set<HTTPProxy> resultSet = new LinkedHashSet<HTTPProxy>();
            // add successful list per url
            // 1.
            Set<HTTPProxy> success = getDomainSuccessCache(url);
            // A host's own success set replaces the global one, so proxies that only worked for
            // other hosts are not pushed ahead here.
            if (success != null) {
                addDupeSafe(resultSet, success);
            } else {
                addDupeSafe(resultSet, allSuccessCache);
            }
            // 2.
            addCustomProxy(resultSet);
            // 3.
            logger.info("Add PL List Proxies: " + PL_FILE_LIST);

            addDupeSafe(resultSet, PL_FILE_LIST);
            // 4.
            addProxyVoleList(url, resultSet);
            // 5.
            if (CrossSystem.isWindows()) {
                logger.info("Add Windows Proxies: " + windowsProxies);

                addDupeSafe(resultSet, windowsProxies);
            }
            // 6.
            logger.info("Add System Proxies: " + systemProxies);
            addDupeSafe(resultSet, systemProxies);

            logger.info("Add none Proxy");
            // The direct connection goes last as the final fallback.
            addDupeSafe(resultSet, Arrays.asList(HTTPProxy.NONE));

            ret = new ArrayList<HTTPProxy>(resultSet);
            // Cached under the host key; callers get an unmodifiable view so they cannot change
            // the cached list.
            cache.put(getCacheKey(url), ret);
        }
        return Collections.unmodifiableList(ret);
    }

    private Set<HTTPProxy> getDomainSuccessCache(URL url) {
        return successCache.get(getCacheKey(url));
    }

    protected void addProxyVoleList(URL url, Set<HTTPProxy> resultSet) {
        try {
            final ProxySelector lProxyVoleSelector = proxyVoleSelector;
            if (lProxyVoleSelector == null) {
                logger.info("No proxy Vole Selector: " + url);
            } else {
                List<Proxy> plist;

                // select needs a URI; a conversion or selector failure is caught below and only
                // this group is skipped.
                plist = lProxyVoleSelector.select(url.toURI());

                final List<? extends HTTPProxy> vole = HTTPProxy.convert(plist);
                logger.info("Test proxy Vole Selector: " + url + ">" + vole);
                if (vole != null) {
                    addDupeSafe(resultSet, new ArrayList<HTTPProxy>(vole));
                }
            }
        } catch (Throwable e) {
            logger.log(e);
        }
    }

    protected String getCacheKey(URL url) {
        return url.getHost();
    }

    protected void addCustomProxy(Set<HTTPProxy> resultSet) {
        logger.info("Add Custom List Proxies: " + customProxies);
        addDupeSafe(resultSet, customProxies);

    }

    public synchronized Set<HTTPProxy> getSuccessCache() {
        ensureInit();
        // A copy, so callers cannot change the live set.
        return new HashSet<HTTPProxy>(allSuccessCache);
    }

    private synchronized void ensureInit() {
        if (!initDone) {
            // Runs only until the first clearCache has completed.
            clearCache();
        }
    }

    public boolean isAskUserForProxyEnabled(boolean authOnly) {
        return askUserForProxyEnabled;
    }

    public synchronized void clearCache() {
        latestCacheClear = System.currentTimeMillis();
        // An Exception object is logged to record the stack of whoever cleared the caches, not an
        // error.
        logger.log(new Exception("clearCache()->" + getClass()));
        // New objects replace the fields rather than being emptied, which lets onNoConnection keep
        // the old ones and put them back.
        successCache = createSuccessCache();
        allSuccessCache = createAllSuccessCache();
        cache = createCache();

        if (CrossSystem.isWindows()) {
            try {
                // On failure the previous list stays in the field.
                windowsProxies = HTTPProxy.getWindowsRegistryProxies();

            } catch (Throwable e) {
                logger.log(e);

            }
        }
        try {
            systemProxies = HTTPProxy.getFromSystemProperties();
        } catch (Throwable e) {
            logger.log(e);

        }
        initProxyVoleSelector();

        initDone = true;

    }

    protected void initProxyVoleSelector() {
        try {
            logger.info("Proxy Vole Update");
            ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            final ProxySelector lProxyVoleSelector = proxySearch.getProxySelector();
            proxyVoleSelector = lProxyVoleSelector;
            logger.info("Proxy Vole Selector: " + lProxyVoleSelector);

        } catch (Throwable e) {
            logger.log(e);
        }
    }

    @Override
    public synchronized HTTPProxy onNoConnection(List<HTTPProxy> proxyList, final URL url) throws ProxySelectorException {
        // Decides whether a full rebuild might offer a proxy not yet tried; only otherwise does it
        // fall back to asking the user.
        ensureInit();

        try {

            if (proxyList == null) {
                proxyList = new ArrayList<HTTPProxy>();
            }
            // With nothing tried there is nothing to compare against, so a rebuild is always
            // attempted.
            boolean clearCache = proxyList.size() == 0;
            if (!clearCache) {
                if (System.currentTimeMillis() - latestCacheClear > 600000l) {
                    clearCache = true;

                } else {
                    // Within ten minutes of the last rebuild, only a failure of a proxy that had
                    // worked for this host triggers one.
                    final Set<HTTPProxy> sc = getDomainSuccessCache(url);

                    if (sc != null) {
                        for_: for (final HTTPProxy p : proxyList) {
                            if (sc.contains(p)) {
                                // there are proxies from the successcache that
                                // did not work at this point. throw them all out.
                                clearCache = true;
                                break for_;
                            }
                        }
                    }
                }

            }
            if (clearCache) {
                // Taken before clearing so proxies already offered for this host do not count as
                // new.
                List<HTTPProxy> proxiesBeforeClear = getProxies(url);
                logger.info("Clear Proxy Cache due to onNoConnection");
                // clearCache replaces all these fields; the old objects are kept so they can be
                // restored.
                final long latestCacheClearTmp = latestCacheClear;
                final Map<String, Set<HTTPProxy>> successCacheTmp = successCache;
                final Set<HTTPProxy> allSuccessCacheTmp = allSuccessCache;
                final Map<String, List<HTTPProxy>> cacheTmp = cache;
                final List<HTTPProxy> windowsProxiesTmp = windowsProxies;
                final List<HTTPProxy> systemProxiesTmp = systemProxies;
                clearCache();
                List<HTTPProxy> proxiesAfterClear = getProxies(url);
                // compare before and after
                Set<HTTPProxy> diff = new HashSet<HTTPProxy>(proxiesAfterClear);
                // New proxies are those in the rebuilt list that were neither tried nor offered
                // before; e.g. tried [P1, NONE], before [P1, NONE], after [P1, P2, NONE] gives
                // {P2}.
                diff.removeAll(proxyList);
                diff.removeAll(proxiesBeforeClear);
                // Nothing new: the old state is restored, but the host's success set is dropped so
                // the proxies that just failed no longer lead its list.
                if (diff.size() == 0) {
                    // no new proxies. restore the old cache
                    logger.info("Cache Clear did not help. restore old cache.");
                    latestCacheClear = latestCacheClearTmp;

                    successCache = successCacheTmp;
                    successCache.remove(getCacheKey(url));
                    allSuccessCache = allSuccessCacheTmp;
                    cache = cacheTmp;
                    windowsProxies = windowsProxiesTmp;
                    systemProxies = systemProxiesTmp;

                } else {
                    logger.info("Cache Clear result: new proxies found: " + diff);

                    // Returns the first element in HashSet order, so which one is tried is
                    // arbitrary when several are new.
                    for (final HTTPProxy p : diff) {
                        logger.info("New Proxy Found. try " + p);
                        return p;
                    }
                    logger.info("Did not find a new Proxy - continue");
                }
            }
        } catch (Throwable e) {
            // Any failure here is logged to the default logger and the method falls through to the
            // dialog check.
            LoggerFactory.getDefaultLogger().log(e);
        }

        // Needs both the per-thread permission, true unless turned off, and the instance flag,
        // false unless turned on.
        if (isDialogAskNoConnectionAllowedForCurrentThread() && isAskUserForProxyEnabled(false)) {
            // The first proxy that was tried, if any, is passed to the dialog.
            HTTPProxy used = proxyList.size() == 0 ? null : proxyList.get(0);

            final ProxyDialog pd = createDialogForNoConnection(url, used);
            try {
                return dialog(pd);
            } catch (DialogClosedException e) {
                LoggerFactory.getDefaultLogger().log(e);
            } catch (DialogCanceledException e) {
                LoggerFactory.getDefaultLogger().log(e);

            }

            // A closed or canceled dialog leaves the caller without a proxy.
            return null;
        }
        return null;
    }

    @Override
    public synchronized boolean onSuccess(final URL url, final HTTPProxy proxy) {
        ensureInit();
        Set<HTTPProxy> lst = getDomainSuccessCache(url);
        if (lst == null) {

            // A host with no set yet gets a new one from the factory, stored by the put below.
            lst = createAllSuccessCache();

        }
        final boolean ret;

        final String cacheKey = getCacheKey(url);

        ret = lst.add(proxy);
        successCache.put(cacheKey, lst);
        // Also recorded globally so hosts without their own set try it first.
        allSuccessCache.add(proxy);
        if (ret) {
            // new proxy. invalidate the cache to increase the priority of the
            // working proxy
            cache.remove(cacheKey);
        }
        return ret;
    }

    /**
     * Enables asking the user for proxy settings in a dialog.
     * 
     * @param askUserForProxyEnabled
     */
    public void setAskUserForProxyEnabled(boolean askUserForProxyEnabled) {
        this.askUserForProxyEnabled = askUserForProxyEnabled;
    }

    /**
     * switches the proxy to the native implementation if NTLM authentication is requested
     * 
     * @param usedProxy
     * @param proxyAuths
     * @return the updated proxy, or null if nothing changed
     */
    protected HTTPProxy updateNTLMProxyAuth(HTTPProxy usedProxy, List<String> proxyAuths) {
        ensureInit();

        if (proxyAuths != null) {

            for (final String authMethod : proxyAuths) {

                if ("NTLM".equalsIgnoreCase(authMethod)) {
                    if (!usedProxy.isPreferNativeImplementation()) {
                        // toggle
                        usedProxy.setPreferNativeImplementation(true);
                        return usedProxy;
                    } else {
                        // already toggled
                        return null;
                    }

                }

            }
        }
        return null;

    }

    /**
     * Proxy that failed authentication to the proxy chosen in its place; addDupeSafe puts the
     * replacement into rebuilt lists.
     */
    protected final HashMap<HTTPProxy, HTTPProxy> replaceMap = new HashMap<HTTPProxy, HTTPProxy>();

    @Override
    public synchronized HTTPProxy updateProxyAuth(int retries, final HTTPProxy usedProxy, final List<String> proxyAuths, final URL url) throws ProxySelectorException {
        // Handles a proxy rejected for missing or wrong credentials: reuse a replacement made
        // meanwhile, try NTLM, ask the user, or treat it as no connection.
        ensureInit();

        // avoid multiple dialogs.
        ArrayList<HTTPProxy> removeFromReplaceMap = new ArrayList<HTTPProxy>();
        // Entries whose replacement is null, or is the proxy now failing, are dropped since that
        // replacement did not help.
        for (Map.Entry<HTTPProxy, HTTPProxy> es : replaceMap.entrySet()) {
            if (es.getValue() == null || es.getValue().equals(usedProxy)) {
                removeFromReplaceMap.add(es.getKey());
            }
        }
        for (HTTPProxy h : removeFromReplaceMap) {
            replaceMap.remove(h);
        }
        if (removeFromReplaceMap.size() > 0) {
            // Drops the host's cached list so the next build no longer applies the removed
            // replacements.
            cache.remove(getCacheKey(url));
        }

        // Another thread may have replaced this proxy while this one waited for the lock; its
        // result is reused instead of asking again.
        HTTPProxy replacedDuringSyncLock = replaceMap.get(usedProxy);

        if (replacedDuringSyncLock != null && !usedProxy.equals(replacedDuringSyncLock)) {
            if (replacedDuringSyncLock != null) {

                return replacedDuringSyncLock;
            }
        }
        final HTTPProxy ret;

        ret = updateNTLMProxyAuth(usedProxy, proxyAuths);
        // The NTLM path returns the same instance, so it normally records nothing here.
        if (ret != null) {
            if (usedProxy != ret) {

                replaceMap.put(usedProxy, ret);
            }
            return ret;

        }

        if (isDialogAskAuthRequiredAllowedForCurrentThread() && isAskUserForProxyEnabled(true)) {

            // A dialog is only shown when the server named at least one auth method; otherwise it
            // is handled as a failed connection.
            if (proxyAuths != null && proxyAuths.size() > 0) {

                ProxyDialog pd = createDialogForProxyAuthMissing(usedProxy, url);

                pd.setAuthRequired(true);

                try {

                    final HTTPProxy ret1 = dialog(pd);
                    if (usedProxy != ret1) {
                        // A null answer is recorded too, and the next updateProxyAuth call prunes
                        // it.
                        replaceMap.put(usedProxy, ret1);
                    }

                    return ret1;
                } catch (DialogClosedException e) {
                    LoggerFactory.getDefaultLogger().log(e);
                } catch (DialogCanceledException e) {
                    LoggerFactory.getDefaultLogger().log(e);
                }
                return null;
            }
            // Calls the synchronized onNoConnection while holding the same lock, which Java
            // monitors allow.
            return onNoConnection(getProxies(url), url);

        }
        return null;
    }

    protected ProxyDialog createDialogForNoConnection(final URL url, HTTPProxy used) {
        final ProxyDialog pd = new ProxyDialog(used, _getTranslationProxyDialogNoConnection(url));

        pd.setTitle(_getTranslationProxyDialogTitleNoConnection(url));

        return pd;
    }

    protected ProxyDialog createDialogForProxyAuthMissing(final HTTPProxy usedProxy, final URL url) {
        final ProxyDialog pd = new ProxyDialog(usedProxy, _getTranslationProxyDialogAuthRequired(url));

        pd.setTitle(_getTranslationProxyDialogTitleAuthRequired(url));

        return pd;
    }

    /**
     * Per-thread dialog permission; weak keys let entries for finished threads go, and a missing
     * entry means allowed. Access locks the map itself because these methods do not lock the
     * instance.
     */
    private final Map<Thread, Boolean> askAuthDialogPermissionMap = new WeakHashMap<Thread, Boolean>();

    @Override
    public void setDialogAskAuthRequiredAllowedForCurrentThread(boolean b) {
        this.setDialogAskAuthRequiredAllowedForCurrentThread(Thread.currentThread(), b);
    }

    private void setDialogAskAuthRequiredAllowedForCurrentThread(Thread t, boolean b) {
        synchronized (askAuthDialogPermissionMap) {
            askAuthDialogPermissionMap.put(t, b);
        }
    }

    private final Map<Thread, Boolean> askNoConnectionDialogPermissionMap = new WeakHashMap<Thread, Boolean>();

    @Override
    public void setDialogAskNoConnectionAllowedForCurrentThread(boolean b) {
        this.setDialogAskNoConnectionAllowedForCurrentThread(Thread.currentThread(), b);
    }

    private void setDialogAskNoConnectionAllowedForCurrentThread(Thread t, boolean b) {
        synchronized (askNoConnectionDialogPermissionMap) {
            askNoConnectionDialogPermissionMap.put(t, b);
        }
    }

    @Override
    public boolean isDialogAskAuthRequiredAllowedForCurrentThread() {
        return isDialogAskAuthRequiredAllowedForCurrentThread(Thread.currentThread());
    }

    private boolean isDialogAskAuthRequiredAllowedForCurrentThread(Thread t) {
        final Boolean ret;
        synchronized (askAuthDialogPermissionMap) {
            ret = askAuthDialogPermissionMap.get(t);
        }
        // No setting for this thread means dialogs are allowed.
        if (ret == null) {
            return true;
        }
        return ret.booleanValue();
    }

    @Override
    public boolean isDialogAskNoConnectionAllowedForCurrentThread() {
        return isDialogAskNoConnectionAllowedForCurrentThread(Thread.currentThread());
    }

    private boolean isDialogAskNoConnectionAllowedForCurrentThread(Thread t) {
        final Boolean ret;
        synchronized (askNoConnectionDialogPermissionMap) {
            ret = askNoConnectionDialogPermissionMap.get(t);
        }
        // As above, an absent entry means the no-connection dialog is allowed.
        if (ret == null) {
            return true;
        }
        return ret.booleanValue();
    }
}
