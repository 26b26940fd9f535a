/*
 * Checks configured update servers for a package that moves the local installation from the
 * revision stored on disk to a newer one, downloads it from weighted-random mirrors with resume
 * and SHA-256 checks, then decrypts, decompresses and installs each archive entry after verifying
 * its signature. The usual call order is runUpdateCheck (fills the shared update field),
 * createPackage (polls until the server reports URL, EMPTY or OK), runPackageDownload (returns the
 * local package file) and runPackageInstallation, optionally with runPackageExtraction in between
 * and awfFormat set to true. Every install step writes an InstallerAction to a backup journal
 * file. revert replays that journal after a failure, and cleanup commits it after success; actions
 * whose cleanup fails go to a second file that the next install retries. Progress for every phase
 * goes to one ModuleProgress, with Module values labelling the current step.
 */
package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.events.UpdateClientEventSender;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.jardelta.UpdateNotifyInterface;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.UID;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.ExtIOException.IOExceptionType;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.tukaani.xz.XZInputStream;

public class UpdateClient {
    /**
     * Step identifiers passed to ModuleProgress.setStepID, so listeners can tell which phase the
     * current progress value belongs to.
     */
    public static enum Module {
        CREATE_PACKAGE,
        CREATE_PACKAGE_BUILDING,
        CREATE_PACKAGE_WAITING,
        INSTALLING,
        PREPARE_INSTALL,
        DOWNLOAD,
        REVERT,
        CLEANUP,
        SPEEDTEST,
        EXTRACTION
    }

    /**
     * Anonymous subclasses keep the full generic type at runtime, so JSonStorage can restore JSON
     * into the right class.
     */
    public static final TypeRef<ServerOptions> TYPE_SERVEROPTIONS = new TypeRef<ServerOptions>() {
    };

    public static final TypeRef<HashMap<String, String>> TYPE_HASHMAP_STRING_STRING = new TypeRef<HashMap<String, String>>() {
    };
    /**
     * Suffix that installFile and installJar append, followed by a counter starting at 1, to name
     * the copy that an existing file is moved to before it is replaced.
     */
    private static final String                          UPD_REVERT_BACKUP   = ".updRevertBackup";

    /**
     * Renames an existing file to the first free name "<path>.backup_N", counting N from 1, and
     * returns that name. For example, if "a.txt.backup_1" already exists, "a.txt" becomes
     * "a.txt.backup_2". Returns null and touches nothing when the file does not exist.
     */
    public static File backupIfExists(final File removed) {
        if (removed.exists()) {
            int i = 1;
            File newName = null;
            while (true) {
                newName = new File(removed.getAbsolutePath() + ".backup_" + i);
                if (!newName.exists()) {
                    break;
                }
                i++;
            }
            removed.renameTo(newName);
            return newName;
        } else {
            return null;
        }
    }

    /**
     * Does nothing in this class; the journal cleanup that runs after an install is the private
     * overload that takes the client options map.
     */
    public void cleanup() {
    }

    /**
     * Chooses UpdateClient17 or UpdateClient16 by comparing the Java version reported by
     * Application against a fixed threshold. Any IOException from the move is rethrown as an
     * ExtIOException of type LOCAL, which is how callers tell local disk failures apart from
     * transport failures.
     */
    public static void move(final File src, final File dest) throws ExtIOException {
        try {
            if (Application.getJavaVersion() >= 17000000L) {
                UpdateClient17.move(src, dest);
            } else {
                UpdateClient16.move(src, dest);
            }
        } catch (final IOException e) {
            throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);
        }

    }

    /**
     * Reads the rest of the stream as UTF-8 text, joining lines with the platform line separator,
     * so "a\nb\n" becomes "a" + separator + "b" and the final line break is dropped. The reader is
     * not closed, so the underlying stream stays open; installPackage and removeFile depend on
     * this when they read a signature entry from the archive stream and then move on to the next
     * entry.
     */
    public static String readEntry(final InputStream input) throws IOException {
        BufferedReader f = null;
        try {
            f = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            final StringBuilder ret = new StringBuilder();
            final String sep = System.getProperty("line.separator");
            String line;
            while ((line = f.readLine()) != null) {
                // The separator and BOM tests depend on the builder still being empty. A U+FEFF
                // mark is stripped only from the first text that lands in the result, and leading
                // empty lines add neither text nor separator, so "\n\nx" yields "x".
                if (ret.length() > 0) {
                    ret.append(sep);
                } else if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                ret.append(line);
            }
            return ret.toString();
        } finally {
        }
    }

    /**
     * Run type kept for callers through getRunType and setRunType; it starts as SO.
     */
    private RunType                       runType = RunType.SO;
    /**
     * RSA key used to verify every signed entry; it is null when setup provides no key.
     */
    private final PublicKey               publicKey;
    private final ExtensionManager        extensionManager;
    protected final ServerOptionsManager  serverOptionsManager;
    protected LogInterface                logger;
    /**
     * Client id that updateUID loads from uidFile or fetches from the server before each update
     * check.
     */
    private String                        uid;
    /**
     * Created only when isFileListSupportEnabled returns true. It is handed to cleanup and retry
     * actions, closed at the end of cleanup and reverted by revertOnException.
     */
    private FileList                      filelist;
    /**
     * Most recent server response. Nearly every phase reads its status and its package, wait or
     * no-change response, so runUpdateCheck, createPackage or setUpdate must have filled it first.
     */
    protected Pkg                         update;
    private int                           updateServerIndex;
    /**
     * Server list that runPackageRequestAndServerSelection tries in order after the last working
     * server has failed.
     */
    private final String[]                updateServers;
    /**
     * Journal of InstallerActions written during installPackage. revert replays it and deletes it,
     * and cleanup consumes it and deletes it after a successful install.
     */
    private final File                    backupFile;
    protected File                        workingDirectory;

    /**
     * Shared 64 KiB copy buffer. It exists only while installPackage or runPackageExtraction runs
     * and is set back to null in their finally blocks, so installJar and preExtract, which read
     * through it, must only be called from inside those methods.
     */
    private byte[]          buffer;
    /**
     * Holds the installed revision as plain text. readRevision turns a missing or unparsable file
     * into -1.
     */
    private final File      revisionFile;
    private ModuleProgress  moduleProgress;
    /**
     * Actions whose cleanup failed are appended here; retryFailedCleanups retries them at the
     * start of the next installPackage.
     */
    private final File      failedCleanupsFile;
    private boolean         jarMergingEnabled = true;
    private final ImplBuilder builder;
    /**
     * Bytes per second measured during download, or -1 when unknown. The progress callback writes
     * it while the transfer runs, and runPackageSpeedtest reports it.
     */
    protected long              downloadSpeedBps;
    public static int             PROTOCOL_VERSION  = 1;
    /**
     * Estimated seconds left for the current download, or -1 when the speed is not yet known.
     */
    private long            downloadETA;

    /**
     * True only while revert replays the journal, so actions and subclasses can check isReverting.
     */
    private boolean         reverting;

    private final PathBuilder             pathBuilder;
    private final UpdateClientEventSender eventSender;
    private final File                    uidFile;

    /**
     * Client options read during installPackage, keyed by archive path, which still ends in
     * ".clientOptions". They are applied only after the extension manager and server options have
     * run.
     */
    private HashMap<String, ClientOptions> clientOptionsMap;
    /**
     * Destination revision requested through forceDestRevision; -1 means none was requested.
     */
    private int                            forcedDestRevision = -1;

    /**
     * Mirror that getNextMirror returned most recently; callers can pass it back to
     * runPackageDownload to try it first.
     */
    private DownloadMirror lastUsedDownloadMirror;

    /**
     * Server used for requests. getUpdateServer sets it to the first configured server on first
     * use, and runUpdateCheck(String) switches it only for the length of one request.
     */
    private String currentUpdateServer;

    private static TypeRef<ClientOptions> TYPE_CLIENTOPTIONS = new TypeRef<ClientOptions>() {
    };

    private final Setup setup;

    private final UrlFactoryInterface urlBuilder;

    protected final HttpClientInterface httpClient;

    /**
     * @param setup
     * @param builder
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws IOException
     *
     */
    public UpdateClient(final Setup setup, final ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        // Creation order matters. The builder callbacks receive this half-built client, and
        // pathBuilder must exist before the backup, failed-cleanup, UID and revision files are
        // resolved through it.
        this.logger = builder.createLogger(this);
        this.setup = setup;
        pathBuilder = initPathBuilder(builder);
        eventSender = new UpdateClientEventSender();
        this.builder = builder;
        httpClient = initHTTPClient(builder);
        urlBuilder = initURLBuilder(builder);
        this.moduleProgress = new ModuleProgress();
        this.backupFile = pathBuilder.getBackupFile(this);
        this.backupFile.getParentFile().mkdirs();
        this.failedCleanupsFile = pathBuilder.getFailedCleanupsFile(this);
        this.uidFile = pathBuilder.getUIDFile(this);
        // The key is Base64-decoded X.509 data for RSA. Without a configured key, publicKey stays
        // null and every later verify call receives null.
        this.publicKey = setup.getPublicSignatureKey() != null ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(setup.getPublicSignatureKey()))) : null;

        this.updateServerIndex = 0;
        this.revisionFile = pathBuilder.getRevisionFile(this);
        this.updateServers = setup.getUpdateServers();
        // An absolute setup path is used as is, a relative one is resolved through
        // Application.getResource, and an empty one falls back to the parent of Application's temp
        // folder.
        final String path = setup.getWorkingDirectory();
        if (!StringUtils.isEmpty(path)) {
            this.workingDirectory = new File(path);
            if (!workingDirectory.isAbsolute()) {
                this.workingDirectory = Application.getResource(path);
            }
        } else {
            this.workingDirectory = Application.getTemp().getParentFile();
        }

        // The managers are created after workingDirectory is set. The overridable factories
        // therefore see a working directory, but the file list and the serverOptionsManager.init
        // call come only after the directory has been created.
        serverOptionsManager = createServerOptionsManager();
        extensionManager = createExtensionManager();
        extensionManager.init();
        this.getWorkingDirectory().mkdirs();

        if (isFileListSupportEnabled()) {
            filelist = new FileList(this, pathBuilder.getFilelist(this), this.getLogger());
        }
        serverOptionsManager.init();

    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers and must not depend on them.
     */
    protected UrlFactoryInterface initURLBuilder(ImplBuilder builder) {
        return builder.createUrlBuilder(this);
    }

    protected HttpClientInterface initHTTPClient(ImplBuilder builder) {
        return builder.createHTTPClient(this);
    }

    protected PathBuilder initPathBuilder(final ImplBuilder builder) {
        return builder.createPathbuilder(this);
    }

    /**
     * @param workingDirectory
     *            the workingDirectory to set
     */
    public void setWorkingDirectory(final File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * @param clienOptionsMap
     * @throws InstallException
     */
    private void applyClientOptions(final HashMap<String, ClientOptions> clienOptionsMap) throws InstallException {
        // Each key is an archive path such as "bin/start.sh.clientOptions", and cutting the suffix
        // gives the target "bin/start.sh". Targets that do not exist on disk are skipped without
        // error. For existing ones, the executable flag is set or cleared only for TRUE or FALSE,
        // and the result is read back so a silent failure becomes an InstallException.
        for (final Map.Entry<String, ClientOptions> es : clienOptionsMap.entrySet()) {
            final String clientOptionPath = es.getKey();
            final ClientOptions co = es.getValue();
            final String path = es.getKey().substring(0, clientOptionPath.length() - ".clientOptions".length());

            final File file = getPathBuilder().fromRelPath(this, path);
            getLogger().info("Apply CLientOption: " + clientOptionPath);
            getLogger().info(JSonStorage.toString(co));
            if (file.exists()) {

                // set mode
                if (co.getExecutable() == ServerOptions.BooleanTristate.TRUE) {
                    getLogger().info("Set Executable to " + co.getExecutable() + ": " + file);
                    file.setExecutable(true);
                    if (!file.canExecute()) {
                        throw new InstallException("Could not set " + file + " executable to" + co.getExecutable());
                    }
                } else if (co.getExecutable() == ServerOptions.BooleanTristate.FALSE) {
                    getLogger().info("Set Executable to " + co.getExecutable() + ": " + file);
                    file.setExecutable(false);
                    if (file.canExecute()) {
                        throw new InstallException("Could not set " + file + " executable to" + co.getExecutable());
                    }
                }

                // An empty command array runs the target file itself. Otherwise "%s1" in each
                // argument is replaced by the target's absolute path, so ["sh", "%s1"] runs sh on
                // the file. The return code is only logged, but any failure to start or wait
                // becomes an InstallException.
                if (co.getInstallCMDLine() != null) {
                    try {

                        final ArrayList<String> lst = new ArrayList<String>();
                        if (co.getInstallCMDLine().length == 0) {
                            lst.add(file.getAbsolutePath());
                        } else {
                            for (final String s : co.getInstallCMDLine()) {
                                lst.add(s.replace("%s1", file.getAbsolutePath()));
                            }
                        }
                        final ProcessBuilder pb = ProcessBuilderFactory.create(lst);
                        getLogger().info("Start Process: " + lst);
                        final StringBuilder sb = new StringBuilder();
                        final Process process = pb.start();
                        // Both output streams are drained on their own threads so the process
                        // cannot stall on a full pipe while waitFor blocks; the appends share a
                        // lock on sb, and both threads are joined before sb is logged.
                        final Thread errorReader = new Thread("ErrorStreamReader") {
                            public void run() {
                                try {
                                    final String ret = readInputStreamToString(process.getErrorStream());
                                    synchronized (sb) {
                                        sb.append(lst + " ErrorStream: \r\n");
                                        sb.append(ret);
                                    }

                                } catch (final Exception e) {
                                    getLogger().log(e);
                                }
                            }
                        };
                        errorReader.start();

                        final Thread inputReader = new Thread("InputStreamReader") {
                            public void run() {
                                try {
                                    final String ret = readInputStreamToString(process.getInputStream());
                                    synchronized (sb) {
                                        sb.append(lst + " InputStream: \r\n");
                                        sb.append(ret);
                                    }
                                } catch (final Exception e) {
                                    getLogger().log(e);
                                }
                            }
                        };
                        inputReader.start();
                        getLogger().info("Wait For Process");
                        final int ret = process.waitFor();
                        errorReader.join();
                        inputReader.join();
                        getLogger().info("Started: " + lst + " ReturnCode: " + ret);
                        getLogger().info(sb.toString());

                    } catch (final Exception e) {
                        throw new InstallException(e);
                    }
                }
                // Deletion happens after the command has finished, so a client option can run a
                // one-time installer and then remove it.
                if (co.getDeleteAfterClientOptions() == ServerOptions.BooleanTristate.TRUE) {
                    file.delete();
                }
            }

            getLogger().info("Done");
        }
    }

    /**
     * Stops the current transfer through the HTTP client. The exceptions that reach the download
     * loop then decide whether the partial file is kept.
     */
    public void cancel() {

        httpClient.cancel();

    }

    /**
     * Requires spaceCheck plus a fixed 10 MiB margin and fails even when free space equals the
     * need exactly. For example, a 100 MiB request with 105 MiB free needs 110 MiB and reports 5
     * MiB missing. A path that does not exist is not checked at all.
     */
    private void checkFreeDiskSpace(final File path, final long spaceCheck) throws InstallException {
        if (!path.exists()) {
            return;
        }

        final long freeSpace = path.getFreeSpace();
        final long needed = spaceCheck + 10 * 1024 * 1024L;
        if (freeSpace <= needed) {
            final long missing = Math.abs(freeSpace - needed);
            throw new DiskSpaceException(path, missing, needed);
        }

    }

    /**
     * @throws InterruptedException
     *
     */
    private void checkInterruption() throws InterruptedException {
        // Thread.interrupted clears the flag, so the interruption is carried on by the thrown
        // exception rather than by the thread state.
        if (Thread.interrupted()) {
            getLogger().info("Thread was interrupted: " + Thread.currentThread());
            throw new InterruptedException("Updater has been interruped");
        }
    }

    /**
     * @param update
     * @throws ServerLockedException
     */
    private void checkLocked(final Pkg update) throws ServerLockedException {
        if (update.getResponseStatus() == ResponseStatus.ERROR) {

            if (update.getErrorResponse().getErrorCode() == ErrorCode.LOCKED) {
                throw new ServerLockedException(update);
            }

        }

    }

    /**
     * @throws CleanupException
     *
     */
    private void cleanup(final HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException {
        // An absent or empty journal means no install is waiting to be committed. Each action's
        // cleanup is attempted even after others fail: a failed action is appended to the
        // failed-cleanups file and one CleanupException is raised at the end. The journal is
        // deleted only after every entry has been read, so an interruption or IOException leaves
        // it in place for the revert at the start of the next installation.
        if (!backupFile.exists() || backupFile.length() == 0) {
            return;
        }

        this.moduleProgress.setStepID(Module.CLEANUP);
        BackupFileReader f = null;
        boolean errors = false;
        BackupFileWriter failedCleanupsWriter = null;
        try {
            failedCleanupsWriter = new BackupFileWriter(failedCleanupsFile, true);
            f = new BackupFileReader(backupFile);
            InstallerAction entry;
            entry = null;
            while ((entry = f.read()) != null) {
                entry.setLogger(this.logger);
                this.checkInterruption();
                try {
                    entry.cleanup(this, filelist);
                } catch (final CleanupException e) {

                    failedCleanupsWriter.write(entry);
                    logger.log(e);
                    logger.info("Could not clean up " + entry);

                    errors = true;
                }
                this.moduleProgress.setStepValue(f.getProgress());
            }
            try {
                f.close();
            } catch (final Throwable e) {
            }
            backupFile.delete();
        } catch (final InterruptedException e) {
            throw new CleanupException(e);
        } catch (final IOException e) {
            throw new CleanupException(e);
        } finally {
            try {
                failedCleanupsWriter.close();
            } catch (final Throwable e) {
            }
            try {
                f.close();
            } catch (final Throwable e) {
            }
            if (filelist != null) {
                try {
                    filelist.close();
                } catch (final Exception e) {
                }
            }
        }

        if (errors) {
            throw new CleanupException("Cleanup errors occured.check Log");
        }

    }

    private void logException(final CleanupException e) {

    }

    /**
     * @param string
     * @return
     */
    public File convertRelPath(final String string) {

        return getPathBuilder().fromRelPath(this, string);
    }

    /**
     * @param f
     * @return
     */
    public String convertToRelPath(final File f) {
        return getPathBuilder().toRelPath(this, f);
    }

    protected ExtensionManager createExtensionManager() {
        return new ExtensionManager(this);
    }

    /**
     * Produces the SHA-256 digest of the configured public-key string as 32 bytes. Decryption uses
     * the first 16 as the CBC IV and the last 16 as the AES key, so a configured public key is
     * required whenever a package is encrypted.
     */
    private byte[] createKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(setup.getPublicSignatureKey().getBytes("UTF-8"));
    }

    /**
     * @throws InterruptedException
     * @throws LastChanceException
     *
     */
    public Pkg createPackage() throws TransportException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, InterruptedException {
        // Reuses the response from runUpdateCheck when there is one; otherwise it sends a fresh
        // request. It then asks again after each WAIT until a final status arrives. Each response
        // is stored in update before it is returned or thrown, so callers can inspect it after a
        // LastChanceException, ServerLockedException or PackageCreateException.
        this.moduleProgress.setStepVolume(0.05);
        this.moduleProgress.setStepID(Module.CREATE_PACKAGE);
        try {
            Pkg update = this.update;
            if (update == null) {
                update = get(createPkgRequest());
                this.runChangelogDownload(update);
            }
            long started = System.currentTimeMillis();
            long delta = -1;
            boolean building = false;
            boolean buildQueue = false;
            while (true) {
                switch (update.getResponseStatus()) {
                case LASTCHANCE:
                    this.update = update;
                    throw new LastChanceException(update);
                case EMPTY:
                    this.update = update;
                    internalWriteRevision();
                    return update;
                case ERROR:
                    this.update = update;
                    if (update.getErrorResponse().getErrorCode() == ErrorCode.LOCKED) {
                        throw new ServerLockedException(update);
                    } else {
                        throw new PackageCreateException(update);
                    }
                case URL:
                    this.moduleProgress.getStepValue();
                    this.update = update;
                    return update;
                case WAIT:

                    // A negative ETA means the request is queued, and progress becomes
                    // indeterminate. The first positive ETA switches to the building step with a
                    // larger share. While building, progress is elapsed/(ETA + elapsed) measured
                    // from the start of this method: 20 s elapsed with a 60 s ETA shows
                    // 20000/80000, which is 25 %.
                    this.update = update;
                    if (!buildQueue && update.getWaitResponse().getEta() < 0) {
                        buildQueue = true;
                        this.moduleProgress.setIndeterminated(true);
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_WAITING);

                    }
                    if (!building && update.getWaitResponse().getEta() > 0) {
                        building = true;
                        buildQueue = false;
                        this.moduleProgress.fillStep();
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_BUILDING);
                        this.moduleProgress.setStepVolume(0.25);

                    }
                    if (building && update.getWaitResponse().getEta() >= 0) {
                        delta = System.currentTimeMillis() - started;

                        this.moduleProgress.setStepValue(delta, update.getWaitResponse().getEta() + delta);
                    }

                    this.packageWait(update.getWaitResponse());
                    break;
                case OK:
                    this.update = update;
                    return update;
                default:
                    break;
                }

                // Any status not handled above falls through to an immediate new request without
                // waiting.
                update = get(createPkgRequest());
                this.runChangelogDownload(update);
            }

        } finally {
            this.moduleProgress.fillStep();
        }

    }

    protected Pkg createPkgRequest() {
        return new Pkg(this);
    }

    protected ServerOptionsManager createServerOptionsManager() {
        return new ServerOptionsManager(this);
    }

    /**
     * @param maxTimeInMS
     *            download is interrupted after this time, values <= 0 disable the limit
     * @param mirrorToUseFirst
     *            mirror to try before all others, may be null
     * @return
     * @throws TransportException
     * @throws InterruptedException
     */
    @SuppressWarnings("resource")
    private File download(final int maxTimeInMS, DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        // Downloads the package into a per-application temp folder, reusing any partial file and
        // trying mirrors until the SHA-256 matches. The file is deleted in the finally block
        // unless the method succeeds or is interrupted. maxTimeInMS is used by runPackageSpeedtest
        // to cut a transfer short.
        DownloadMirror mirror = null;
        final PackageResponse response = this.update.getPackageResponse();
        // getNextMirror removes every mirror it returns from this list, so the list must be
        // refilled before a new round of mirror selection.
        response.resetUrls();
        logger.info("Download UpdatePackage ");

        TransportException lastTransportException = null;
        File localFile = null;
        File revisionFile = null;
        boolean deleteLocalFile = true;
        try {

            final File folder = new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier());
            localFile = new File(folder, response.createFilename());
            revisionFile = new File(folder, response.createFilename() + ".rev");

            // The ".rev" file records "currentRevision_destRevision", for example "1200_1250". A
            // partial file written for a different pair belongs to another package and is deleted
            // before the new pair is written.
            String revisionString = "" + getCurrentRevision() + "_" + response.getDestRevision();
            logger.info("Local File: " + localFile + " (Size: " + localFile.length() + ")");
            localFile.getParentFile().mkdirs();
            if (revisionFile.exists() == true) {
                String readRevisionString = IO.readFileToTrimmedString(revisionFile);
                if (!revisionString.equalsIgnoreCase(readRevisionString)) {
                    // old file.
                    logger.info("Delete local File. Reason: outdated download, new updatePackage available");
                    if (localFile.exists()) {
                        if (!localFile.delete()) {
                            throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), IOExceptionType.LOCAL, localFile.getAbsolutePath());
                        }
                    }
                }
            }

            try {
                IO.secureWrite(revisionFile, revisionString.getBytes("UTF-8"));
            } catch (IOException e) {
                throw new ExtIOException(UpdTrans.I().getErrorCannotWriteFile(), IOExceptionType.LOCAL, revisionFile.getAbsolutePath());
            }

            // A file larger than the package cannot be a valid prefix and is dropped. A file of
            // exactly the package size is reused when its hash matches, so a finished earlier
            // download skips the network entirely.
            if (localFile.length() > response.getSize()) {
                logger.info("Delete local File. Reason: Bigger than Package");
                if (localFile.exists() && !localFile.delete()) {
                    throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), IOExceptionType.LOCAL, localFile.getAbsolutePath());
                }

            }
            if (localFile.length() == response.getSize()) {
                logger.info("local file seems to be finished (size check ok)");
                if (response.getHash().equalsIgnoreCase(Hash.getSHA256(localFile))) {
                    logger.info("... and hash is ok as well. perfect!");
                    this.moduleProgress.fillStep();
                    deleteLocalFile = false;
                    checkFreeDiskSpace(localFile.getParentFile(), response.getContentSize() * 2);
                    return localFile;
                } else {
                    logger.info("... but hashcheck failed. delete file");
                    if (localFile.exists() && !localFile.delete()) {
                        throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), IOExceptionType.LOCAL, localFile.getAbsolutePath());
                    }
                }
            }

            // The preferred mirror is cleared after its first use, so later picks are weighted
            // random. Each mirror gets up to getMaxDownloadRetriesPerMirror attempts, each
            // starting from the bytes already on disk.
            while ((mirror = getNextMirror(mirrorToUseFirst)) != null) {
                mirrorToUseFirst = null;
                for (int retry = 0; retry < setup.getMaxDownloadRetriesPerMirror(); retry++) {
                    this.checkInterruption();
                    logger.info("Download Try #" + (retry + 1) + "/" + setup.getMaxDownloadRetriesPerMirror());
                    logger.info("Mirror: " + mirror.getUrl() + " Priority: " + mirror.getPriority());
                    if (localFile.length() > 0) {
                        logger.info("Resume Download at " + localFile.length());
                    } else {
                        logger.info("Size is 0. Full Download.");
                    }
                    if (response.getSize() < localFile.length()) {
                        // big trouble.file is already bigger than requested.
                        logger.info("Size bigger then requested");
                        if (localFile.exists() && !localFile.delete()) {
                            throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), IOExceptionType.LOCAL, localFile.getAbsolutePath());
                        }
                    } else {
                        final long sizeBefore = localFile.length();
                        // Counts the bytes still to download plus room for extraction. For
                        // example, a 50 MB package with 120 MB of content and 10 MB on disk needs
                        // 280 MB, and checkFreeDiskSpace then adds its 10 MiB margin.
                        long needed = 2 * response.getContentSize() + response.getSize() - sizeBefore;
                        checkFreeDiskSpace(localFile.getParentFile(), needed);
                        String sha256 = null;
                        try {

                            final long start = System.currentTimeMillis();
                            final long resumePos = localFile.length();
                            try {

                                // Speed counts bytes since the resume point, divided by whole
                                // seconds since the first callback, so within the first second it
                                // is reported as -1. The ETA is the remaining bytes divided by
                                // that speed. When a time limit is set and reached, the callback
                                // interrupts the downloading thread, which ends this call with an
                                // InterruptedException.
                                sha256 = httpClient.download(new URL(mirror.getUrl()), localFile, new ProgressCallback() {

                                    private long total         = UpdateClient.this.update.getPackageResponse().getSize();

                                    private long connectedTime = -1;

                                    @Override
                                    public void updateLoadedBytes(final long loaded) {
                                        if (this.connectedTime < 0) {
                                            this.connectedTime = System.currentTimeMillis();
                                        }
                                        UpdateClient.this.moduleProgress.setStepValue(loaded, this.total);
                                        final long timeDelta = (System.currentTimeMillis() - this.connectedTime) / 1000;
                                        if (timeDelta > 0) {

                                            downloadSpeedBps = (loaded - resumePos) / timeDelta;
                                            if (downloadSpeedBps > 0) {

                                                downloadETA = (this.total - loaded) / downloadSpeedBps;
                                            } else {
                                                downloadETA = -1;
                                            }

                                            if (maxTimeInMS > 0) {
                                                if ((System.currentTimeMillis() - this.connectedTime) >= maxTimeInMS) {
                                                    Thread.currentThread().interrupt();

                                                }
                                            }
                                        } else {
                                            downloadSpeedBps = -1;
                                            downloadETA = -1;
                                        }
                                    }

                                    @Override
                                    public void updateTotalBytes(final long total) {
                                        this.total = total;
                                    }

                                });

                            } finally {
                                // When the callback never produced a positive speed, the figure
                                // becomes the average over the whole attempt including connection
                                // time: 3,000,000 bytes in 1,500 ms gives 2,000,000 B/s.
                                if (downloadSpeedBps <= 0) {
                                    final long delta = System.currentTimeMillis() - start;
                                    if (delta > 0) {
                                        downloadSpeedBps = ((localFile.length() - resumePos) * 1000) / delta;
                                    } else {
                                        downloadSpeedBps = -1;
                                    }
                                }
                            }
                        } catch (TransportException e) {
                            // An attempt that added bytes sets retry to at most max-2, so the
                            // loop's increment always leaves at least one more try on this mirror.
                            // With a maximum of 3 and retry 2, retry becomes 1, then 2 after the
                            // increment, giving one more attempt.
                            lastTransportException = e;
                            long loaded = localFile.length() - sizeBefore;
                            if (loaded > 0) {
                                retry = Math.min(retry, setup.getMaxDownloadRetriesPerMirror() - 2);
                            }
                        }
                        // Success requires the exact package size and a match between the server
                        // hash and the digest returned by the HTTP client, compared without regard
                        // to case. A mismatch deletes the file, so the next retry downloads from
                        // zero.
                        if (localFile.length() >= response.getSize()) {
                            if (response.getSize() < localFile.length()) {
                                // big trouble.file is already bigger than requested.
                                logger.info("Size bigger then requested");
                                if (localFile.exists() && !localFile.delete()) {
                                    throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), IOExceptionType.LOCAL, localFile.getAbsolutePath());
                                }

                            } else {
                                if (response.getHash().equalsIgnoreCase(sha256)) {
                                    logger.info("Download ok");
                                    this.moduleProgress.fillStep();
                                    deleteLocalFile = false;
                                    checkFreeDiskSpace(localFile.getParentFile(), response.getContentSize() * 2);
                                    return localFile;
                                } else {
                                    logger.info("Hashcheck failed");
                                    if (localFile.exists() && !localFile.delete()) {
                                        throw new ExtIOException(UpdTrans.I().getErrorCouldNotDeleteFILE(localFile), IOExceptionType.LOCAL, localFile.getAbsolutePath());
                                    }
                                }
                            }

                        }
                    }

                }

            }
            // The mirror loop above ends only when getNextMirror finds no mirror left, so reaching
            // this point means every mirror was used up.
            if (mirror == null) {
                throw new IOException("No Mirror Available");
            }
        } catch (InterruptedException e) {
            logger.log(e);
            if (localFile != null) {
                logger.info("Download interrupted but keep local file " + localFile + " (Size: " + localFile.length());
            }
            deleteLocalFile = false;
            throw e;
        } finally {
            try {
                if (deleteLocalFile == true && localFile != null && localFile.exists()) {
                    logger.info("Delete Local File: " + localFile + " (Size: " + localFile.length() + "): " + localFile.delete());
                }

            } catch (Throwable e) {
            }
        }
        if (lastTransportException != null) {

            throw lastTransportException;
        } else {

            return null;
        }

    }

    /**
     * Picks changelog mirrors at random, weighted by priority, from a copy of the list, so the
     * response's own list is not consumed. Each picked mirror is removed and fetched, and its
     * SHA-256 is checked against the expected hash. A failure breaks out so the weights are
     * recomputed over the remaining mirrors. The first error is raised once all mirrors fail, and
     * null is returned when the list is empty.
     */
    private String downloadChangelog(final String changeLogHash, final long changeLogSize, final DownloadUrlList changeLogUrls) throws TransportException {
        Exception exception = null;

        final List<DownloadMirror> urls = new ArrayList<DownloadMirror>(changeLogUrls);
        while (urls.size() > 0) {
            int total = 0;
            for (final DownloadMirror m : urls) {
                total += Math.max(m.getPriority(), 0);
            }
            int random = (int) (Math.random() * total);
            final Iterator<DownloadMirror> it = urls.iterator();
            while (it.hasNext()) {
                final DownloadMirror ret = it.next();
                random -= Math.max(ret.getPriority(), 0);
                if (random < 0 || total == 0) {
                    it.remove();
                    try {
                        final byte[] bytes = httpClient.get(new URL(ret.getUrl()));
                        if (bytes == null) {
                            throw new TransportException("No Bytes loaded");
                        }
                        final String hash = Hash.getBytesHash(bytes, "SHA-256");

                        if (!StringUtils.equalsIgnoreCase(hash, changeLogHash)) {
                            throw new TransportException("Hash Mismatch: " + changeLogHash + "!=" + hash);
                        }

                        return new String(bytes, "UTF-8");
                    } catch (final Exception e) {
                        if (exception == null) {
                            exception = e;
                        }
                        break;
                    }
                }
            }
        }
        if (exception != null) {
            if (exception instanceof TransportException) {
                throw (TransportException) exception;
            } else {
                throw new TransportException(exception);
            }
        } else {
            return null;
        }
    }

    /**
     * @return
     * @throws TransportException
     */
    public String[] downloadOptionalsList() throws TransportException {
        // Sends an Ids request through get and returns the ids the server lists.
        return get(new Ids(this)).list();
    }

    /**
     * Only stores the value; -1, the initial value, means none. Other code reads it through
     * getForcedDestRevision.
     */
    public void forceDestRevision(final int destRevision) {
        forcedDestRevision = destRevision;

    }

    /**
     * @param comWrapper
     * @return
     * @throws TransportException
     */
    public <T extends DataExchange<E>, E> E get(final T comWrapper) throws TransportException {
        // Builds the URL from the exchange object, fetches it and lets the object parse the reply
        // and produce the result. Transport errors pass through unchanged, and any other failure
        // is wrapped so callers only deal with TransportException.
        try {
            URL url = urlBuilder.createUrl(comWrapper);
            byte[] response = httpClient.get(url);
            comWrapper.parseServerResponse(response);
            return comWrapper.getResponseObject();
        } catch (TransportException e) {
            throw e;
        } catch (Exception e) {
            throw new TransportException(e);
        }

    }

    /**
     * @return the builder
     */
    public ImplBuilder getBuilder() {
        return builder;
    }

    public int getCurrentRevision() {
        return readRevision();
    }

    /**
     * Only the EMPTY and URL responses carry a destination revision; any other status throws, and
     * internalWriteRevision relies on that to roll back.
     */
    public int getDestRevision() {
        int rev = -1;
        switch (update.getResponseStatus()) {
        case EMPTY:
            rev = update.getNoChangesResponse().getDestRevision();
            break;
        case URL:
            rev = update.getPackageResponse().getDestRevision();
            break;
        default:
            throw new WTFException("This should never happen");

        }

        return rev;
    }

    /**
     * @return the downloadETA
     */
    public long getDownloadETA() {
        return downloadETA;
    }

    /**
     * @return the downloadSpeedBps
     */
    public long getDownloadSpeedBps() {
        return downloadSpeedBps;
    }

    public UpdateClientEventSender getEventSender() {
        return eventSender;
    }

    /**
     * @return the extensionManager
     */
    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    public int getForcedDestRevision() {
        return forcedDestRevision;
    }

    public HttpClientInterface getHttpClientInterface() {
        return httpClient;
    }

    public DownloadMirror getLastUsedDownloadMirror() {
        return lastUsedDownloadMirror;
    }

    public LogInterface getLogger() {
        return this.logger;
    }

    /**
     * @return the moduleProgress
     */
    public ModuleProgress getModuleProgress() {
        return moduleProgress;
    }

    /**
     * @return the percent value of this module
     */
    public double getModuleProgressValue() {
        // Converts the 0..1 fraction to percent, so 0.42 becomes 42.0.
        return moduleProgress.getValue() * 100.0;
    }

    /**
     * @param mirrorToUseFirst
     *            mirror to return first if it is still in the list, may be null
     * @return
     */
    private DownloadMirror getNextMirror(final DownloadMirror mirrorToUseFirst) {

        // The chosen mirror is removed from the response's list, so each mirror is returned at
        // most once until download calls resetUrls again; an empty list yields null. A preferred
        // mirror is matched by URL string and is returned only if it is still in the list.
        int total = 0;
        final DownloadUrlList urlsList = this.update.getPackageResponse().getUrls();
        if (mirrorToUseFirst != null) {
            Iterator<DownloadMirror> it = urlsList.iterator();
            while (it.hasNext()) {
                final DownloadMirror ret = it.next();
                if (ret.getUrl().equals(mirrorToUseFirst.getUrl())) {
                    it.remove();
                    lastUsedDownloadMirror = ret;
                    return ret;
                }
            }
        }
        // For example, priorities 3, 1 and 0 give a total of 4. Random values 0 to 2 pick the
        // first mirror and 3 picks the second. The zero-priority mirror is reached only once the
        // others are gone and the total drops to 0.
        for (final DownloadMirror m : urlsList) {
            total += Math.max(m.getPriority(), 0);
        }
        // random is below the sum, so the running subtraction falls below 0 within the mirror whose
        // share holds it: each mirror's share is its priority. With all priorities at 0, the first
        // mirror is taken.
        int random = (int) (Math.random() * total);
        Iterator<DownloadMirror> it = urlsList.iterator();
        while (it.hasNext()) {
            final DownloadMirror ret = it.next();
            random -= Math.max(ret.getPriority(), 0);
            if (random < 0 || total == 0) {
                it.remove();
                lastUsedDownloadMirror = ret;
                return ret;
            }
        }
        if (urlsList.size() == 0) {
            return null;
        } else {
            lastUsedDownloadMirror = urlsList.remove(urlsList.size() - 1);
            return lastUsedDownloadMirror;
        }

    }

    /**
     * Gives the same path that download writes to, so callers can locate a package that was
     * downloaded earlier.
     */
    public File getPackageFile() throws URISyntaxException {
        final PackageResponse response = this.update.getPackageResponse();

        final File folder = new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier());

        return new File(folder, response.createFilename());
    }

    /**
     * @return the pathBuilder
     */
    public PathBuilder getPathBuilder() {
        return pathBuilder;
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public File getRevisionFile() {
        return revisionFile;
    }

    /**
     * @return the runType
     */
    public RunType getRunType() {
        return runType;
    }

    public Setup getSetup() {
        return setup;
    }

    public String getUID() {

        return uid;
    }

    public Pkg getUpdate() {
        return this.update;
    }

    public String getUpdateServer() {
        if (currentUpdateServer == null) {
            currentUpdateServer = this.getSetup().getUpdateServers()[0];
        }
        return currentUpdateServer;
    }

    /**
     * @return the urlBuilder
     */
    public UrlFactoryInterface getUrlBuilder() {
        return urlBuilder;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Hashes the entry while reading it, then verifies the signature against that digest, the text
     * and the destination revision before parsing. The signature comes from the last
     * ".updateSignature" entry read before it, and any failure, including a bad signature, becomes
     * FailedActionException.
     */
    private ClientOptions installClientOption(final InputStream input, final String relPath, final String signature) throws FailedActionException {

        try {
            String str;
            byte[] sha256;

            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final DigestInputStream is = new DigestInputStream(input, md);

            str = readEntry(is);

            sha256 = is.getMessageDigest().digest();

            new UpdateSignature(null, this.update.getPackageResponse().getDestRevision(), relPath) {

                @Override
                public InputStream getInputstream() throws IOException {
                    return new ByteArrayInputStream(str.getBytes("UTF-8"));
                }

                @Override
                public byte[] getSHA256() throws IOException {

                    return sha256;
                }

                @Override
                public boolean isFile() {

                    return true;
                }

                @Override
                public String readSignatureString() throws IOException {

                    return signature;
                }
            }.verify(getPublicKey());
            return JSonStorage.restoreFromString(str, TYPE_CLIENTOPTIONS);
        } catch (final Exception e) {

            throw new FailedActionException(e);
        }

    }

    /**
     * @param backuplist
     * @param input
     * @param relPath
     * @param signature
     * @throws FailedActionException
     */
    protected ArrayList<InstallerAction> installFile(final BackupFileWriter backuplist, final InputStream input, final String relPath, final String signature) throws FailedActionException {
        final File local = pathBuilder.fromRelPath(this, relPath);
        int i = 1;
        File backup = new File(local.getAbsolutePath() + UPD_REVERT_BACKUP + i++);
        while (backup.exists()) {
            backup = new File(local.getAbsolutePath() + UPD_REVERT_BACKUP + i++);
        }

        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

        FileOutputStream out = null;
        try {

            // An existing file is moved aside and recorded as a replacement; a new one is recorded
            // as new. Missing parent folders are created through installFolder, so they are
            // journalled too, and these actions are written before any byte of the new content.
            if (local.exists()) {
                installFileBackupExisting(local, backup);
                ret.add(new ReplaceExistingFileInstallAction(convertToRelPath(backup), relPath));
                // createBackup, backup and copy
            } else {

                logger.info("Install " + local);
                // Create file as invalid. this will be removed on revert
                ret.add(new NewFileInstallAction(relPath));

            }

            if (!local.getParentFile().exists()) {

                installFolder(backuplist, new File(relPath).getParent(), null, false);

            }
            for (final InstallerAction r : ret) {
                backuplist.write(r);
            }

            local.getParentFile().mkdirs();

            out = new FileOutputStream(local);
            final FileOutputStream fout = out;
            // Verification reads the entry through a wrapper that copies every byte it reads into
            // the target file. The file is therefore written in the same single pass that checks
            // the signature, and a failed check leaves the written bytes for revert to undo
            // through the journal entries above.
            new UpdateSignature(null, this.update.getPackageResponse().getDestRevision(), relPath) {

                @Override
                public InputStream getInputstream() throws IOException {
                    return new InputStream() {
                        @Override
                        public int read() throws IOException {
                            int ret = input.read();
                            if (ret == -1) {
                                return -1;
                            } else {
                                fout.write(ret);
                                return ret;
                            }
                        }

                        /**
                         * @param abyte0
                         * @return
                         * @throws IOException
                         * @see java.io.InputStream#read(byte[])
                         */
                        @Override
                        public int read(final byte[] abyte0) throws IOException {
                            int ret = input.read(abyte0);
                            if (ret > 0) {
                                fout.write(abyte0, 0, ret);
                            }
                            return ret;

                        }

                        /**
                         * @param b
                         * @param off
                         * @param len
                         * @return
                         * @throws IOException
                         * @see java.io.InputStream#read(byte[], int, int)
                         */
                        @Override
                        public int read(final byte[] b, final int off, final int len) throws IOException {
                            final int ret = input.read(b, off, len);
                            if (ret > 0) {
                                fout.write(b, off, ret);
                            }

                            return ret;

                        }
                    };

                }

                @Override
                public boolean isFile() {

                    return true;
                }

                @Override
                public String readSignatureString() throws IOException {

                    return signature;
                }
            }.verify(publicKey);
            out.close();
            out = null;

            // Called only after the output is closed and the signature has passed, so subclasses
            // see the finished file.
            this.onFileWritten(local, backup, relPath);
        } catch (final Exception e) {
            throw new FailedActionException(e);
        } finally {
            try {
                out.close();
            } catch (final Throwable e) {

            }
        }

        return ret;
    }

    /**
     * may be overwritten to handle a backup different than simple rename to new file
     * 
     * @param local
     * @param backup
     * @throws InterruptedException
     * @throws ExtIOException
     */
    protected void installFileBackupExisting(final File local, final File backup) throws ExtIOException, InterruptedException {

        logger.info("Replace " + local);

        // If the file already exists, simply move it and backup the relative filename
        // Collect write information
        // Rename the existing file to a backupfolder/a newName
        move(local, backup);

    }

    /**
     * @param backuplist
     * @param relPath
     * @param signature
     * @throws FailedActionException
     */
    protected void installFolder(final BackupFileWriter backuplist, final String relPath, final String signature, final boolean validateSignature) throws FailedActionException {
        // A null path, which is what a top-level file has as parent, and an existing folder both
        // return without adding anything to the journal.
        if (relPath == null) {
            return;
        }
        final File folder = pathBuilder.fromRelPath(this, relPath);
        logger.info("Install folder " + folder);
        if (folder.exists()) {
            logger.info("Folder already exists");
            return;
        } else {
            final NewFileInstallAction ret = new NewFileInstallAction(relPath);

            try {
                if (validateSignature) {

                    new UpdateSignature(folder, this.update.getPackageResponse().getDestRevision(), relPath) {

                        @Override
                        public boolean isFile() {

                            return false;
                        }

                        @Override
                        public String readSignatureString() throws IOException {

                            return signature;
                        }
                    }.verify(publicKey);
                }

                // Walks upward while the parent is missing and puts each missing ancestor at the
                // front, so folders are created outermost first. For "a/b/c" where only the parent
                // of "a" exists, the list becomes a, a/b, a/b/c. Each folder is journalled before
                // mkdirs, and onFolderCreated runs only for folders actually created.
                File p = folder;
                File relFile = new File(relPath);
                final ArrayList<NewFileInstallAction> lst = new ArrayList<NewFileInstallAction>();
                lst.add(ret);
                System.out.println(1);
                while (relFile != null && p != null && !p.equals(p.getParentFile())) {
                    if (!p.getParentFile().exists()) {
                        // add parent
                        p = p.getParentFile();
                        relFile = relFile.getParentFile();

                        if (relFile != null) {
                            lst.add(0, new NewFileInstallAction(relFile.getPath()));
                        }

                    } else {
                        break;
                    }
                }
                for (final NewFileInstallAction nfia : lst) {
                    backuplist.write(nfia);
                    final File fold = pathBuilder.fromRelPath(this, nfia.getFile());
                    if (!fold.exists()) {
                        if (!fold.mkdirs()) {
                            throw new ExtIOException(UpdTrans.I().getErrorCannotCreateFolders(), IOExceptionType.LOCAL, folder.getAbsolutePath());
                        } else {
                            onFolderCreated(fold);
                        }
                    }
                }

            } catch (final Exception e) {
                throw new FailedActionException(e);
            }
        }

    }

    /**
     * @param backuplist
     * @param relPath
     * @param signature
     * @throws FailedActionException
     */
    protected void installJar(final BackupFileWriter backuplist, final InputStream input, final String relPath, final String signature, final String jarSignature) throws FailedActionException {
        // The entry holds a delta against the jar already installed, so that jar must exist. It is
        // moved to a backup name, the incoming bytes are saved beside it as ".updJarDiff", and
        // JarDeltaMerge rebuilds the jar at the original path from backup plus diff. The signature
        // is then checked on the merged jar as a whole.
        final File local = pathBuilder.fromRelPath(this, relPath);
        jarCopy(backuplist, local, relPath);
        int i = 1;
        File backup = pathBuilder.fromRelPath(this, relPath + UPD_REVERT_BACKUP + i++);
        while (backup.exists()) {
            backup = pathBuilder.fromRelPath(this, relPath + UPD_REVERT_BACKUP + i++);
        }
        try {
            if (!local.exists()) {

                throw new JarMergeException("Cannot merge. " + local + " does not exist");

            } else {

                installJarBackupExisting(local, backup);
                backuplist.write(new MergeJarFilesAction(pathBuilder.toRelPath(this, backup), relPath));

                OutputStream out = null;

                File localdiff = pathBuilder.fromRelPath(this, relPath + ".updJarDiff");
                try {

                    if (!local.getParentFile().exists()) {
                        installFolder(backuplist, pathBuilder.toRelPath(this, local.getParentFile()), null, false);
                    }

                    local.getParentFile().mkdirs();

                    out = new FileOutputStream(localdiff);

                    int len;

                    while ((len = input.read(buffer)) != -1) {
                        if (len > 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                } finally {
                    try {
                        out.close();
                    } catch (final Throwable e) {

                    }

                }

                final JarDeltaMerge jarDeltaMerge = new JarDeltaMerge(localdiff, backup, local, new UpdateNotifyInterface() {

                    @Override
                    public void onUpdatedJarDiff(final String filename) {
                        // Reports each jar entry the merge changes to installJarDif, which does
                        // nothing here.
                        installJarDif(relPath, filename);
                    }
                });
                jarDeltaMerge.setLogger(logger);
                jarDeltaMerge.setLogUpdates(isJarUpdateEntryLoggingEnabled());
                jarDeltaMerge.mergeJarDelta();

                logger.info("Merging Done..verify signature");
                new JarSignature(local, this.update.getPackageResponse().getDestRevision(), relPath) {

                    @Override
                    public String readSignatureString() throws IOException {

                        return jarSignature;
                    }
                }.verify(publicKey);

                logger.info("Sig ok");

                this.onFileWritten(local, backup, relPath);

            }
        } catch (final JarMergeException e) {
            // Merge errors keep their type; any other error is wrapped in a JarMergeException
            // naming the jar's path, so the cause says which jar failed.
            throw new FailedActionException(e);
        } catch (final Exception e) {
            throw new FailedActionException(new JarMergeException(relPath, e));
        }
    }

    /**
     * may be overwritten to handle a backup different than simple rename to new file
     * 
     * @param local
     * @param backup
     * @throws InterruptedException
     * @throws ExtIOException
     */
    protected void installJarBackupExisting(final File local, final File backup) throws ExtIOException, InterruptedException {

        logger.info("Replace " + local);

        // If the file already exists, simply move it and backup the relative filename
        // Collect write information
        // Rename the existing file to a backupfolder/a newName
        move(local, backup);

    }

    protected void installJarDif(final String relPath, final String filename) {

    }

    /**
     * Progress goes to a child ModuleProgress of the current one. The file list and server options
     * are reloaded so actions see the current state on disk, and failed cleanups from earlier runs
     * are retried before anything new is installed.
     */
    protected void installPackage(final File file, final boolean awfFormat) throws InstallException, InterruptedException {
        final ModuleProgress mp = new ModuleProgress(moduleProgress);
        mp.setStepVolume(0.1d);
        mp.setStepID(Module.PREPARE_INSTALL);

        long contentSize = this.getUpdate().getPackageResponse().getContentSize();
        if (contentSize > 0) {
            checkFreeDiskSpace(file.getParentFile(), contentSize * 2);
        }

        retryFailedCleanups();

        AWFCInputStream input = null;
        InputStream xzInput = null;
        InputStream fis = null;
        BackupFileWriter backuplist = null;
        File preExtractZip = null;
        boolean deleteFile = false;
        try {

            this.getWorkingDirectory().mkdirs();
            if (isFileListSupportEnabled()) {
                filelist = new FileList(this, pathBuilder.getFilelist(this), this.getLogger());
            }
            serverOptionsManager.init();
            buffer = new byte[64 * 1024];
            // A raw package is AES/CBC-decrypted with the derived key when the response marks it
            // encrypted, then XZ-decompressed. It is decompressed to disk first when more than
            // three times the content size is free, for example over 600 MB for 200 MB of content,
            // and streamed otherwise. With awfFormat the file is read directly as an AWFC archive,
            // as runPackageExtraction produces it.
            if (!awfFormat) {
                fis = new FileInputStream(file);

                if (update.getPackageResponse().isEncrypted()) {
                    final byte[] encryptWith = createKey();
                    IvParameterSpec ivSpec;
                    SecretKeySpec skeySpec;

                    ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                    skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                    xzInput = new XZInputStream(new CipherInputStream(fis, cipher));
                } else {
                    xzInput = new XZInputStream(fis);

                }
                logger.info("Start Extracting..");
                preExtractZip = new File(file.getAbsolutePath() + ".zip");
                logger.info("Free Space: " + preExtractZip.getUsableSpace());
                long usableSpace = preExtractZip.getParentFile().getUsableSpace();
                if (contentSize > 0 && usableSpace > contentSize * 3) {

                    input = preExtract(mp, xzInput, preExtractZip);
                } else {
                    logger.info("Stream Extract Free Space: " + file.getUsableSpace());
                    input = new AWFCInputStream(xzInput);
                }

            } else {
                input = new AWFCInputStream(new BufferedInputStream(new FileInputStream(file)));
            }

            mp.setStepVolume(1.00d);

            this.moduleProgress.setStepID(Module.INSTALLING);
            mp.setStepID(Module.INSTALLING);
            backuplist = new BackupFileWriter(backupFile);

            AWFCEntry entry;
            String signature = null;
            String jarSignature = null;
            clientOptionsMap = new HashMap<String, ClientOptions>();

            long bytesExtracted = 0;
            // Signature entries come before the entry they sign. The stored ".updateSignature" and
            // ".jarSignature" texts apply to the next file or folder and are cleared once it is
            // installed. Removals, client options and server options are handled by their suffix
            // and produce no file of their own.
            while ((entry = input.getNextEntry()) != null) {
                try {
                    if (entry.getSize() > 0) {
                        bytesExtracted += entry.getSize();
                    }
                    this.checkInterruption();
                    String relPath;

                    // Paths are normalized to forward slashes without trailing slashes, so "a\b\"
                    // becomes "a/b".
                    relPath = entry.getPath().replace("\\", "/");
                    while (relPath.endsWith("/")) {
                        relPath = relPath.substring(0, relPath.length() - 1);
                    }

                    logger.info(relPath + " - " + entry.getSize());
                    if (relPath.endsWith(".updateSignature")) {

                        signature = readEntry(input);

                        continue;

                    } else if (relPath.endsWith(".jarSignature")) {

                        jarSignature = readEntry(input);

                        continue;

                    } else if (relPath.endsWith(".removed")) {
                        removeFile(backuplist, input, relPath);
                        continue;
                    } else if (relPath.endsWith(".clientOptions")) {
                        clientOptionsMap.put(relPath, installClientOption(input, relPath, signature));

                        continue;
                    } else if (relPath.endsWith(".serverOptions")) {

                        serverOptionsManager.installServerOption(input, relPath, signature, this.update.getPackageResponse().getDestRevision());
                        continue;

                    } else {
                        if (entry.isFile()) {
                            // A jar is merged as a delta only when a jar signature came before it;
                            // otherwise it is written whole like any other file.
                            if (relPath.endsWith(".jar") && jarSignature != null) {
                                logger.info("Install Jar");
                                installJar(backuplist, input, relPath, signature, jarSignature);
                                jarSignature = null;
                                signature = null;
                            } else {
                                installFile(backuplist, input, relPath, signature);
                                jarSignature = null;
                                signature = null;
                            }
                            continue;

                        } else {

                            if (!pathBuilder.fromRelPath(this, relPath).exists()) {
                                installFolder(backuplist, relPath, signature, true);
                                jarSignature = null;
                                signature = null;
                            }
                        }

                    }

                } finally {
                    // Progress is the sum of positive entry sizes against the content size,
                    // updated even when an entry fails.
                    mp.setStepValue(bytesExtracted, update.getPackageResponse().getContentSize());
                }
            }

            // Set only after every entry succeeded, so the finally block deletes the package file
            // only after a full install.
            deleteFile = true;
        } catch (final FailedActionException e) {
            throw new InstallException(e);
        } catch (final MalformedURLException e) {
            throw new InstallException(e);
        } catch (final IOException e) {
            throw new InstallException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new InstallException(e);
        } catch (final NoSuchPaddingException e) {
            throw new InstallException(e);
        } catch (final InvalidKeyException e) {
            throw new InstallException(e);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new InstallException(e);
        } catch (SignatureViolationException e) {
            throw new InstallException(e);
        } finally {
            this.buffer = null;
            try {
                fis.close();
            } catch (final Throwable e) {
            }
            try {
                input.close();
            } catch (final Throwable e) {

            }
            try {
                backuplist.close();
            } catch (final Throwable e) {
            }
            // The temporary decompressed archive is removed whether or not the install succeeded.
            try {
                if (preExtractZip != null && preExtractZip.exists()) {
                    logger.info("runPackageInstallation " + preExtractZip + " delete preExtractZip: " + preExtractZip.delete());
                }
            } catch (final Throwable e) {
            }
            if (deleteFile) {
                try {
                    deletePackageFileAfterSuccessfulInstallation(file);
                } catch (final Throwable e) {
                }
            }

        }

    }

    /**
     * Deletion errors are swallowed, because a package file left behind does not undo a completed
     * install.
     */
    protected void deletePackageFileAfterSuccessfulInstallation(File file) throws IOException {
        try {
            if (file != null && file.exists()) {
                logger.info("runPackageInstallation " + file + " errorFree, delete it now: " + file.delete());
            }
        } catch (final Throwable e) {
        }
    }

    /**
     * Decompresses the whole stream into preExtractZip through the shared buffer, then reopens it
     * as an AWFC archive. Progress is capped at the content size, and the XZ stream is closed
     * here.
     */
    protected AWFCInputStream preExtract(final ModuleProgress mp, InputStream xzInput, File preExtractZip) throws IOException, InterruptedException {
        logger.info("Pre Extract ");
        mp.setStepVolume(0.4d);

        preExtractZip.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(preExtractZip);

            long total = 0;

            int len;

            while ((len = xzInput.read(buffer)) >= 0) {
                this.checkInterruption();
                out.write(buffer, 0, len);
                total += len;
                mp.setStepValue(Math.min(this.update.getPackageResponse().getContentSize(), total), this.update.getPackageResponse().getContentSize());

            }
        } finally {
            try {
                out.close();
            } catch (Exception e) {

            }
            try {
                xzInput.close();
            } catch (Exception e) {

            }
        }
        logger.info("End Extracting");

        return new AWFCInputStream(new BufferedInputStream(new FileInputStream(preExtractZip)));
    }

    private void retryFailedCleanups() {

        try {

            if (!failedCleanupsFile.exists()) {
                return;
            }
            if (failedCleanupsFile.length() == 0) {
                return;
            }
            logger.info("Try to handle Failed Cleanups");
            int i = 0;
            File tmpFile = new File(failedCleanupsFile.getAbsolutePath() + ".tmp_" + (i++));
            while (tmpFile.exists()) {
                tmpFile = new File(failedCleanupsFile.getAbsolutePath() + ".tmp_" + (i++));

            }
            final BackupFileWriter failedCleanupsWriter = new BackupFileWriter(tmpFile, true);
            final BackupFileReader reader = new BackupFileReader(failedCleanupsFile);
            InstallerAction entry;

            try {
                while ((entry = reader.read()) != null) {
                    try {
                        logger.info(entry.getID() + " " + Arrays.toString(entry.getParameters()));
                        entry.retryFailedcleanup(this, filelist);
                    } catch (CleanupException e) {

                        logger.log(e);
                        failedCleanupsWriter.write(entry);
                    }
                }
            } finally {
                failedCleanupsWriter.close();
                reader.close();
            }
            this.failedCleanupsFile.delete();
            move(tmpFile, failedCleanupsFile);

        } catch (Throwable e) {
            logger.log(e);
        }

    }

    protected void internalWriteRevision() throws ExtIOException {
        // The old revision file is kept as ".tmp" until the new value is written, and moved back
        // on failure, which is then raised. getDestRevision throws for statuses other than EMPTY
        // and URL, which also triggers this rollback.
        final File tmp = new File(revisionFile.getAbsolutePath() + ".tmp");
        // try to backup, if an error occures restore
        try {
            if (revisionFile.exists()) {
                tmp.delete();
                move(revisionFile, tmp);
            }
            try {

                int rev = this.getDestRevision();
                logger.info("Write Revision: " + rev);
                IO.writeStringToFile(revisionFile, rev + "");
                tmp.delete();
            } catch (final Throwable e) {
                // error on write
                // rollback

                revisionFile.delete();

                move(tmp, revisionFile);
                throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);
            }
        } catch (IOException e) {
            throw ExtIOException.getInstance(e, IOExceptionType.LOCAL);
        }

    }

    /**
     * Needs a response without an error, otherwise it throws. EMPTY compares the stored revision
     * with the server's destination (1250 stored and destination 1250 gives true), OK counts as
     * current, and every other status returns false.
     */
    public boolean isAtHead() {
        if (this.update != null && this.update.getErrorResponse() == null) {
            switch (this.update.getResponseStatus()) {
            case EMPTY:
                logger.info(this.getCurrentRevision() + " == " + update.getNoChangesResponse().getDestRevision() + " =?");

                return this.getCurrentRevision() == update.getNoChangesResponse().getDestRevision();

            case OK:
                return true;

            }
            return false;
        } else {
            throw new IllegalStateException("Call runUpdateCheck() first");
        }

    }

    /**
     * Always false here; subclasses can override it.
     */
    public boolean isChangeLogEnabled() {

        return false;

    }

    /**
     * Subclasses return false to skip creating the FileList, which then stays null for cleanup
     * actions.
     */
    protected boolean isFileListSupportEnabled() {
        // enabled by default
        return true;
    }

    public boolean isJarMergingEnabled() {
        return jarMergingEnabled;
    }

    /**
     * Passed to JarDeltaMerge to turn on per-entry logging during jar merges.
     */
    protected boolean isJarUpdateEntryLoggingEnabled() {
        return false;
    }

    public boolean isReverting() {

        return reverting;
    }

    /**
     * Called before an existing jar is moved aside, so subclasses can copy it first.
     */
    protected void jarCopy(final BackupFileWriter backuplist, final File local, final String relPath) throws FailedActionException {

    }

    protected void onFileOrFolderRemoved(final File file, final File removed) throws IOException {

    }

    protected void onFileWritten(final File local, final File backup, final String relPath) throws FileModifyException {

    }

    protected void onFolderCreated(final File folder) throws IOException {

    }

    /**
     * Sleeps for the server's check interval in milliseconds; an interruption ends createPackage
     * with InterruptedException.
     */
    protected void packageWait(final WaitResponse waitResponse) throws InterruptedException {
        Thread.sleep(waitResponse.getCheckInterval());
    }

    /**
     * @param fis
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     * @throws InterruptedException
     */
    public String readInputStreamToString(final InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {

        BufferedReader f = null;
        StringBuilder ret = null;
        try {
            f = new BufferedReader(new InputStreamReader(fis, "UTF8"));
            ret = new StringBuilder();
            final String sep = System.getProperty("line.separator");
            String line;

            while ((line = f.readLine()) != null) {
                if (ret.length() > 0) {
                    ret.append(sep);
                } else if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                ret.append(line);
            }
        } finally {
        }
        return ret.toString();
    }

    /**
     * Any read or parse error gives -1, so a fresh installation counts as revision -1.
     */
    public int readRevision() {

        try {
            return Integer.parseInt(IO.readFileToTrimmedString(revisionFile));
        } catch (final Throwable e) {
            return -1;
        }
    }

    /**
     * The entry's content is the signature for the deletion. For "x.serverOptions.removed" the
     * server option "x" is removed after verification. A file that does not exist with exactly
     * matching case is skipped without any verification. Otherwise it is renamed to the first free
     * "<path>.N.updRemoved", counting from 0 (for example "lib/old.jar.0.updRemoved"), and
     * journalled so revert can restore it.
     */
    protected void removeFile(final BackupFileWriter backuplist, final InputStream input, final String relPath) throws IOException, SignatureViolationException, InterruptedException {
        final String signature = readEntry(input);
        final String filePath = relPath.substring(0, relPath.length() - ".removed".length());
        if (filePath.endsWith(".serverOptions")) {

            // remove serverOptions
            new RemovedFile(signature).verify(this.update.getPackageResponse().getDestRevision(), filePath, publicKey);
            this.serverOptionsManager.removeServerOption(filePath.substring(0, filePath.length() - ".serverOptions".length()));
        } else {

            final File file = convertRelPath(filePath);
            logger.info("Remove Abs.File " + file);
            if (!CrossSystem.caseSensitiveFileExists(file)) {
                return;
            }

            // verify signature for DELETE
            new RemovedFile(signature).verify(this.update.getPackageResponse().getDestRevision(), filePath, publicKey);
            int i = 0;

            File removed = convertRelPath(filePath + "." + (i++) + ".updRemoved");
            while (removed.exists()) {
                removed = convertRelPath(filePath + "." + (i++) + ".updRemoved");
            }
            removeFileBackupExisting(file, removed);

            this.onFileOrFolderRemoved(file, removed);
            backuplist.write(new DeleteFileOrFolderV2(convertToRelPath(removed), filePath));
        }

    }

    /**
     * may be overwritten to handle a backup different than simple rename to new file
     * 
     * @param file
     * @param removed
     * @throws InterruptedException
     * @throws ExtIOException
     */
    protected void removeFileBackupExisting(final File file, final File removed) throws ExtIOException, InterruptedException {

        logger.info("Rename file to " + removed);
        move(file, removed);

    }

    /**
     * @throws RevertException
     *
     */
    private void revert() throws RevertException, InterruptedException {

        // No journal, or an empty one, means nothing is left to undo. Every action is reverted
        // even after others fail, with one exception raised at the end. The journal is deleted in
        // finally even on failure, so a failed revert is not repeated.
        if (!backupFile.exists() || backupFile.length() == 0) {
            return;
        }
        reverting = true;
        this.moduleProgress.setStepID(Module.REVERT);
        BackupFileReader f = null;
        boolean errors = false;
        try {
            f = new BackupFileReader(backupFile);
            InstallerAction entry = null;
            while ((entry = f.read()) != null) {
                entry.setLogger(this.logger);
                this.checkInterruption();
                try {
                    entry.revert(this);
                } catch (final RevertException e) {
                    logger.log(e);
                    logger.info("Could not revert " + entry);
                    errors = true;
                }
                this.moduleProgress.setStepValue(f.getProgress());
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            throw new RevertException(e);
        } finally {
            reverting = false;
            try {
                f.close();
            } catch (final Throwable e) {
            }
            backupFile.delete();
        }

        if (errors) {
            throw new RevertException("Reverting errors occured.check Log");
        }

    }

    /**
     * Errors here are only logged, so the caller rethrows the original install failure rather than
     * a revert error.
     */
    private void revertOnException() {
        try {
            logger.info("Revert Update");
            this.revert();
            if (filelist != null) {
                filelist.revert();
            }
        } catch (final Exception e) {
            // since we have another errorhandler above. the original error will be thrown
            logger.log(e);
        }
    }

    /**
     * @param update
     * @throws TransportException
     */
    private void runChangelogDownload(final Pkg update) throws TransportException {
        // A changelog on the package response is preferred; the wait response's changelog is used
        // only when the package response has none. The text is stored on the response it came
        // from.
        if (update == null) {
            return;
        }
        final PackageResponse pr = update.getPackageResponse();
        final WaitResponse wr = update.getWaitResponse();
        if (pr != null && pr.getChangeLogUrls() != null && pr.getChangeLogUrls().size() > 0) {
            final String txt = this.downloadChangelog(pr.getChangeLogHash(), pr.getChangeLogSize(), pr.getChangeLogUrls());
            pr.setChangelogText(txt);
        } else if (wr != null && wr.getChangeLogUrls() != null && wr.getChangeLogUrls().size() > 0) {
            final String txt = this.downloadChangelog(wr.getChangeLogHash(), wr.getChangeLogSize(), wr.getChangeLogUrls());
            wr.setChangelogText(txt);
        }
    }

    /**
     * @return file to installable package
     * @throws IOException
     * @throws ProxySelectorException
     *
     */
    public File runPackageDownload() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        return runPackageDownload(null);
    }

    /**
     * @param downloadMirror
     * @return file to installable package
     * @throws IOException
     * @throws ProxySelectorException
     *
     */
    public File runPackageDownload(DownloadMirror downloadMirror) throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException, ProxySelectorException {
        // EMPTY means no package is needed: the revision is written and null is returned. URL
        // downloads the package, but a destination older than the installed revision is refused,
        // while an equal one is allowed. Any other status is an illegal state, so createPackage
        // must have reached URL or EMPTY first.
        this.moduleProgress.setStepVolume(0.15);
        switch (this.update.getResponseStatus()) {
        case EMPTY:
            this.moduleProgress.setStepVolume(1.0);
            this.moduleProgress.fillStep();
            this.internalWriteRevision();
            return null;
        case URL:
            if (this.update.getPackageResponse().getDestRevision() < getCurrentRevision()) {
                throw new InstallException("The new Revision " + this.update.getPackageResponse().getDestRevision() + " is not higher than local rev: " + getCurrentRevision());
            }
            this.moduleProgress.setStepVolume(0.35);
            this.moduleProgress.setStepID(Module.DOWNLOAD);

            return this.download(-1, downloadMirror);

        }
        throw new IllegalStateException("Ilegal Response: " + this.update.getResponseStatus());
    }

    public File runPackageExtraction(final File file) throws InterruptedException, InstallException {
        try {
            this.moduleProgress.setStepID(Module.EXTRACTION);
            this.moduleProgress.setStepVolume(0.30d);
            this.checkInterruption();
            long contentSize = this.getUpdate().getPackageResponse().getContentSize();
            if (contentSize > 0) {
                checkFreeDiskSpace(file.getParentFile(), contentSize * 2);
            }

            InputStream xzInput = null;
            InputStream fis = null;
            File preExtractZip = null;
            boolean deleteFile = false;
            try {

                this.getWorkingDirectory().mkdirs();

                fis = new FileInputStream(file);

                if (update.getPackageResponse().isEncrypted()) {
                    byte[] encryptWith;

                    encryptWith = createKey();
                    IvParameterSpec ivSpec;
                    SecretKeySpec skeySpec;

                    ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                    skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");
                    final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                    xzInput = new XZInputStream(new CipherInputStream(fis, cipher));
                } else {
                    xzInput = new XZInputStream(fis);

                }
                logger.info("Start Extracting.." + file);

                this.buffer = new byte[64 * 1024];

                preExtractZip = new File(file.getAbsolutePath() + ".awf");
                logger.info("Extracting to" + preExtractZip + " exists " + preExtractZip.exists());
                logger.info("Free Space: " + preExtractZip.getUsableSpace());

                logger.info("Pre Extract ");

                // A leftover output that cannot be deleted is only logged, because opening the
                // FileOutputStream truncates it anyway.
                if (preExtractZip.exists()) {
                    if (!preExtractZip.delete()) {
                        logger.info("Could not delete existing " + preExtractZip);
                    }
                }

                OutputStream out = null;

                long total = 0;
                try {
                    out = new FileOutputStream(preExtractZip);

                    int len;
                    while ((len = xzInput.read(buffer)) >= 0) {
                        this.checkInterruption();
                        if (len > 0) {
                            out.write(buffer, 0, len);
                        }
                        total += len;
                        this.moduleProgress.setStepValue(Math.min(this.update.getPackageResponse().getContentSize(), total), this.update.getPackageResponse().getContentSize());

                    }
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {

                    }
                    try {
                        xzInput.close();
                    } catch (Exception e) {

                    }
                }
                logger.info("End Extracting " + total);

                deleteFile = true;
                return preExtractZip;
            } catch (final MalformedURLException e) {
                throw new InstallException(e);
            } catch (final IOException e) {
                throw new InstallException(e);
            } catch (final NoSuchAlgorithmException e) {
                throw new InstallException(e);
            } catch (final NoSuchPaddingException e) {
                throw new InstallException(e);
            } catch (final InvalidKeyException e) {
                throw new InstallException(e);
            } catch (final InvalidAlgorithmParameterException e) {
                throw new InstallException(e);
            } finally {
                this.buffer = null;
                try {
                    fis.close();
                } catch (final Throwable e) {
                }

                if (deleteFile) {
                    file.delete();
                }

            }
        } catch (InterruptedException e) {
            logger.log(e);
            throw e;
        } catch (final RuntimeException e) {
            logger.log(e);
            throw e;
        } finally {
            this.moduleProgress.fillStep();
        }

    }

    /**
     * Installs the given package file.
     */
    public void runPackageInstallation(final File file) throws InterruptedException, InstallException {
        this.runPackageInstallation(file, false);

    }

    /**
     * First replays any journal left by an earlier incomplete run; revert errors are only logged.
     * Then come the install, the extension manager and server options, and last the client options
     * and cleanup. Cleanup errors are swallowed because the affected actions are already recorded
     * for retry. Interruptions, runtime errors and install errors revert the journal and are
     * rethrown.
     */
    public void runPackageInstallation(final File file, boolean awfFormat) throws InterruptedException, InstallException {

        try {
            this.checkInterruption();
            this.moduleProgress.setStepID(Module.PREPARE_INSTALL);
            this.moduleProgress.setStepVolume(0.2d);

            try {
                this.revert();
            } catch (RevertException e1) {
                logger.log(e1);
                this.checkInterruption();

            }
            this.moduleProgress.setStepVolume(0.55d);
            // install
            installPackage(file, awfFormat);

            this.moduleProgress.setStepVolume(0.5d);
            try {
                extensionManager.runInstallation(serverOptionsManager, backupFile);
                serverOptionsManager.save();
            } catch (InstallException e) {
                throw e;
            } catch (final Exception e) {
                throw new InstallException(e);
            }
            this.moduleProgress.setStepVolume(1.0d);

            try {
                applyClientOptions(clientOptionsMap);
                cleanup(clientOptionsMap);

            } catch (CleanupException e) {

            }
            this.moduleProgress.fillStep();

        } catch (final InterruptedException e) {
            logger.log(e);
            this.moduleProgress.setStepVolume(1.0d);
            revertOnException();
            throw e;
        } catch (final RuntimeException e) {
            logger.log(e);
            this.moduleProgress.setStepVolume(1.0d);
            revertOnException();
            throw e;
        } catch (final InstallException e) {
            logger.log(e);
            this.moduleProgress.setStepVolume(1.0d);
            revertOnException();
            throw e;
        } finally {
            this.moduleProgress.fillStep();
        }

    }

    /**
     * @param ms
     * @return measured download speed in bytes per second, -1 if no package is available
     * @throws IOException
     * @throws ProxySelectorException
     *
     */
    public long runPackageSpeedtest(int ms) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException, ProxySelectorException {
        // Downloads the package with a time limit; when the limit is reached the progress callback
        // interrupts the thread. That interruption is cleared and the measured speed returned. An
        // interruption before the limit, or one with no speed measured, is rethrown. The partial
        // file stays on disk for the real download, and -1 is returned when no package URL is
        // available.
        this.moduleProgress.setStepVolume(0.15);
        switch (this.update.getResponseStatus()) {
        case URL:
            if (this.update.getPackageResponse().getDestRevision() < getCurrentRevision()) {
                throw new InstallException("The new Revision " + this.update.getPackageResponse().getDestRevision() + " is not higher than local rev: " + getCurrentRevision());
            }
            this.moduleProgress.setStepVolume(0.35);
            this.moduleProgress.setStepID(Module.SPEEDTEST);
            downloadSpeedBps = -1;
            long t = System.currentTimeMillis();
            try {
                this.download(ms, null);
            } catch (InterruptedException e) {
                Thread.interrupted();
                if (downloadSpeedBps < 0 || System.currentTimeMillis() - t < ms) {
                    throw e;
                }
            }
            return downloadSpeedBps;
        }
        return -1;
    }

    /**
     * @param updateServer
     * @throws InterruptedException
     * @throws PackageCreateException
     * @throws ServerLockedException
     * @throws ExtIOException
     * @throws LastChanceException
     */
    public void runUpdateCheck(String updateServer) throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException {
           // The server is switched only for this request and restored in finally, so the caller
           // must store the server itself if it should stay. The UID is loaded or fetched before
           // the request.
           String before= getUpdateServer();
           try {
        currentUpdateServer=updateServer;
        this.updateUID();
        this.update = get(createPkgRequest());
        return ;
           }finally {

               currentUpdateServer=before;
           }
     
    }

    /**
     * @throws TransportException
     * @throws InterruptedException
     * @throws PackageCreateException
     * @throws ExtIOException
     * @throws LastChanceException
     * @throws ServerLockedException
     * @throws ProxySelectorException
     *
     */
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, ProxySelectorException {
        // The first attempt suppresses proxy authentication and no-connection dialogs for this
        // thread. Any failure other than interruption leads to one retry with the dialogs allowed.
        // After that the status is acted on: LASTCHANCE throws, EMPTY writes the revision, and a
        // locked server or any other error throws.
        httpClient.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
        httpClient.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
        try {
            this.runPackageRequestAndServerSelection();
        } catch (InterruptedException e) {
            throw e;
        } catch (final Throwable e) {
            httpClient.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(true);
            httpClient.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(true);
            this.runPackageRequestAndServerSelection();

        }
        httpClient.getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);
        httpClient.getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);

        this.runChangelogDownload(this.update);
        if (this.update.getResponseStatus() == ResponseStatus.LASTCHANCE) {
            throw new LastChanceException(this.update);

        } else if (this.update.getResponseStatus() == ResponseStatus.EMPTY) {
            this.internalWriteRevision();
        }

        this.checkLocked(update);
        if (this.update.getResponseStatus() == ResponseStatus.ERROR) {
            throw new PackageCreateException(this.update);
        }
    }

    /**
     * Tries the last working server first and then every other configured server in order. The
     * first success becomes the current server. A proxy or interruption cause ends the search at
     * once, and otherwise the first failure recorded is rethrown after all servers fail.
     */
    protected void runPackageRequestAndServerSelection() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, ExtIOException, UpdateServerOfflineException, ProxySelectorException {
        Exception exception = null;
        String latestActive = getUpdateServer();
        try {
            if (latestActive != null) {
                runUpdateCheck(latestActive);
                return;
            }
        } catch (UpdateServerOfflineException e) {
            logger.log(e);
            if (exception == null) {
                exception = e;
            }
        } catch (TransportException e) {
            logger.log(e);
            if (exception == null) {
                exception = e;
            }

        }
        for (String s : updateServers) {
            // the last used update server has already been tried
            if (StringUtils.equals(latestActive, s)) {
                continue;
            }

            try {
                runUpdateCheck(s);
                // set current update Server to success server
                this.currentUpdateServer = s;
                return;
            } catch (UpdateServerOfflineException e) {
                if (exception == null) {
                    exception = e;
                }
            } catch (TransportException e) {
                logger.log(e);
                if (exception == null) {
                    exception = e;
                }
                ProxySelectorException pse = Exceptions.getInstanceof(e, ProxySelectorException.class);

                if (pse != null) {
                    throw pse;
                }
                InterruptedException in = Exceptions.getInstanceof(e, InterruptedException.class);
                if (in != null) {
                    throw in;
                }
            }
        }
        if (exception != null) {
            if (exception instanceof UpdateServerOfflineException) {
                throw (UpdateServerOfflineException) exception;
            } else if (exception instanceof TransportException) {
                throw (TransportException) exception;
            } else {
                throw new WTFException(exception);
            }
        } else {
            throw new WTFException("Could not Reach UpdateServer");
        }
    }

    /**
     * @param b
     */
    public void setJarMergingEnabled(final boolean b) {
        this.jarMergingEnabled = b;
    }

    /**
     * @param logger
     *            the logger to set
     */
    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    /**
     * @param moduleProgress
     *            the moduleProgress to set
     */
    public void setModuleProgress(final ModuleProgress moduleProgress) {
        this.moduleProgress = moduleProgress;
    }

    /**
     * @param runType
     *            the runType to set
     */
    public void setRunType(final RunType runType) {
        this.runType = runType;
    }

    public void setUpdate(final Pkg update) {
        this.update = update;
    }

    /**
     * A stored id without "_" is thrown away and replaced. A new id is requested from the server
     * and saved with IO.secureWrite, and a save failure is reported as TransportException.
     */
    private void updateUID() throws TransportException {
        final File file = uidFile;
        if (file.exists()) {
            try {
                this.uid = IO.readFileToTrimmedString(file);
                logger.info("FUID: " + uid);
            } catch (final IOException e) {
                this.getLogger().log(e);
            }
        }
        if (this.uid != null && !this.uid.contains("_")) {
            this.uid = null;
        }
        if (StringUtils.isEmpty(this.uid)) {

            this.uid = get(new UID());
            logger.info("RUID: " + uid);
            try {
                IO.secureWrite(file, this.uid.getBytes("UTF-8"));
            } catch (final UnsupportedEncodingException e) {
                throw new TransportException(e);
            } catch (final IOException e) {
                throw new TransportException(e);
            }

        }

    }

    /**
     * Public entry to internalWriteRevision; it needs a current response with status EMPTY or URL.
     */
    public void writeRevisionFile() throws ExtIOException {
        internalWriteRevision();

    }
}
