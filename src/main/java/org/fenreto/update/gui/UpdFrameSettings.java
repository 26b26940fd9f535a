package org.fenreto.update.gui;

/**
 * Settings of the update window (cfg/org.fenreto.update.gui.UpdFrameSettings.json).
 */
public interface UpdFrameSettings {
}
