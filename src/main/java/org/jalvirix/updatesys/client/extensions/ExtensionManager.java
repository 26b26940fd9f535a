/*
 * Tracks which extension ids are installed, requested for installation and requested for removal,
 * keeps those three sets in the JSON-backed ExtensionsStorage, and applies server options to
 * installed files. init loads the stored arrays and must run before any write, since settings is
 * assigned only there. The mark and request methods change the sets under the object lock and
 * write a set back only when it changed. runInstallation compiles the server options, moves aside
 * each new or removed path whose options do not fit this system or extension state, records every
 * move in a backup file, and then folds the requests into the installed set.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;

public class ExtensionManager {

    protected final UpdateClient                   updateClient;
    /**
     * Null until init() runs; every write method stores into it, so those methods depend on init
     * having run.
     */
    protected ExtensionsStorage                    settings;
    /**
     * requested installations
     */
    protected final Set<String>                    requestedInstalls   = new CopyOnWriteArraySet<String>();
    /**
     * Extensions that are already installed
     */
    protected final Set<String>                    installed           = new CopyOnWriteArraySet<String>();
    /**
     * requested uninstalls
     */
    protected final Set<String>                    requestedUninstalls = new CopyOnWriteArraySet<String>();

    protected final LogInterface                   logger;

    public ExtensionManager(final UpdateClient updateClient) {
        this.updateClient = updateClient;
        logger = updateClient.getLogger();
    }

    /**
     * Moves an id from requested to installed; each set is written back only if add or remove
     * reported a change, so a repeated call writes nothing.
     */
    protected synchronized void markInstalled(final String id) {
        if (id == null) {
            return;
        }
        if (_getInstalled().add(id)) {
            writeInstalled();
        }
        if (_getRequestedInstalls().remove(id)) {
            writeRequestedInstalls();
        }
    }

    /**
     * Drops the id from installed and from pending uninstalls, leaving any pending install request
     * untouched.
     */
    protected synchronized void markUninstalled(final String id) {
        if (id == null) {
            return;
        }
        if (_getInstalled().remove(id)) {
            writeInstalled();
        }
        if (_getRequestedUninstalls().remove(id)) {
            writeRequestedUninstalls();
        }
    }

    /**
     * Installed ids are loaded first because the request filters check them: an install request
     * for an installed id is dropped, and an uninstall request survives only if the id is
     * installed or is a requested install kept just before. Null arrays and null entries are
     * skipped.
     */
    public void init() throws IOException {
        settings = JsonConfig.create(updateClient.getPathBuilder().getOptionalConfigPath(updateClient), ExtensionsStorage.class);
        final String[] i = settings.getInstalled();
        final String[] ri = settings.getRequestedInstalls();
        final String[] rui = settings.getRequestedUninstalls();
        if (i != null) {
            for (final String s : i) {
                if (s != null) {
                    _getInstalled().add(s);
                }
            }
        }
        logger.info("Installed Extensions: " + _getInstalled());
        if (ri != null) {
            for (final String s : ri) {
                if (s == null) {
                    continue;
                }

                if (canInstall(s)) {

                    _getRequestedInstalls().add(s);
                }
            }
        }
        logger.info("Requested Extension Installations: " + _getRequestedInstalls());
        if (rui != null) {
            for (final String s : rui) {
                if (s == null) {
                    continue;
                }
                if (canUninstall(s)) {

                    _getRequestedUninstalls().add(s);
                }
            }
        }
        logger.info("Requested Extension Uninstalls: " + _getRequestedUninstalls());
    }

    private synchronized boolean canInstall(final String s) {
        if (_getInstalled().contains(s)) {
            logger.info("Ignored Install Request. ID is already installed: " + s);
            return false;
        } else {
            return true;
        }
    }

    private synchronized boolean canUninstall(final String s) {
        // An id pending installation also counts, so an uninstall request can cancel it: with
        // installed {a}, requested installs {b} and requested uninstalls {b}, setRequestsDone
        // leaves installed as {a}.
        if (_getInstalled().contains(s) || _getRequestedInstalls().contains(s)) {
            return true;
        } else {
            logger.info("Ignored Uninstall Request. ID is not installed: " + s);
            return false;
        }
    }

    protected synchronized void requestFreshInstall(final String id) {
        if (id == null) {
            return;
        }

        // Removing the installed entry first is what lets the id be requested again; canInstall is
        // not consulted here.
        markUninstalled(id);
        if (_getRequestedInstalls().add(id)) {
            writeRequestedInstalls();
        }
    }

    /**
     * Public getters return unmodifiable views of the live sets; the underscore variants give
     * subclasses the mutable sets.
     */
    public Set<String> getRequestedInstalls() {
        return Collections.unmodifiableSet(requestedInstalls);
    }

    protected Set<String> _getRequestedInstalls() {
        return requestedInstalls;
    }

    public Set<String> getRequestedUninstalls() {
        return Collections.unmodifiableSet(requestedUninstalls);
    }

    protected Set<String> _getRequestedUninstalls() {
        return requestedUninstalls;
    }

    public Set<String> getInstalled() {
        return Collections.unmodifiableSet(installed);
    }

    protected Set<String> _getInstalled() {
        return installed;
    }

    public boolean isInstalled(final String id) {

        return id != null && _getInstalled().contains(id);
    }

    public synchronized void requestInstallation(final String s) {
        if (s != null && canInstall(s)) {
            if (_getRequestedInstalls().add(s)) {
                writeRequestedInstalls();
            }
        }
    }

    protected synchronized void writeRequestedInstalls() {
        settings.setRequestedInstalls(_getRequestedInstalls().toArray(new String[0]));
    }

    protected synchronized void writeRequestedUninstalls() {
        settings.setRequestedUninstalls(_getRequestedUninstalls().toArray(new String[0]));
    }

    protected synchronized void writeInstalled() {
        settings.setInstalled(_getInstalled().toArray(new String[0]));
    }

    /**
     * Installs are added before uninstalls are removed, so an id in both lists ends up not
     * installed; all three sets are written back even if unchanged.
     */
    public synchronized void setRequestsDone() {

        _getInstalled().addAll(_getRequestedInstalls());
        _getRequestedInstalls().clear();
        _getInstalled().removeAll(_getRequestedUninstalls());
        _getRequestedUninstalls().clear();
        writeInstalled();
        writeRequestedInstalls();
        writeRequestedUninstalls();
    }

    public synchronized void requestUninstallation(final String id) {
        if (id == null) {
            return;
        }

        if (canUninstall(id)) {

            if (_getRequestedUninstalls().add(id)) {
                writeRequestedUninstalls();
            }
        }

    }

    /**
     * Every new and removed entry gets the same check against the compiled options.
     * setRequestsDone runs only after all of them succeed, and any Exception is wrapped in
     * InstallException.
     */
    public void runInstallation(final ServerOptionsManager serverOptionsManager, final File backupFile) throws InstallException {
        final CompiledServerOptions cso = serverOptionsManager.compile();
        logger.info(cso.toString());
        logger.info("New Entries: \r\n" + serverOptionsManager.getNewEntries());
        logger.info("Removed Entries: \r\n" + serverOptionsManager.getRemovedEntries());
        BackupFileWriter backup = null;
        try {
            backup = new BackupFileWriter(backupFile, true);
            logger.info(cso.toString());
            for (final Map.Entry<String, String> e : serverOptionsManager.getNewEntries().entrySet()) {
                if (e.getValue() != null) {

                    installServerOptionUpdate(cso, backup, e.getKey());

                }

                else {

                    installServerOptionUpdate(cso, backup, e.getKey());

                }
            }
            for (final Map.Entry<String, String> e : serverOptionsManager.getRemovedEntries().entrySet()) {
                installServerOptionUpdate(cso, backup, e.getKey());
            }

            setRequestsDone();
        } catch (final Exception e) {
            throw new InstallException(e);
        } finally {
            try {

                // Any Throwable from close is swallowed so it never replaces an exception already
                // leaving the try block.
                backup.close();
            } catch (final Throwable e) {
            }
        }

    }

    /**
     * Only an explicit FALSE flag excludes: jvm32Bit FALSE rejects on a 32-bit JVM and jvm64Bit
     * FALSE on a 64-bit JVM, and the OS family and OS bitness flags work the same way; other
     * tristate values never reject.
     */
    public boolean validateServerOption(final ServerOptions so) {
        final boolean is64BitJvm = Application.is64BitJvm();
        if (so.getJvm32Bit() == ServerOptions.BooleanTristate.FALSE && !is64BitJvm) {
            return false;

        }
        if (so.getJvm64Bit() == ServerOptions.BooleanTristate.FALSE && is64BitJvm) {
            return false;
        }
        if (so.getLinux() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isLinux()) {
            return false;
        }
        if (so.getWindows() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isWindows()) {
            return false;
        }
        if (so.getMac() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isMac()) {
            return false;

        }
        if (so.getBsd() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isBSD()) {
            return false;

        }

        final boolean is64BitOS = CrossSystem.is64BitOperatingSystem();

        if (so.getOs32Bit() == ServerOptions.BooleanTristate.FALSE && !is64BitOS) {
            return false;

        }
        if (so.getOs64Bit() == ServerOptions.BooleanTristate.FALSE && is64BitOS) {
            return false;
        }
        final String arch = so.getArch();
        // A set arch must equal the name of CrossSystem's architecture family, ignoring case.
        if (arch != null && !arch.equalsIgnoreCase(CrossSystem.getARCHFamily().name())) {
            return false;
        }

        // With a parent list present, at least one parent must be requested or installed and not
        // pending uninstall, so an empty list rejects. Example: parents [x, y], with x installed
        // but requested for uninstall and y requested for install: x is skipped and y returns
        // true.
        if (so.getParentIDList() != null) {
            // check if one of the parents will be installed or is installed
            for (final String s : so.getParentIDList()) {
                if (_getRequestedUninstalls().contains(s)) {
                    continue;
                }

                if (_getRequestedInstalls().contains(s)) {
                    return true;
                }
                if (_getInstalled().contains(s)) {
                    return true;
                }

            }
            return false;
        }
        return true;
    }

    /**
     * Leaves the path alone when it has no compiled options, when no file exists there with
     * exactly this case, or when its options validate; otherwise it moves the file aside.
     */
    private void installServerOptionUpdate(final CompiledServerOptions cso, final BackupFileWriter backup, final String path) throws IOException {
        final ServerOptions so = cso.getServerOption(path);
        if (so == null) {
            return;
        }
        final File file = updateClient.getPathBuilder().fromRelPath(updateClient, path);
        if (!CrossSystem.caseSensitiveFileExists(file)) {
            return;
        }
        if (!validateServerOption(so)) {

            // Children are handled before the directory moves because afterwards their paths no
            // longer exist; entries ending in .updRemoved, which are earlier moved-aside files,
            // are skipped.
            if (file.isDirectory()) {
                for (final File f : file.listFiles()) {
                    if (f.getName().endsWith(".updRemoved")) {
                        continue;
                    }
                    installServerOptionUpdate(cso, backup, updateClient.getPathBuilder().toRelPath(updateClient, f));
                }
            }

            logger.info("Remove " + file);

            // find an unused name for the removed file
            int i = 0;
            // Tries path.0.updRemoved, then path.1.updRemoved and so on until a name is free; with
            // x.jar.0.updRemoved present, x.jar goes to x.jar.1.updRemoved.
            File removed = updateClient.convertRelPath(path + "." + i++ + ".updRemoved");

            while (removed.exists()) {
                removed = updateClient.convertRelPath(path + "." + i++ + ".updRemoved");
            }
            UpdateClient.move(file, removed);
            // The backup record pairs the removed location with the original path.
            backup.write(new DeleteFileOrFolderV2(updateClient.convertToRelPath(removed), path));
        }

    }
}
