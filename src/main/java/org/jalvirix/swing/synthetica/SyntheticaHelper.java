/*
 * Installs a look and feel by class name through Swing's UIManager; the settings passed to the
 * constructor are not read.
 */
package org.jalvirix.swing.synthetica;

import javax.swing.UIManager;

import org.fenreto.updatev2.gui.LAFOptions;

/**
 * Sets a Synthetica look and feel.
 */
public class SyntheticaHelper {

    public SyntheticaHelper(final LAFOptions.LAFSettings cfg) {
    }

    public void load(final String laf) throws Exception {
        UIManager.setLookAndFeel(laf);
    }
}
