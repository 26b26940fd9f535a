package org.jalvirix.uio;

import org.jalvirix.utils.swing.dialog.AbstractDialog;

/**
 * Shows dialogs to the user and hands them back as their answer's interface.
 */
public class UIOManager {

    public static final int        BUTTONS_HIDE_CANCEL = 1 << 4;

    private static final UIOManager INSTANCE            = new UIOManager();

    public static UIOManager I() {
        return INSTANCE;
    }

    public <T> T show(final Class<T> answer, final AbstractDialog dialog) {
        dialog.displayDialog();
        return answer.cast(dialog);
    }
}
