package org.jalvirix.updatesys.client.install;

import java.util.Arrays;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.logging2.ConsoleLogImpl;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * During the update installation process, a list of these actions is created to file. if
 * the anything fails, this list is read reversed and every entry is reverted
 * if the installation was successfull, this list is read, and every entry that produced backup
 * files has to be cleaned up now
 * 
 */
public abstract class InstallerAction {
    /**
     * A console logger shared by all actions until setLogger replaces it.
     */
    private static final LogInterface DEFAULT_LOGGER = new ConsoleLogImpl();

    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }

    protected LogInterface logger = DEFAULT_LOGGER;

    /**
     * The hash is the ID followed by each parameter on its own CRLF-separated line. A null
     * parameter appends "null".
     */
    @Override
    public int hashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(getID());
        for (String s : getParameters()) {
            sb.append("\r\n");
            sb.append(s);
        }
        return sb.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof InstallerAction) {
            return getID().equals(((InstallerAction) obj).getID()) && Arrays.equals(getParameters(), ((InstallerAction) obj).getParameters());
        }
        return false;
    }

    /**
     * Revert this to the old state
     * 
     * @param client
     * 
     * @throws RevertException
     */
    public abstract void revert(UpdateClient client) throws RevertException;

    /**
     * The id that is used to find the class during the installation process
     * 
     * @return
     */
    public abstract String getID();

    /**
     * the parameters of this action
     * 
     * @return
     */
    public abstract String[] getParameters();

    /**
     * Installation was successfull. remove any backupfiles now.
     * 
     * @param client
     * @param filelist
     * 
     * @throws CleanupException
     */
    public abstract void cleanup(final UpdateClient client, final FileList filelist) throws CleanupException;



    /**
     * an optional unique id for this action, null by default
     * 
     * @return
     */
    public String createUniqueID() {
        // Returning null means the action has no unique id.
        return null;
    }
    
    /**
     * Retries a failed cleanup. Runs cleanup by default.
     * 
     * @param client
     * @param filelist
     * @throws CleanupException
     */
    public void retryFailedcleanup(final UpdateClient client, final FileList filelist) throws CleanupException {
     // Subclasses override this when running cleanup a second time would not suit them.
     // NewFileInstallAction, for example, only re-adds the file if it still exists.
     cleanup(client, filelist);   
    }

}
