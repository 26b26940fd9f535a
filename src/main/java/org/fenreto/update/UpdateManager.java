/*
 * Each run of runUpdate first installs any pending packages when asked, then queries the server.
 * It has the client build a package for any answer other than OK or EMPTY, and on a URL answer it
 * downloads and extracts that package and writes its Info JSON next to it. The package is then
 * either installed at once or moved to tmp/update for finish to install later. The client's super
 * revision records the installed state and is written only after an installation returns. Both
 * runs and finish start a poll that turns the client's ModuleProgress into window text and
 * progress.
 */
package org.fenreto.update;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenreto.logging.LogController;
import org.fenreto.update.gui.PollCallback;
import org.fenreto.update.gui.UpdateGuiWrapper;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateController;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogSource;

/**
 * Runs the update client for the launcher. An update run (one at a time, on its own thread)
 * checks, waits for the package, downloads and extracts it; then it either installs it at once or
 * leaves it in tmp/update as a pending package (&lt;name&gt;.awf and &lt;name&gt;.awf.info) that
 * finish installs at the next start. While a run works, the UIInterface shows its step and
 * progress.
 */
public class UpdateManager {
    private final LogSource               logger      = LogController.getInstance().getLogger(UpdateManager.class.getName());
    private final UpdateSettings          settings;
    private final FenreToSetup            clientSetup;
    private final JDUpdateClient          client;
    private final UIInterface             gui;
    /**
     * A copy-on-write list, so callers of getInstallLogs can iterate over it while the update
     * thread adds entries.
     */
    private final List<InstallLog>        installLogs = new CopyOnWriteArrayList<InstallLog>();
    /**
     * Volatile because it is set and read on different threads without a lock. It starts as
     * UpdateController's instance.
     */
    private volatile UpdateCallbackInterface handler  = UpdateController.getInstance();
    private boolean                       forceUpdateFlag;
    private boolean                       updateOnExitFlag;
    /**
     * Written inside the synchronized runUpdateCheck and read without a lock, so it is volatile.
     */
    private volatile long                 latestUpdateCheck;
    /**
     * Read and written under this object's lock in runUpdateCheck and waitForUpdate.
     * onCanceledByUser reads it without the lock.
     */
    private Thread                        updateThread;

    public UpdateManager(final UpdateSettings settings, final boolean updateOnExit) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        this.settings = settings;
        this.updateOnExitFlag = updateOnExit;
        clientSetup = new FenreToSetup(settings);
        // tmp/update must exist before a run, because update() moves pending packages into it.
        Application.getTempResource("update").mkdirs();
        client = new JDUpdateClient(clientSetup, new DefaultImplBuilder());
        // A headless runtime gets HeadlessUpdateGuiWrapper; otherwise the Swing window wrapper is
        // used.
        gui = Application.isHeadless() ? new HeadlessUpdateGuiWrapper(this) : new UpdateGuiWrapper(this);
    }

    public JDUpdateClient getClient() {
        return client;
    }

    public UpdateSettings getSettings() {
        return settings;
    }

    public FenreToSetup getClientSetup() {
        return clientSetup;
    }

    public LogSource getLogger() {
        return logger;
    }

    public UpdateCallbackInterface getHandler() {
        return handler;
    }

    public void setHandler(final UpdateCallbackInterface handler) {
        this.handler = handler;
    }

    public boolean isAlwaysOnTopExternal() {
        return false;
    }

    public void setRestartEnabled(final boolean b) {
        RestartController.getInstance().setRestartEnabled(b);
    }

    public boolean isForceUpdateFlag() {
        return forceUpdateFlag;
    }

    public void setForceUpdateFlag(final boolean forceUpdateFlag) {
        this.forceUpdateFlag = forceUpdateFlag;
    }

    public boolean isUpdateOnExitFlag() {
        return updateOnExitFlag;
    }

    public void setUpdateOnExitFlag(final boolean updateOnExitFlag) {
        this.updateOnExitFlag = updateOnExitFlag;
    }

    public long getLatestUpdateCheck() {
        return latestUpdateCheck;
    }

    public List<InstallLog> getInstallLogs() {
        return installLogs;
    }

    public void setLaunchState(final LaunchState state) {
        client.setLaunchState(state);
    }

    /**
     * Removes the copy of the updater that tested the new version (tmp/update/self).
     */
    public void onSelfUpdateSuccessful() throws IOException {
        logger.info("Self update successful");
        org.jalvirix.utils.Files.deleteRecursiv(Application.getTempResource("update/self"));
    }

    public void installExtension(final String[] ids) {
        client.getExtensionManager().requestFullExtensionUpdate(ids);
    }

    public void uninstallExtension(final String[] ids) {
        for (final String id : ids) {
            client.getExtensionManager().requestUninstallation(id);
        }
    }

    public void setGuiVisible(final boolean visible, final boolean toFront) {
        gui.setVisible(visible);
        if (visible && toFront) {
            gui.toFront();
        }
    }

    /**
     * Hides the window, which stores its position before the end of the run can end the program,
     * and stops the running update.
     */
    public void onCanceledByUser() {
        setGuiVisible(false, false);
        // Copying the field to a local keeps the null check, the isAlive test and the interrupt on
        // the same thread, even if a new run replaces the field.
        final Thread thread = updateThread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            // The thread is interrupted and the client is asked to cancel. When the run then
            // throws InterruptedException, runUpdate shows the canceled text.
            client.cancel();
        }
    }

    /**
     * Installs the pending packages in order.
     *
     * @param showGui
     *            the update window shows the installation
     */
    public void finish(final boolean showGui) {
        // When nothing is pending, no window is shown and no poll is started.
        if (client.getAWFFilesToInstall().isEmpty()) {
            return;
        }
        if (showGui) {
            setGuiVisible(true, true);
        }
        // A fresh ModuleProgress ensures the poll does not show a step left over from an earlier
        // run.
        client.setModuleProgress(new ModuleProgress());
        startPoll();
        try {
            installPending();
        } finally {
            gui.stopPoll();
            if (showGui) {
                setGuiVisible(false, false);
            }
        }
    }

    /**
     * A package is installed when it starts at or below the installed revision and leads beyond
     * it; others are stale. Each package file is deleted afterwards, whatever the outcome.
     */
    private void installPending() {
        // Packages are tried in the order the client returns them, and each one is handled
        // independently.
        for (final AWFUpdatePackage p : client.getAWFFilesToInstall()) {
            try {
                // The revision is read again for each package, because a successful install writes
                // a new one. Example: with revision 10 and packages 10→12 and 12→15, the first
                // installs and sets 12, then 12≤12 and 15>12 installs the second. An 8→10 package
                // at revision 10 is stale.
                final int rev = client.readSuperRevision();
                if (p.getsRev() <= rev && p.getdRev() > rev) {
                    logger.info("Install pending package " + p.getFile());
                    final HashMap<String, Object> answer = new HashMap<String, Object>();
                    // Wrapping the stored answer with status URL lets Pkg parse it as a fresh
                    // download answer, which the installation then uses.
                    answer.put("responseStatus", ResponseStatus.URL);
                    answer.put("packageResponse", p.getInfo().getPackageResponse());
                    final Pkg update = new Pkg(client);
                    update.parseServerResponse(JSonStorage.serializeToJson(answer).getBytes(StandardCharsets.UTF_8));
                    client.setUpdate(update);
                    client.runPackageInstallation(p.getFile(), true);
                    installLogs.add(client.getInstallLog());
                    // Reached only when the installation returned normally. Otherwise the
                    // exception is logged, the revision stays, and the loop moves to the next
                    // package.
                    client.writeSuperRevision(p.getdRev());
                } else {
                    logger.info("Stale pending package " + p.getFile());
                }
            } catch (final Exception e) {
                logger.log(e);
            } finally {
                // Deleting in finally means that a failed or stale package is never tried again.
                p.getFile().delete();
                new File(p.getFile().getAbsolutePath() + ".info").delete();
            }
        }
    }

    /**
     * Starts an update run unless one is running.
     *
     * @param installNow
     *            install the package now; else leave it as a pending package
     */
    public synchronized void runUpdateCheck(final boolean installNow) {
        // A call made while a run is alive is ignored, together with its installNow value.
        if (updateThread != null && updateThread.isAlive()) {
            return;
        }
        // Records when the run started, not when it finished.
        latestUpdateCheck = System.currentTimeMillis();
        updateThread = new Thread("UpdateManager") {
            @Override
            public void run() {
                runUpdate(installNow);
            }
        };
        updateThread.start();
    }

    public void waitForUpdate() throws InterruptedException {
        final Thread thread;
        // The thread is taken under the lock and joined outside it, so runUpdateCheck is not
        // blocked while a caller waits. With no run ever started, this returns at once.
        synchronized (this) {
            thread = updateThread;
        }
        if (thread != null) {
            thread.join();
        }
    }

    private void runUpdate(final boolean installNow) {
        gui.setCancelText(T.T.literally_cancel());
        client.setModuleProgress(new ModuleProgress());
        startPoll();
        String text;
        // Stays false on any exception, so failed and canceled runs end with a Close button
        // instead of onHead.
        boolean head = false;
        try {
            head = update(installNow);
            text = head ? T.T.update_uptodate() : T.T.update_pending();
        } catch (final InterruptedException e) {
            logger.log(e);
            text = T.T.update_canceled();
        } catch (final Throwable e) {
            logger.log(e);
            // Falls back to the exception's simple class name when it has no message.
            text = T.T.update_failed(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } finally {
            gui.stopPoll();
        }
        // The final text is set after stopPoll, so a last poll cannot overwrite it.
        gui.setText(text);
        if (head) {
            gui.onHead();
        } else {
            gui.setCancelText(T.T.literally_close());
        }
    }

    /**
     * @return true at the newest revision, false when a pending package waits for the next start
     */
    private boolean update(final boolean installNow) throws Exception {
        if (installNow) {
            // Installing pending packages first lets the check start from the revision they lead
            // to.
            installPending();
        }
        client.runUpdateCheck();
        // OK and EMPTY need no package. Any other status makes the client create one, and the
        // status is read again below.
        if (client.getUpdate().getResponseStatus() != ResponseStatus.OK && client.getUpdate().getResponseStatus() != ResponseStatus.EMPTY) {
            client.createPackage();
        }
        if (client.getUpdate().getResponseStatus() != ResponseStatus.URL) {
            // EMPTY: nothing changes up to its revision; with a pending package that keeps its own
            if (client.getUpdate().getResponseStatus() == ResponseStatus.EMPTY && client.getAWFFilesToInstall().isEmpty()) {
                client.writeSuperRevision(client.getDestRevision());
            }
            // Every status other than URL, including OK, counts as up to date.
            return true;
        }
        // The window is forced visible only for an immediate install.
        if (installNow && !gui.isVisible()) {
            gui.setVisible(true);
        }
        final PackageResponse response = client.getUpdate().getPackageResponse();
        // The installed revision is read before the download and stored as the package's source
        // revision.
        final int sourceRevision = client.readRevision();
        final ArrayList<String> install = new ArrayList<String>(client.getUpdate().getEipList());
        final ArrayList<String> uninstall = new ArrayList<String>(client.getUpdate().getEirList());
        // Download and extraction run in sequence, and the result is the extracted package file.
        File awf = client.runPackageExtraction(client.runPackageDownload());
        if (!installNow) {
            // A pending package is moved into tmp/update under the same name and replaces an older
            // file with that name. The .info file is then written beside the moved file.
            awf = Files.move(awf.toPath(), Application.getTempResource("update/" + awf.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING).toFile();
        }
        final File infoFile = new File(awf.getAbsolutePath() + ".info");
        // Written in both cases. For a pending package, this file is what a later finish reads
        // back, including the server answer.
        Files.writeString(infoFile.toPath(), JSonStorage.toString(new Info(awf.getName(), sourceRevision, response.getDestRevision(), install, uninstall, response)));
        if (!installNow) {
            return false;
        }
        try {
            client.runPackageInstallation(awf, true);
        } finally {
            // The .info file is removed even when the installation throws. The package file itself
            // is not deleted here.
            infoFile.delete();
        }
        installLogs.add(client.getInstallLog());
        // The super revision advances only after the installation returned normally.
        client.writeSuperRevision(response.getDestRevision());
        // Hidden only after success; when the installation throws, the window stays open for the
        // failure text.
        gui.setVisible(false);
        return true;
    }

    /**
     * Shows the client's progress and the text of its step, each when it changes.
     */
    private void startPoll() {
        gui.startPoll(new PollCallback() {
            private String text;
            // Neither NaN nor the null text equals any new value, so the first poll always sends
            // both.
            private double progress = Double.NaN;

            @Override
            public void run() {
                final ModuleProgress mp = client.getModuleProgress();
                final String t = getStepText(mp.getStepID());
                if (!t.equals(text)) {
                    gui.setText(text = t);
                }
                // An unknown amount becomes -1, which the panel shows as a running bar. Otherwise
                // the value is rounded to a whole percent, for example 42.6 becomes 43, so small
                // changes cause no update.
                final double p = mp.isIndeterminated() ? -1 : Math.round(client.getModuleProgressValue());
                if (p != progress) {
                    gui.setProgress(progress = p);
                }
            }
        });
    }

    private static String getStepText(final UpdateClient.Module step) {
        // No step is reported until the client starts a module, and that state shows the checking
        // text.
        if (step == null) {
            return T.T.update_checking();
        }
        switch (step) {
        case CREATE_PACKAGE:
        case CREATE_PACKAGE_BUILDING:
        case CREATE_PACKAGE_WAITING:
            return T.T.update_waiting();
        case DOWNLOAD:
        case SPEEDTEST:
            return T.T.update_downloading();
        case EXTRACTION:
            return T.T.update_extracting();
        // Every other module, including any added later to the enum, shows the installing text.
        default:
            return T.T.update_installing();
        }
    }
}
