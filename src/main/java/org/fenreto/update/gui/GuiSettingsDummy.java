package org.fenreto.update.gui;

import org.jalvirix.storage.Storable;

/**
 * The part of the application's GUI settings that the updater reads.
 */
public class GuiSettingsDummy implements Storable {

    private String lookandfeel;

    public String getLookandfeel() {
        return lookandfeel;
    }

    public void setLookandfeel(final String lookandfeel) {
        this.lookandfeel = lookandfeel;
    }
}
