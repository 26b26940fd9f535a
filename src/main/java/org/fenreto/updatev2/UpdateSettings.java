package org.fenreto.updatev2;

/**
 * cfg/org.fenreto.updatev2.UpdateSettings.json; the update server stand-in writes the server list
 * and its public key there.
 */
public interface UpdateSettings {
    /**
     * @return the update servers, e.g. "http://127.0.0.1:18300"
     */
    public String[] getUpdateServers();

    /**
     * @return the Base64 X.509 RSA key that checks the signatures of the update files
     */
    public String getPublicSignatureKey();

    public default boolean isAutoUpdateCheckEnabled() {
        return true;
    }

    public boolean isUpdateGuiAlwaysOnTop();
}
