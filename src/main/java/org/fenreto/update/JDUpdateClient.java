/*
 * Update client that adds pending-package handling and extension tracking to the library's
 * UpdateClient. Downloaded .awf packages with a matching .info file wait in the temp "update"
 * folder; getAWFFilesToInstall validates them, sorts them by timestamp and keeps the run whose
 * revisions connect, and readRevision and the package request use that run to report the revision
 * and extension lists as they will be once the pending packages are installed.
 * runPackageInstallation installs one package and then records the extensions its info lists,
 * while the install hooks log every path touched into an InstallLog that reset replaces before
 * each installation.
 */
package org.fenreto.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.fenreto.updatev2.InstallLog;

public class JDUpdateClient extends UpdateClient {

    /**
     * Decides the installed state of five bundled extensions from whether their jars exist under
     * "extensions/", and applies extension changes taken from a package's info.
     */
    public static final class JDExtensionManager extends ExtensionManager {
        public JDExtensionManager(UpdateClient updateClient) {
            super(updateClient);
        }

        public void init() throws IOException {
            // super.init runs first so the jar checks below decide the state of these five ids.
            super.init();

            if (Application.getResource("extensions/JDChat.jar").exists()) {
                markInstalled("chat");

            } else {
                markUninstalled("chat");

            }
            if (Application.getResource("extensions/translator.jar").exists()) {
                markInstalled("translator");

            } else {
                markUninstalled("translator");

            }
            if (Application.getResource("extensions/FolderWatch.jar").exists()) {
                markInstalled("folderwatch");

            } else {
                markUninstalled("folderwatch");

            }
            if (Application.getResource("extensions/EventScripter.jar").exists()) {
                markInstalled("eventscripter");

            } else {
                markUninstalled("eventscripter");

            }
            if (Application.getResource("extensions/Scheduler.jar").exists()) {
                markInstalled("scheduler");

            } else {
                markUninstalled("scheduler");

            }
            logger.info("Installed Extensions: " + this._getInstalled());

        }

        public void setRequestsDone() {

        }

        /**
         * A null list is ignored; each id is marked installed in list order.
         */
        public synchronized void setInstalled(ArrayList<String> installExtensions) {
            if (installExtensions != null) {
                for (String extension : installExtensions) {
                    markInstalled(extension);
                }
            }
        }

        public synchronized void setUninstalled(ArrayList<String> uninstallExtensions) {
            if (uninstallExtensions != null) {
                for (String extension : uninstallExtensions) {
                    markUninstalled(extension);
                }
            }
        }

        /**
         * Each id gets a fresh-install request; a null array does nothing.
         */
        public synchronized void requestFullExtensionUpdate(String... ids) {
            if (ids != null) {
                for (String id : ids) {
                    requestFreshInstall(id);

                }
            }

        }

    }

    private LaunchState      launchState = LaunchState.START;
    private boolean          updaterCheckEnabled;
    /**
     * Collects the relative paths touched by the current installation; reset replaces it with an
     * empty log.
     */
    private InstallLog       installLog;

    public InstallLog getInstallLog() {
        return installLog;
    }

    public void setUpdaterCheckEnabled(boolean updaterCheckEnabled) {
        this.updaterCheckEnabled = updaterCheckEnabled;
    }

    public JDUpdateClient(final Setup setup, final ImplBuilder b) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        super(setup, b);
        // Ensures installLog is set once construction finishes.
        reset();
    }

    protected ExtensionManager createExtensionManager() {
        return new JDExtensionManager(this);
    }

    public JDExtensionManager getExtensionManager() {
        return (JDExtensionManager) super.getExtensionManager();
    }

    /**
     * Reads the JSON .info file next to the package; a missing file or any read or parse failure
     * becomes an InstallException before anything is installed, so info is never null after the
     * try.
     */
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        Info info = null;
        try {
            File infoFile = new File(file.getAbsolutePath() + ".info");
            if (!infoFile.exists()) {
                throw new InstallException("InfoFile is missing: " + infoFile);
            }
            info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>() {
            });
        } catch (Exception e) {
            throw new InstallException(e);

        }
        // A fresh log is started so it lists only the paths of this package.
        reset();
        super.runPackageInstallation(file, awfFormat);
        // Runs only after super.runPackageInstallation returns; if it throws, the extension states
        // stay as they were.
        getExtensionManager().setInstalled(info.getInstallExtensions());
        getExtensionManager().setUninstalled(info.getUninstallExtensions());

    }

    public void reset() {
        installLog = new InstallLog();
    }

    protected boolean isJarUpdateEntryLoggingEnabled() {
        return true;
    }

    /**
     * Creates an empty marker file in the temp "update" folder whose name carries the application
     * id, the destination revision, readRevision, which here includes pending packages, and the
     * current time; an existing file is left as is.
     */
    protected void internalWriteRevision() throws ExtIOException {
        File dummyFile = Application.getTempResource("update/id=" + getSetup().getApplicationIdentifier() + "_jm=false" + "_dr=" + getDestRevision() + "_sr=" + readRevision() + "_ct=" + System.currentTimeMillis() + ".awf");
        if (!dummyFile.exists()) {
            try {
                // createNewFile returns false when another process created the file in the
                // meantime, which is reported as a local I/O error.
                if (dummyFile.createNewFile() == false) {
                    throw new ExtIOException("Could not create File", ExtIOException.IOExceptionType.LOCAL, dummyFile.getAbsolutePath());
                }
            } catch (IOException e) {
                throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
            }
        }

    }

    /**
     * Builds the package request with its extension lists adjusted for packages already downloaded
     * but not yet installed, so the server is not asked again for extension changes those packages
     * will make.
     */
    protected Pkg createPkgRequest() {
        return new Pkg(this) {
            private HashMap<String, Integer> installExtensionsInAWF;
            private HashMap<String, Integer> uninstallExtensionsInAWF;
            {
                // This call also deletes any pending package whose info file fails validation.
                List<AWFUpdatePackage> readyToInstall = getAWFFilesToInstall();
                installExtensionsInAWF = new HashMap<String, Integer>();
                uninstallExtensionsInAWF = new HashMap<String, Integer>();
                // pre update. make sure, that extensions in update files will be installed and uninstalled
                if (readyToInstall != null) {
                    for (AWFUpdatePackage p : readyToInstall) {

                        // A null or failing extension list in one package's info is printed and
                        // skipped; the uninstall loop below still runs for that package.
                        try {
                            for (String id : p.getInfo().getInstallExtensions()) {
                                Integer old = installExtensionsInAWF.get(id);
                                if (old == null || old < p.getInfo().getDestRevision()) {
                                    installExtensionsInAWF.put(id, p.getInfo().getDestRevision());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            for (String id : p.getInfo().getUninstallExtensions()) {
                                Integer old = uninstallExtensionsInAWF.get(id);
                                if (old == null || old < p.getInfo().getDestRevision()) {
                                    uninstallExtensionsInAWF.put(id, p.getInfo().getDestRevision());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Installed extensions plus requested installs, minus requested uninstalls and minus
            // ids whose newest pending uninstall is later than their newest pending install.
            @Override
            public List<String> getEidList() {

                ArrayList<String> ret = new ArrayList<String>();
                for (String s : getExtensionManager().getInstalled()) {
                    if (getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // For example uninstall at 20 and install at 15 drops the id, since 20 > 15;
                    // install at 20 and uninstall at 15 keeps it.
                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;

                    }
                    ret.add(s);
                }
                for (String s : getExtensionManager().getRequestedInstalls()) {
                    if (getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;

                    }
                    ret.add(s);
                }
                return ret;

            }

            // Ids from eip, minus those a pending package already installs; install wins a tie, so
            // install and uninstall both at 15 skips the id.
            @Override
            public List<String> getEipList() {

                ArrayList<String> ret = new ArrayList<String>();
                for (String s : eip) {

                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // Matches an install at 15 with no pending uninstall, or with an uninstall at
                    // 15 or lower.
                    if (installRev != null && (uninstallRev == null || uninstallRev <= installRev)) {
                        // already installed by a pending package
                        continue;
                    }
                    ret.add(s);
                }

                return ret;

            }

            // Ids from eir, minus those a pending package already uninstalls, then minus
            // everything still in the install list, so no id is both installed and uninstalled.
            @Override
            public List<String> getEirList() {
                ArrayList<String> ret = new ArrayList<String>();
                for (String s : eir) {

                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // Uninstall also wins a tie here: install and uninstall both at 15 counts as
                    // already uninstalled.
                    if (uninstallRev != null && (installRev == null || installRev <= uninstallRev)) {
                        // already uninstalled by a pending package
                        continue;
                    }
                    ret.add(s);
                }
                ret.removeAll(getEipList());
                return ret;

            }

            @Override
            public int getDstUrlParameter() {

                if (getEip().size() <= 0 && getEirList().size() != 0) {

                }
                return super.getDstUrlParameter();
            }

        };
    }

    /**
     * Returns the pending packages that can be applied one after another, oldest first by
     * timestamp; an empty list when there are none or the folder cannot be listed.
     */
    public List<AWFUpdatePackage> getAWFFilesToInstall() {

        File[] awfs = Application.getTempResource("update").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Only regular .awf files that have a .info file next to them are considered.
                return name.endsWith(".awf") && new File(dir, name).isFile() && new File(dir, name + ".info").exists();
            }
        });
        ArrayList<AWFUpdatePackage> list = new ArrayList<AWFUpdatePackage>();
        if (awfs != null) {
            for (File awf : awfs) {
                File infoFile = new File(awf.getAbsolutePath() + ".info");
                try {
                    Info info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>() {
                    });
                    // Revisions below -1, a negative timestamp or an info whose file name differs
                    // from the package name reject the package.
                    if (info.getSourceRevision() < -1 || info.getDestRevision() < -1 || info.getTimestamp() < 0) {
                        throw new Exception("Invalid Naming: " + awf.getName());
                    }
                    if (!info.getFile().equals(awf.getName())) {
                        throw new Exception("Invalid Naming: " + awf.getName());
                    }
                    AWFUpdatePackage awfp = new AWFUpdatePackage(awf, info);
                    list.add(awfp);
                } catch (Exception e) {
                    // A rejected package is removed from disk together with its info file, so it
                    // is not read again.
                    infoFile.delete();
                    awf.delete();
                    e.printStackTrace();
                }
            }
        }
        Collections.sort(list, new Comparator<AWFUpdatePackage>() {

            @Override
            public int compare(AWFUpdatePackage o1, AWFUpdatePackage o2) {
                return new Long(o1.getInfo().getTimestamp()).compareTo(new Long(o2.getInfo().getTimestamp()));
            }
        });

        ArrayList<AWFUpdatePackage> ret = new ArrayList<AWFUpdatePackage>();
        // -1 marks that no package has been taken yet, so the first package after sorting is
        // always accepted.
        int rev = -1;

        for (AWFUpdatePackage pkg : list) {
            // Each later package is taken only if its getsRev is no higher than the previous
            // getdRev; the first one that is not ends the scan. With getsRev/getdRev pairs 10/12,
            // 12/15, 20/22 the first two are returned and 20 > 15 stops at the third.
            if (pkg.getsRev() <= rev || rev < 0) {

                rev = pkg.getdRev();
                ret.add(pkg);

            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Base revision without pending packages, unlike readRevision.
     */
    public int readSuperRevision() {

        return super.readRevision();
    }

    /**
     * Reports the revision the installation will have after the pending chain is applied, if the
     * chain starts at or below the installed revision.
     */
    public int readRevision() {
        int revision = super.readRevision();

        List<AWFUpdatePackage> lst = getAWFFilesToInstall();
        if (lst.size() == 0) {
            return revision;
        } else {
            // With installed revision 11 and a chain going 10→12→15, 10 <= 11 so 15 is returned;
            // if the chain started at 13, 11 would be returned. Math.max keeps the installed
            // revision when the chain ends below it.
            if (lst.get(0).getsRev() <= revision) {
                return Math.max(lst.get(lst.size() - 1).getdRev(), revision);
            } else {
                return revision;
            }
        }

    }

    public void cleanUp() {
    }

    /**
     * Each installed, removed or jar-installed path is added to the log before the base class
     * handles it.
     */
    protected java.util.ArrayList<InstallerAction> installFile(org.jalvirix.updatesys.client.install.BackupFileWriter backuplist, java.io.InputStream input, java.lang.String relPath, java.lang.String signature) throws org.jalvirix.updatesys.client.FailedActionException {
        if (installLog != null) {
            installLog.add(relPath);
        }
        return super.installFile(backuplist, input, relPath, signature);
    }

    protected void removeFile(org.jalvirix.updatesys.client.install.BackupFileWriter backuplist, java.io.InputStream input, java.lang.String relPath) throws IOException, SignatureViolationException, InterruptedException {
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.removeFile(backuplist, input, relPath);
    }

    /**
     * Only records a "JD: " entry with the path and file name; nothing is handed to the base
     * class.
     */
    protected void installJarDif(String relPath, String filename) {
        if (installLog != null) {
            installLog.add("JD: " + relPath + "/" + filename);
        }
    }

    protected void installFolder(org.jalvirix.updatesys.client.install.BackupFileWriter backuplist, java.lang.String relPath, java.lang.String signature, boolean validateSignature) throws org.jalvirix.updatesys.client.FailedActionException {
        super.installFolder(backuplist, relPath, signature, validateSignature);
    }

    protected void installJar(final org.jalvirix.updatesys.client.install.BackupFileWriter backuplist, final java.io.InputStream input, final java.lang.String relPath, final java.lang.String signature, final java.lang.String jarSignature) throws org.jalvirix.updatesys.client.FailedActionException {
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.installJar(backuplist, input, relPath, signature, jarSignature);

    }

    public void setLaunchState(LaunchState launchState) {
        this.launchState = launchState;
    }

    public boolean isUpdaterCheckEnabled() {

        return updaterCheckEnabled;
    }

    protected boolean isFileListSupportEnabled() {

        return super.isFileListSupportEnabled();
    }

    /**
     * Writes the revision as decimal text encoded in UTF-8 to the revision file through
     * IO.secureWrite; any failure becomes a local ExtIOException.
     */
    public void writeSuperRevision(int revision) throws ExtIOException {
        try {
            IO.secureWrite(getRevisionFile(), ("" + revision).getBytes("UTF-8"));
        } catch (Exception e) {
            throw ExtIOException.getInstance(e, ExtIOException.IOExceptionType.LOCAL);
        }
    }

}
