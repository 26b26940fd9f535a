package org.jalvirix.updatesys.client;

public abstract class Setup {

    /**
     * @return the Base64 X.509 RSA public key that signs the update files, or null
     */
    public abstract String getPublicSignatureKey();

    public abstract String[] getUpdateServers();

    /**
     * @return the folder the updates install into; relative to the application's home, null for
     *         the home itself
     */
    public abstract String getWorkingDirectory();

    public abstract String getApplicationIdentifier();

    public abstract String getUpdaterIdentifier();

    public abstract int getMaxDownloadRetriesPerMirror();
}
