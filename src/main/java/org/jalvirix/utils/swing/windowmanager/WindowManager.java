/*
 * Shared helper that shows windows and then raises them, optionally with focus, and maps frame
 * extended states to an enum; setVisible calls setZState only when showing.
 */
package org.jalvirix.utils.swing.windowmanager;

import java.awt.Frame;
import java.awt.Window;

/**
 * Shows, raises and sizes windows.
 */
public class WindowManager {

    public enum FrameState {
        TO_FRONT,
        TO_FRONT_FOCUSED
    }

    public enum WindowExtendedState {
        NORMAL(Frame.NORMAL),
        ICONIFIED(Frame.ICONIFIED),
        MAXIMIZED_BOTH(Frame.MAXIMIZED_BOTH);

        private final int id;

        WindowExtendedState(final int id) {
            this.id = id;
        }

        public static WindowExtendedState get(final int state) {
            // Only exact matches count: partial or combined states such as Frame.MAXIMIZED_HORIZ
            // (2) fall back to NORMAL.
            for (final WindowExtendedState s : values()) {
                if (s.id == state) {
                    return s;
                }
            }
            return NORMAL;
        }
    }

    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public void setVisible(final Window w, final boolean visible, final FrameState state) {
        w.setVisible(visible);
        if (visible) {
            setZState(w, state);
        }
    }

    public void setZState(final Window w, final FrameState state) {
        w.toFront();
        // toFront alone may leave focus elsewhere; TO_FRONT_FOCUSED also asks for it.
        if (state == FrameState.TO_FRONT_FOCUSED) {
            w.requestFocus();
        }
    }

    public void setExtendedState(final Window w, final WindowExtendedState state) {
        // Only frames have an extended state; dialogs and other windows are left as they are.
        if (w instanceof Frame) {
            ((Frame) w).setExtendedState(state.id);
        }
    }
}
