/*
 * Runs the second start stage: a static initializer sets JVM-wide and library-wide options and
 * installs a one-shot IO error reporter, then runMain starts a delayed recovery thread, reconciles
 * the launching jar name and hands off to init. init parses switches, does the single-instance
 * handshake, checks the jar name, builds the shared UPDATE_MANAGER, and then branches into
 * self-test, install or remove, or a blocking update run. After that, launchFenreTo extends the
 * classpath and calls Main.main. LOGGER stays null until init assigns it, so the jar-replace
 * helper that can run earlier checks for null. The catch-all paths end with the recovery manager's
 * run, a shutdown request and exit code 1.
 */
package org.fenreto.update.launcher;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.sql.Date;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.app.launcher.parameterparser.CommandSwitch;
import org.jalvirix.app.launcher.parameterparser.ParameterParser;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.IOErrorHandler;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.singleapp.AnotherInstanceRunningException;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;
import org.fenreto.logging.LogController;
import org.fenreto.startup.Main;
import org.fenreto.update.DialogHook;
import org.fenreto.update.LaunchState;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.gui.LAFManager;
import org.fenreto.update.gui.UpdateGui;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.launcher.singleinstance.SingleInstanceController;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.ForcedShutdown;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyExitRequest;
import org.fenreto.updatev2.UpdateController;
import org.fenreto.updatev2.UpdateSettings;

/**
 * Second launch stage. The static block sets process-wide state on class load. runMain and init
 * then handle the single-instance check, the update manager, the self-test and the update run, and
 * finally call Main.main inside launchFenreTo.
 */
public class SecondLevelLauncher {
    /**
     * Matches "tmp/" or "tmp\" followed by "selftest_" and captures the trailing digits, so
     * "tmp/selftest_0" matches with group "0".
     */
    private static final String SELFTEST_POLL_RELPATH_REGEX = "tmp[/\\\\]selftest_(\\d+)";

    /**
     * Switch name checked in init; update-on-exit is enabled only when this switch is present and
     * no selftest switch is.
     */
    private static final String    UPDATE_ON_EXIT = "updateonexit";
    /**
     * Null until init assigns it; code that can run before that point must not call it unguarded.
     */
    private static LogSource       LOGGER;

    /**
     * Created once in init and then read by the Timeouter thread, the failure path and the handler
     * wiring after launch.
     */
    public static UpdateManager    UPDATE_MANAGER;

    static {
        // Set during class loading so it is in place before this launcher opens any network
        // connection; the JDK reads this property when its networking starts up.
        System.setProperty("java.net.preferIPv4Stack", "true");
        Application.setApplication(".jd_home");
        Application.getRoot(SecondLevelLauncher.class);
        // Makes Arrays.sort on objects use the legacy merge sort instead of TimSort, so
        // comparators that break the contract do not raise IllegalArgumentException.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        ByPassEntropyBlock.init();
        /*
         * do not cache failed dns lookups
         */
        try {
            // A value of 0 means failed lookups are retried on every request; setProperty can
            // throw SecurityException under a security manager, which is ignored here.
            Security.setProperty("networkaddress.cache.negative.ttl", "0");
        } catch (final Throwable e) {
        }
        AWUTheme.I().setNameSpace("org/fenreto/");
        // Logs every read and write error to the GlobalIOErrors logger, but only the first one
        // opens a dialog; copy errors are ignored entirely.
        IO.setErrorHandler(new IOErrorHandler() {
            // Once set it is never reset, so a later read or write error is only logged.
            private boolean reported = false;

            public void onWriteException(final Throwable e, final File file, byte[] data) {
                LogController.getInstance().getLogger("GlobalIOErrors").log(e);
                if (!reported) {
                    reported = true;
                    showExceptionDialog(e, data, file);
                }
            }

            /**
             * @param e
             * @param data
             * @param file
             */
            private void showExceptionDialog(final Throwable e, final byte[] data, final File file) {
                // Runs on a fresh thread so the IO call that failed returns without waiting for
                // the dialog, the pause and the log action.
                new Thread() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        // A null data array marks a read error, because onReadStreamException
                        // passes null for both data and file.
                        if (data != null) {
                            /* write error */
                            DialogHook.showExceptionDialog(2064, "Write error occured", "An error occured while writing " + data.length + " bytes to " + file, e);
                        } else {
                            /* read error */
                            DialogHook.showExceptionDialog(2064, "Read error occured", "An error occured while reading data", e);
                        }
                        try {
                            // The log action starts two seconds after the dialog call, not at the
                            // same moment.
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // Any failure here, including the class not being found, is only printed
                        // and does not reach the caller.
                        try {
                            /* we don't wanna build dependencys here, so we use reflection */
                            Object logAction = Class.forName("jd.gui.swing.jdgui.menu.actions.sendlogs.LogAction").newInstance();
                            ((ActionListener) logAction).actionPerformed(null);
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                    }
                }.start();
            }

            public void onReadStreamException(final Throwable e, final InputStream fis) {
                LogController.getInstance().getLogger("GlobalIOErrors").log(e);
                if (!reported) {
                    reported = true;
                    showExceptionDialog(e, null, null);
                }
            }

            // Copy failures are neither logged nor reported.
            @Override
            public void onCopyException(final Throwable e, final File in, final File out) {
            }
        });
        // Gives the shutdown controller its own named logger before anything can request a
        // shutdown.
        org.jalvirix.shutdown.ShutdownController.getInstance().setLogger(LogController.getInstance().getLogger(org.jalvirix.shutdown.ShutdownController.class.getName()));
        // setup Stream Pauser
        if (System.getProperty("syserr") != null) {
            final File file = new File(System.getProperty("syserr"));
            Application.addStreamCopy(file, Application.ERR_OUT);
        }
        if (System.getProperty("sysout") != null) {
            final File file = new File(System.getProperty("sysout"));
            Application.addStreamCopy(file, Application.STD_OUT);
        }

    }

    /**
     * Loads the language stored in cfg/language.json, falling back to the current desired
     * language, and then lets each "-translatortest" argument override it with the argument that
     * follows. If the switch appears more than once, the last one wins. A trailing switch with no
     * value throws ArrayIndexOutOfBoundsException, which the catch prints.
     */
    public static void checkLanguageSwitch(final String[] args) {
        /*
         * check forced languagefile in home dir
         */
        try {
            final String lng = JSonStorage.restoreFromFile("cfg/language.json", TranslationFactory.getDesiredLanguage());
            TranslationFactory.setDesiredLanguage(lng);
            /* check for -translatortest */
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-translatortest")) {
                    TranslationFactory.setDesiredLanguage(args[i + 1]);
                }
            }

        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of this stage. It wires the recovery manager, starts its delayed thread, fixes
     * up jar names, then runs init. Any Throwable that escapes is logged, shown, answered with a
     * synchronous recovery run, and ends the process with exit code 1.
     */
    public static void runMain(final String[] args) {

        try {

            System.setProperty("k", "0dd0ecf7f742873d745106adea00b64a");
            try {
                LastChanceManager.getInstance().setLogger(LogController.getInstance().getLogger("LastChanceManager"));
            } catch (final Throwable e) {
                e.printStackTrace();
            }
            // This thread runs the recovery manager whether or not startup succeeds: 15 s after
            // start in self-test mode and 60 s otherwise (1000 * 60 ms).
            new Thread("Last Chance") {
                @Override
                public void run() {
                    try {
                        // Checks the raw args with List.contains, so only the exact,
                        // case-sensitive "-selftest" spelling counts here, unlike the parsed
                        // switches in init.
                        final boolean selfTest = Arrays.asList(args).contains("-selftest");
                        LastChanceManager.getInstance().setSelfTest(selfTest);
                        if (selfTest) {
                            Thread.sleep(1000 * 15);
                        } else {
                            Thread.sleep(1000 * 60);
                        }
                        LastChanceManager.getInstance().run();
                    } catch (final Throwable e) {
                        org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                    }
                }
            }.start();
            System.setProperty("classloader_00000000", "org.fenreto.update.launcher.ClassLoaderExtensionImpl");

            // The jar-name handling below applies only to jar runs; class-folder runs go straight
            // to init.
            if (Application.isJared(SecondLevelLauncher.class)) {

                final String jarname = Application.getJarName(SecondLevelLauncher.class);

                // Started as FenreTo.jar: the updater jars are overwritten with copies of it
                // in the background. Started as any other jar: a new JVM is run with
                // FenreTo.jar -forceupdate and this process exits with 0.
                if ("FenreTo.jar".equalsIgnoreCase(jarname)) {

                    // replace existing updater jars with a copy of FenreTo.jar
                    new Thread() {
                        @Override
                        public void run() {
                            // Each named updater jar that exists is overwritten with a copy of the
                            // main jar. The two extra names are handled only off Windows, where
                            // they differ from jdupdate.jar only by case and the usual
                            // case-insensitive file system would see them as the same file.
                            replace("Updater.jar");
                            replace("jdupdate.jar");
                            if (!CrossSystem.isWindows()) {
                                replace("JDUpdate.jar");
                                replace("jdUpdate.jar");
                            }
                        }

                        /**
                         * @param file
                         */
                        protected void replace(final String file) {
                            // A missing file is not created, and a file that cannot be deleted,
                            // for example because it is locked, is left unchanged, since the copy
                            // runs only after a successful delete.
                            try {
                                final File res = Application.getResource(file);
                                if (res.exists()) {
                                    if (res.delete()) {
                                        IO.copyFile(Application.getResource("FenreTo.jar"), res);
                                    }

                                }
                            } catch (final Throwable e) {
                                if (LOGGER != null) {
                                    LOGGER.log(e);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                } else {
                    // The relative jar path resolves against this process's working directory,
                    // because the builder's default working directory is inherited. The exit
                    // follows at once without waiting for the child, so init is never reached in
                    // this process.
                    ProcessBuilderFactory.create(CrossSystem.getJavaBinary(), "-jar", "FenreTo.jar", "-forceupdate").start();
                    System.exit(0);

                }

            }
            init(args);

        } catch (final Throwable e) {

            // Each reporting step has its own guard, so a failing logger or dialog does not skip
            // the recovery run, the shutdown request or the exit.
            e.printStackTrace();
            try {
                org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
            } catch (final Throwable e2) {
            }
            try {

                DialogHook.showExceptionDialog(2320, "Exception occured", "An unexpected error occured.\r\nFenreTo will try to fix this. If this happens again, please contact our support.", e);
            } catch (final Throwable e2) {

            }

            LastChanceManager.getInstance().run();
            org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown();
            System.exit(1);

        }

    }

    /**
     * Does the main startup sequence after runMain. Its parts depend on each other: the parsed
     * switches decide single-instance handling, the jar check, the update run and self-test.
     * UPDATE_MANAGER must exist before the self-test, the install steps and launchFenreTo, and the
     * launch state and handlers are set around launchFenreTo.
     */
    public static void init(String[] args) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InterruptedException {
        // Declared outside the try so the failure handler at the end can interrupt it.
        Thread timeout = null;

        // The look-and-feel manager is installed before any dialog this method may show.
        Dialog.getInstance().setLafManager(LAFManager.getInstance());

        /* check if we have non english language requests */
        checkLanguageSwitch(args);
        try {
            // On Windows, Direct3D is turned off and nopixfmt is set when sun.java2d.d3d is unset
            // or "false"; an explicit -Dsun.java2d.d3d=true is left alone.
            if (CrossSystem.isWindows()) {

                final String d3d = System.getProperty("sun.java2d.d3d");

                if (d3d == null || StringUtils.equalsIgnoreCase(d3d, "false")) {

                    System.setProperty("sun.java2d.d3d", "false");
                    System.setProperty("sun.awt.nopixfmt", "true");

                }

            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        // From here on LOGGER is non-null, which checkHSErrFiles and the Timeouter thread rely on.
        LOGGER = LogController.getInstance().getLogger(SecondLevelLauncher.class.getName());
        Application.printSystemProperties(LOGGER);
        LOGGER.info("Args: " + Arrays.toString(args));

        // Stays -1 if the MX bean call fails; MemoryUsage.getMax also returns -1 when no maximum
        // is defined. In both cases the log shows "-1bytes (0Megabytes)", because -1 / 1048576 is
        // 0 in integer division.
        long maxHeap = -1;
        try {
            final RuntimeMXBean runtimeMxBean = java.lang.management.ManagementFactory.getRuntimeMXBean();
            final List<String> arguments = runtimeMxBean.getInputArguments();
            if (arguments != null) {
                LOGGER.finer("VMArgs: " + arguments.toString());
            }
            MemoryUsage memory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            maxHeap = memory.getMax();
        } catch (final Throwable e) {
            LOGGER.log(e);
        }
        // For example, 1073741824 bytes is logged as 1024 Megabytes.
        LOGGER.info("MaxMemory=" + maxHeap + "bytes (" + (maxHeap / (1024 * 1024)) + "Megabytes)");
        long t = System.currentTimeMillis();
        final ParameterParser pp = RestartController.getInstance().getParameterParser(args);

        LOGGER.info("Restart Controller init done in " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        LOGGER.info("Parse Arguments");
        pp.parse(null);
        final File appRoot = new File(Application.getHome());
        // A home folder ending in tmp/update/self/JDU counts as a self-test even without the
        // switch; its result goes to tmp/selftest_0 in the home.
        if (!pp.hasCommandSwitch("selftest") && appRoot.getPath().matches(".+[/\\\\]tmp[/\\\\]update[/\\\\]self[/\\\\]JDU$")) {
            // The injected switch has the same two-parameter layout the self-test reads later:
            // index 0 is the relative result path and index 1 is the root folder.
            pp.getMap().put("selftest", new CommandSwitch("selftest", new String[] { "tmp/selftest_0", appRoot.getPath() }));
        }
        LOGGER.info("Parameter Parse done in " + (System.currentTimeMillis() - t));

        // check for running jd instance. If there is one, send parameters and exit
        t = System.currentTimeMillis();
        LOGGER.info("Single Instance Controller");
        SingleInstanceController singleInstance = null;
        // With -n or a self-test, singleInstance stays null and launchFenreTo then attaches no
        // message listener.
        if (!pp.hasCommandSwitch("n") && !pp.hasCommandSwitch("selftest")) {

            singleInstance = new SingleInstanceController();

            try {

                singleInstance.start();

            } catch (AnotherInstanceRunningException e) {

                LOGGER.info("existing jD instance found!");

                // With no arguments, "--focus" is sent so the running instance still gets a
                // request.
                if (args.length == 0) {
                    args = new String[] { "--focus" };
                }

                LOGGER.info("Send parameters to existing jD instance and exit: " + Arrays.toString(args));
                // The process exits with 1 only when the hand-off succeeds; if sending fails,
                // startup goes on in this process.
                if (singleInstance.sendToRunningInstance(args)) {
                    System.exit(1);
                }

            } catch (Exception e) {
                LOGGER.log(e);
                LOGGER.info("Instance Handling not possible!");
            }

        }
        LOGGER.info("Single Instance init done in " + (System.currentTimeMillis() - t));

        t = System.currentTimeMillis();
        // Crash-log display and the jar-name check are both skipped in self-test mode.
        if (!pp.hasCommandSwitch("selftest")) {
            /* look for new JVM crash logfiles and show them */
            checkHSErrFiles();

            /* check if we still work with the correct jar name */
            String name = "FenreTo.jar";
            // When not run from a jar, name stays FenreTo.jar, so the check below passes.
            if (Application.isJared(null)) {
                name = Application.getJarName(SecondLevelLauncher.class);
            }
            // A wrong jar name stops startup with exit code 1, after a console prompt when
            // headless or a dialog otherwise, whatever the user answers.
            if (!"FenreTo.jar".equals(name)) {
                if (Application.isHeadless()) {
                    final ConsoleDialog cd = new ConsoleDialog("Error");
                    cd.start();
                    cd.printLines("Please make sure that FenreTo.jar is written correctly. Bad Name: " + name);
                    try {
                        // Cancel and close only print their traces; the finally block ends the
                        // console before the exit.
                        cd.waitYesOrNo(UIOManager.BUTTONS_HIDE_CANCEL, "ok", "cancel");
                    } catch (org.jalvirix.utils.swing.dialog.DialogCanceledException e) {
                        e.printStackTrace();
                    } catch (DialogClosedException e) {
                        e.printStackTrace();
                    } finally {
                        cd.end();
                    }
                    System.exit(1);
                } else {
                    try {
                        Dialog.getInstance().showConfirmDialog(UIOManager.BUTTONS_HIDE_CANCEL, _AWU.T.DIALOG_ERROR_TITLE(), "Please make sure that FenreTo.jar is written correctly. Bad Name: " + name, AWUTheme.I().getIcon("dialog/error", 32), null, null);
                    } catch (final DialogClosedException e) {
                        org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                    } catch (final org.jalvirix.utils.swing.dialog.DialogCanceledException e) {
                        org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                    }
                    System.exit(1);
                }

            }

        }

        LOGGER.info("Init UpdateManager");
        t = System.currentTimeMillis();
        final UpdateSettings setup = JsonConfig.create(UpdateSettings.class);

        // Update-on-exit mode is on only when updateonexit is given and selftest is not.
        UPDATE_MANAGER = new UpdateManager(setup, !pp.hasCommandSwitch("selftest") && pp.hasCommandSwitch(UPDATE_ON_EXIT));
        LOGGER.info("Update Manager init done in " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // A norestart switch turns off restarts for this update manager.
        UPDATE_MANAGER.setRestartEnabled(!pp.hasCommandSwitch("norestart"));
        boolean runUpdate = false;
        // forceupdate sets both the local run flag and the manager's flag; the manager's flag
        // later stops the update GUI from being shown.
        if (pp.hasCommandSwitch("forceupdate")) {
            runUpdate = true;
            UPDATE_MANAGER.setForceUpdateFlag(true);
        }

        // Headless jar runs always do a full update run before launch.
        if (Application.isHeadless() && Application.isJared(null)) {
            runUpdate = true;
        }
        // In self-test mode the recovery manager runs at once, in addition to the delayed runMain
        // thread, and the five-minute killer is armed.
        if (pp.hasCommandSwitch("selftest")) {
            new Thread("LastChanceSelfTest") {
                @Override
                public void run() {
                    LastChanceManager.getInstance().run();
                }
            }.start();
            startSelfTestKiller();

        }
        if (pp.hasCommandSwitch("selfupdateerror")) {
            // Shows the switch's first parameter as the message, or an empty string when it has
            // none.
            DialogHook.showErrorDialog(0, "Selfupdate Error", pp.getCommandSwitch("selfupdateerror").getParameters().length > 0 ? pp.getCommandSwitch("selfupdateerror").getParameters()[0] : "");

        }
        if (pp.hasCommandSwitch("afterupdate")) {
            try {
                // Exceptions from the post-update hook are swallowed, so startup continues.
                UPDATE_MANAGER.onSelfUpdateSuccessful();
            } catch (final Exception e) {

            }
        }
        // Captured before finish so the Timeouter can tell whether any update check happened after
        // startup began.
        final long startTime = System.currentTimeMillis();
        if (!pp.hasCommandSwitch("selftest") && !runUpdate) {
            // finish runs only on a normal start, meaning no self-test and no update run. Its
            // argument is true when update or afterupdate was passed or update-on-exit mode is on.
            UPDATE_MANAGER.finish(pp.hasCommandSwitch("update") || pp.hasCommandSwitch("afterupdate") || UPDATE_MANAGER.isUpdateOnExitFlag());
            LOGGER.info("Finished Installation");
        }
        // Update-on-exit mode requests a forced shutdown here. The flag is then cleared, so the
        // check after waitForUpdate reads true only if the update run sets it again.
        if (UPDATE_MANAGER.isUpdateOnExitFlag()) {
            org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown(new ForcedShutdown());
        }
        UPDATE_MANAGER.setUpdateOnExitFlag(false);

        if (pp.hasCommandSwitch("selftest")) {
            LOGGER.info("Run Selftest");

            // Parameter 0 is the relative result path and parameter 1 the root folder; the
            // injected default gives "tmp/selftest_0" and the home path.
            final String relPath = pp.getCommandSwitch("selftest").getParameters()[0];
            final File root = new File(pp.getCommandSwitch("selftest").getParameters()[1]);
            new SelfTest(UPDATE_MANAGER, root, relPath).run();
            org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());

            // The self-test path always ends with exit code 1 after the test and the shutdown
            // request.
            System.exit(1);
        }
        // Install and remove both force an update run and pass the switch parameters on unchanged.
        if (pp.hasCommandSwitch("install")) {
            runUpdate = true;
            UPDATE_MANAGER.installExtension(pp.getCommandSwitch("install").getParameters());
        }
        if (pp.hasCommandSwitch("remove")) {
            runUpdate = true;
            UPDATE_MANAGER.uninstallExtension(pp.getCommandSwitch("remove").getParameters());
        }
        if (runUpdate) {

            // A forced update runs without showing the update GUI.
            if (!UPDATE_MANAGER.isForceUpdateFlag()) {
                UPDATE_MANAGER.setGuiVisible(true, true);
            }
            // Starts a check with argument true and then blocks in waitForUpdate until the update
            // finishes.
            UPDATE_MANAGER.runUpdateCheck(true);

            UPDATE_MANAGER.waitForUpdate();
            if (pp.hasCommandSwitch("exitafterupdate") || UPDATE_MANAGER.isUpdateOnExitFlag()) {

                org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown(new ForcedShutdown());
            }
        }

        // In GUI mode, if any install log reports a changed file under libs/laf/, with or without
        // the "JD: " prefix, a forced direct restart is requested.
        if (!Application.isHeadless()) {
            for (final InstallLog l : UPDATE_MANAGER.getInstallLogs()) {
                if (l != null) {
                    for (final String s : l.getModifiedRestartRequiredFiles()) {

                        if (s.startsWith("JD: libs/laf/") || s.startsWith("libs/laf/")) {
                            RestartController.getInstance().directRestart(new ForcedRestartRequest());
                        }
                    }
                }

            }
        }

        try {
            // After 90000 ms, and only if auto checks are enabled, runs a background update check
            // unless one was done after startTime. For example, with startTime 1000, a latest
            // check at 500 triggers a new one, while a check at 1500 skips it.
            timeout = new Thread("Timeouter") {
                @Override
                public void run() {
                    try {
                        if (setup.isAutoUpdateCheckEnabled()) {
                            // wait 1.5 minutes
                            final long timeToWait = 90 * 1000l;
                            Thread.sleep(timeToWait);
                            // run the update check unless one has been done since startup
                            if (UPDATE_MANAGER.getLatestUpdateCheck() < startTime) {
                                LOGGER.info("RUN Startupcheck");
                                UPDATE_MANAGER.runUpdateCheck(false);
                            }
                        }

                    } catch (InterruptedException e) {
                        org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                    }
                }

            };
            // The delayed check is started only for jar runs; otherwise the thread object is never
            // started.
            if (Application.isJared(null)) {
                timeout.start();
            }
            // The state reads LAUNCHING_JD while Main.main runs and JD_RUNNING once it returns.
            // The two handlers are wired to each other only after a successful launch.
            UPDATE_MANAGER.setLaunchState(LaunchState.LAUNCHING_JD);
            // A debug_launchfail switch throws on purpose to run the failure path below.
            if (pp.hasCommandSwitch("debug_launchfail")) {
                throw new Exception("Debug");
            }
            launchFenreTo(setup, args, singleInstance);
            UPDATE_MANAGER.setLaunchState(LaunchState.JD_RUNNING);
            UPDATE_MANAGER.setHandler(UpdateController.getInstance());
            UpdateController.getInstance().setHandler(UPDATE_MANAGER, UPDATE_MANAGER.getSettings(), UPDATE_MANAGER.getClientSetup().getApplicationIdentifier(), UPDATE_MANAGER.getClientSetup().getUpdaterIdentifier());
        } catch (final Throwable e) {
            e.printStackTrace();
            try {
                if (timeout != null) {
                    timeout.interrupt();
                }
            } catch (final Throwable ie) {
                ie.printStackTrace();
            }

            try {

                org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                UPDATE_MANAGER.setGuiVisible(true, true);
                UPDATE_MANAGER.runUpdateCheck(true);

                UPDATE_MANAGER.waitForUpdate();
            } catch (final Throwable e2) {
                e2.printStackTrace();
            }

            try {
                final ExceptionDialog dialog = new ExceptionDialog(2320, "Exception occured", "An unexpected error occured during FenreTo Startup.\r\nPlease contact our Support for more information.", e, null, null);
                Dialog.getInstance().showDialog(dialog);

            } catch (final Throwable e2) {

            }

            LastChanceManager.getInstance().run();
            org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown();
            System.exit(1);

        }

    }

    /**
     * Looks in the parent of the temp folder for JVM crash logs named hs_err_pid*.log, moves each
     * to logs/<name>.<millis>, and shows the ones it read in one dialog. A file older than 30 days
     * is moved unread only when more than three crash logs exist; for example, with two logs both
     * 40 days old, both are read and shown.
     */
    private static void checkHSErrFiles() {
        final File root = Application.getTemp().getParentFile();

        // listFiles returns null when the folder is missing or cannot be read, which the null
        // check below covers.
        File[] errFiles = root.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().startsWith("hs_err_pid") && pathname.getName().endsWith(".log");
            }
        });

        if (errFiles != null && errFiles.length > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final File f : errFiles) {
                try {
                    final long age = System.currentTimeMillis() - f.lastModified();
                    // 30L * 24 * 3600 * 1000 is 2592000000 ms; the long literal matters, because
                    // in int this product would overflow past 2147483647.
                    if (age > 30L * 24 * 3600 * 1000 && errFiles.length > 3) {
                        // older than 30 days. move file

                        f.renameTo(Application.getResource("logs/" + f.getName() + "." + System.currentTimeMillis()));
                    } else {
                        final String content;
                        LOGGER.severe(content = IO.readFileToString(f));
                        sb.append(content);
                        f.renameTo(Application.getResource("logs/" + f.getName() + "." + System.currentTimeMillis()));
                    }
                } catch (final IOException e) {

                    org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                }

            }
            if (sb.length() > 0) {
                try {
                    // Shows all read crash logs in the expanded details area. The parent window is
                    // the first visible UpdateGui, or null when none is visible.
                    final ExceptionDialog dialog = new ExceptionDialog(2064, "FenreTo crashed", "It seems that FenreTo crashed and did not terminate correctly.\r\nPlease contact our Support and forward the following details", new Exception(""), null, null) {
                        @Override
                        protected Window getDesiredRootFrame() {
                            for (Window w : Window.getWindows()) {
                                if (w instanceof UpdateGui && w.isVisible()) {
                                    return w;
                                }
                            }
                            return null;
                        }

                    };
                    dialog.setExpanded(true);
                    dialog.setMore(sb.toString());

                    Dialog.getInstance().showDialog(dialog);
                } catch (final DialogClosedException e) {
                    org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                } catch (final org.jalvirix.utils.swing.dialog.DialogCanceledException e) {
                    org.jalvirix.utils.logging2.extmanager.LoggerFactory.getDefaultLogger().log(e);
                }
            }

        }
    }

    /**
     * Exits with code 1 after 300000 ms if the self-test has not ended the process. It is a daemon
     * thread, so it does not keep the JVM alive by itself.
     */
    private static void startSelfTestKiller() {
        final Thread observer;
        observer = new Thread("SelfTestKiller") {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 60 * 1000);
                    System.out.println("Leave after 5 minutes. Test Failed");
                    org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown(true);
                    System.exit(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        observer.setDaemon(true);
        observer.start();
    }

    /**
     * Sets the uid property, writes a pid file, extends the classpath, runs Main.main and then
     * attaches the single-instance listener. An IncompatibleClassChangeError, or another failure
     * with a missing or stale core jar, deletes update/versioninfo. Every failure is rethrown
     * wrapped in JDLauncherFailedException.
     */
    private static void launchFenreTo(UpdateSettings setup, final String[] args, SingleInstanceController singleInstance) throws JDLauncherFailedException {
        try {
            /* set uid property */
            try {
                // Failures anywhere in the uid step are swallowed by the empty catch below, so the
                // launch goes on.
                String uid = null;
                final File uidFile = Application.getResource("cfg/uid");
                if (uidFile.exists()) {
                    uid = IO.readFileToTrimmedString(uidFile);
                }
                if (uid == null || StringUtils.isEmpty(uid)) {
                    uid = ("fb_" + System.currentTimeMillis() + "_" + (Math.random() * System.currentTimeMillis()));
                    /* uid is disabled for now */
                    uid = null;
                    IO.writeStringToFile(uidFile, uid);
                }
                final byte[] utfKey = new byte[] { 'U', 'T', 'F', '-', '8' };
                final byte[] utfValue = new byte[] { 'u', 'i', 'd' };
                System.setProperty(new String(utfValue, new String(utfKey, "UTF-8")), uid);
            } catch (final Throwable e) {
            }
            try {
                // write a pid file
                if (!CrossSystem.isMac() && Application.isJared(SecondLevelLauncher.class)) {
                    final long pid = CrossSystem.getPID();
                    // Skips writing when the returned PID is 0 or negative.
                    if (pid >= 1) {
                        final String jarName = Application.getJarName(SecondLevelLauncher.class).replaceFirst("(?i)\\.jar$", ".pid");
                        final File pidFile = Application.getResource(jarName);
                        // An existing pid file is deleted first; if it is a directory or cannot be
                        // deleted, no pid file is written. deleteOnExit removes the new one when
                        // the JVM exits normally.
                        if (!pidFile.exists() || (pidFile.isFile() && pidFile.delete())) {
                            pidFile.deleteOnExit();
                            IO.writeStringToFile(pidFile, Long.toString(pid) + "\n");
                        }
                    }
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
            final ClassLoader cl = SecondLevelLauncher.class.getClassLoader();
            // The classpath resource lists one relative path per line; each entry that exists is
            // added to this class's loader before Main.main runs, and missing entries are skipped.
            final URL classpathUrl = Application.getRessourceURL("classpath");
            if (classpathUrl != null) {
                for (final String s : org.jalvirix.utils.Regex.getLines(IO.readURLToString(classpathUrl))) {
                    if (Application.getResource(s).exists()) {
                        Application.addUrlToClassPath(Application.getResource(s).toURI().toURL(), cl);
                    }
                }
            }

            Main.main(args);
            if (singleInstance != null) {
                // The listener is attached only after Main.main returns, reading
                // Main.PARAMETER_HANDLER at that point.
                singleInstance.setInstanceMessageListener(Main.PARAMETER_HANDLER);
            }
        } catch (final IncompatibleClassChangeError classChangeError) {
            LOGGER.log(classChangeError);
            try {
                LOGGER.info("Delete versioninfo");
                Files.deleteRecursiv(Application.getResource("update/versioninfo/"));
            } catch (IOException ed) {
            }
            throw new JDLauncherFailedException(classChangeError);
        } catch (final Throwable exception) {
            exception.printStackTrace();
            try {
                // Stops at the first jar that is missing or stale and deletes update/versioninfo.
                // If every jar passes, versioninfo is kept and only the original failure is logged
                // and rethrown.
                checkJar("Core.jar");
                if (CrossSystem.isWindows()) {
                    checkJar("extensions/AntiShutdown.jar");
                }
                checkJar("extensions/Extraction.jar");
                checkJar("extensions/JDChat.jar");
                checkJar("extensions/JDShutdown.jar");
                checkJar("FenreTo.jar");
                checkJar("libs/asc.jar");
                checkJar("libs/bcprov-jdk15on-147.jar");
                checkJar("libs/cons.jar");
                checkJar("libs/Dynamics.jar");
                checkJar("libs/Filters.jar");
                checkJar("libs/image4j.jar");
                checkJar("libs/jackson-core.jar");
                checkJar("libs/jackson-mapper.jar");
                checkJar("libs/JAntiCaptcha.jar");
                checkJar("libs/JDGUI.jar");
                checkJar("libs/JDHttp.jar");
                checkJar("libs/JDUtils.jar");
                checkJar("libs/jna.jar");
                checkJar("libs/js.jar");
                checkJar("libs/laf/synthetica.jar");
                checkJar("libs/laf/syntheticaSimple2D.jar");
                checkJar("libs/sevenzipjbinding.jar");
                if (CrossSystem.isWindows()) {
                    checkJar("libs/sevenzipjbindingWin.jar");
                }
            } catch (final Exception e) {

                LOGGER.log(e);
                try {
                    LOGGER.info("Delete versioninfo");
                    Files.deleteRecursiv(Application.getResource("update/versioninfo/"));
                } catch (IOException ed) {
                }
            }

            LOGGER.log(exception);
            throw new JDLauncherFailedException(exception);
        }
    }

    /**
     * Throws "Missing: " when the resource does not exist. On Windows it also throws "OLD: " when
     * the file's last-modified time is before a fixed cutoff built with java.sql.Date's deprecated
     * year, month and day constructor.
     */
    private static void checkJar(final String path) throws Exception {
        if (!Application.getResource(path).exists()) {
            throw new Exception("Missing: " + path);
        }
        if (CrossSystem.isWindows()) {
            if (Application.getResource(path).lastModified() < new Date(113, 0, 28).getTime()) {
                throw new Exception("OLD: " + path);
            }
        }
    }
}
