package org.fenreto.updatev2.gui;

/**
 * Options of the look and feel in use.
 */
public class LAFOptions {

    public static class LAFSettings {

        public String getIconSetID() {
            return "standard";
        }
    }

    private static LAFOptions INSTANCE;

    private final LAFSettings cfg = new LAFSettings();

    /**
     * Every look and feel uses the standard icon set.
     */
    public static synchronized void init(final String laf) {
        INSTANCE = new LAFOptions();
    }

    public static synchronized LAFOptions getInstance() {
        return INSTANCE;
    }

    public LAFSettings getCfg() {
        return cfg;
    }
}
