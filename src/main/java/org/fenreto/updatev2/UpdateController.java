package org.fenreto.updatev2;

import javax.swing.ImageIcon;

import org.fenreto.update.UpdateManager;
import org.jalvirix.utils.swing.locator.Locator;

/**
 * The running application's side of the updater: SecondLevelLauncher hands it the update manager
 * once the application runs. The application keeps no window of its own for the update state, so
 * this handler keeps nothing of what it is handed, and the update window stays where it
 * remembers.
 */
public class UpdateController implements UpdateCallbackInterface {
    private static final UpdateController INSTANCE = new UpdateController();

    public static UpdateController getInstance() {
        return INSTANCE;
    }

    public void setHandler(final UpdateManager manager, final UpdateSettings settings, final String appID, final String updaterID) {
    }

    @Override
    public void updateGuiIcon(final ImageIcon icon) {
    }

    @Override
    public void updateGuiText(final String text) {
    }

    @Override
    public void updateGuiProgress(final double progress) {
    }

    @Override
    public Locator getGuiLocator() {
        return null;
    }
}
