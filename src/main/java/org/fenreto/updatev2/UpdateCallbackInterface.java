package org.fenreto.updatev2;

import javax.swing.ImageIcon;

import org.jalvirix.utils.swing.locator.Locator;

public interface UpdateCallbackInterface {
    public void updateGuiIcon(ImageIcon icon);

    public void updateGuiText(String text);

    public void updateGuiProgress(double progress);

    /**
     * @return where the update window goes, null for its own remembered place
     */
    public Locator getGuiLocator();
}
