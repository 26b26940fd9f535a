/*
 * Adapts the updater's UIInterface to an UpdateGui window that exists only while it is shown. Each
 * state setter passes the value to the manager's handler when there is one, caches it, and applies
 * it to the frame if a frame exists. getGui builds the frame on the event dispatch thread and
 * replays the cached values into it. Hiding disposes the frame and drops it, so the next show
 * builds a new one. A separate one-second Swing timer drives the polling callbacks.
 */
package org.fenreto.update.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.Timer;

import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.swing.EDTHelper;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.dialog.AbstractDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.windowmanager.WindowManager;
import org.fenreto.update.UIInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.UpdateCallbackInterface;

/**
 * Creates the UpdateGui frame lazily. Icon, text and progress are always passed to the handler.
 * They are stored and applied when a frame is created.
 */
public class UpdateGuiWrapper implements UIInterface {

    private UpdateManager manager;
    private Timer         pollTimer;
    private double        progress;
    private String        text;
    private ImageIcon     icon;

    public UpdateGuiWrapper(UpdateManager updateManager) {
        this.manager = updateManager;
    }

    @Override
    public void startPoll(final PollCallback pollCallback) {
        // This is a Swing timer, so pollCallback runs on the event dispatch thread every second
        // until stopPoll.
        pollTimer = new Timer(1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                pollCallback.run();
            }
        });
        pollTimer.setRepeats(true);
        pollTimer.start();
    }

    @Override
    public void stopPoll() {
        if (pollTimer != null) {
            pollTimer.stop();
        }
        // Calling this without a running poll only clears the field.
        pollTimer = null;
    }

    @Override
    public void setIcon(ImageIcon icon) {
        if (manager.getHandler() != null) {
            manager.getHandler().updateGuiIcon(icon);
        }
        // Stored for the next frame.
        this.icon = icon;
        // Without a frame, only the handler and the cache are updated; getGui applies the cached
        // icon later.
        if (gui == null) {
            return;
        }

        getGui().setIcon(icon);

    }

    @Override
    public void setText(String text) {
        UpdateCallbackInterface handler = manager.getHandler();
        if (handler != null) {
            handler.updateGuiText(text);
        }
        this.text = text;
        if (gui == null) {
            return;
        }

        getGui().setText(text);

    }

    @Override
    public void setProgress(double d) {
        if (manager.getHandler() != null) {

            manager.getHandler().updateGuiProgress(d);

        }
        // A newly created frame starts from this cached progress.
        progress = d;
        if (gui == null) {
            return;
        }
        getGui().setProgress(d);

    }

    @Override
    public void onHead() {
        // Marks the finished state: the button gets the close label and progress targets 100.
        this.setCancelText(T.T.literally_close());
        this.setProgress(100d);

    }

    @Override
    public boolean isVisible() {
        // The frame state is read on the event dispatch thread; with no frame the answer is false.
        return new EDTHelper<Boolean>() {

            @Override
            public Boolean edtRun() {
                if (gui == null) { return false; }
                return getGui().isVisible();

            }
        }.getReturnValue();

    }

    /**
     * Makes Dialog's look-and-feel setup run only once for this wrapper, before its first frame is
     * built.
     */
    private boolean        init         = false;
    private UpdateGui      gui;

    private String         cancelText;

    /**
     * Time in milliseconds at which the frame last went from hidden to shown.
     */
    protected long         visibleTime;

    @Override
    public void setVisible(final boolean b) {

        new EDTRunner() {

            @Override
            protected void runInEDT() {
                // Hiding with no frame does nothing; showing creates the frame through getGui.
                if (!b && gui == null) { return; }
                if (b && !getGui().isVisible()) {
                    visibleTime = System.currentTimeMillis();
                }

                if (!b) {
                    // Hiding resets progress to 0. The 0 is also reported to the handler and
                    // cached for the next frame.
                    setProgress(0);
                }
                // The frame becomes the default dialog root only when no root is set, and on hide
                // it clears the root only if it still holds it.
                if (AbstractDialog.getDefaultRoot() == null) {
                    AbstractDialog.setDefaultRoot(getGui());
                }
                // Always-on-top follows either the setting or the external flag, and is reapplied
                // on every show or hide.
                getWindow().setAlwaysOnTop(manager.getSettings().isUpdateGuiAlwaysOnTop() || manager.isAlwaysOnTopExternal());

                WindowManager.getInstance().setVisible(getGui(), b, WindowManager.FrameState.TO_FRONT_FOCUSED);
                if (!b) {
                    if (AbstractDialog.getDefaultRoot() == gui) {
                        AbstractDialog.setDefaultRoot(null);
                    }
                    // The frame is disposed and dropped, so the next show builds a fresh one from
                    // the cached values.
                    gui.dispose();
                    gui = null;
                }
            }
        }.getReturnValue();

    }

    private UpdateGui getGui() {
        if (gui != null) { return gui; }
        if (!init) {
            Dialog.getInstance().initLaf();
            init = true;
        }

        final EDTHelper<UpdateGui> helper = new EDTHelper<UpdateGui>() {

            @Override
            public UpdateGui edtRun() {
                // The field is checked again on the event dispatch thread, so two callers queued
                // there do not build two frames.
                if (gui != null) { return gui; }
                // The button's action reports a user cancel to the manager, and UpdateGui also
                // runs it when the window is closed.
                UpdateGui gui = new UpdateGui(manager, new BasicAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        manager.onCanceledByUser();
                    }
                });
                gui.setAlwaysOnTop(manager.getSettings().isUpdateGuiAlwaysOnTop() || manager.isAlwaysOnTopExternal());

                // Progress, text, icon and cancelText hold the last values set.
                gui.setProgress(progress);
                gui.setText(text);
                gui.setCancelText(cancelText);
                gui.setIcon(icon);
                // The local variable shadows the field, so the outer reference is written out
                // explicitly.
                UpdateGuiWrapper.this.gui = gui;
                return UpdateGuiWrapper.this.gui;
            }

        };
        return helper.getReturnValue();

    }

    @Override
    public void setCancelText(String label) {
        // Unlike the other setters, this label is not sent to the handler; it is only cached and
        // applied to an existing frame.
        this.cancelText = label;

        if (gui != null) {
            gui.setCancelText(cancelText);
        }

    }

    @Override
    public void toFront() {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                if (gui != null) {
                    WindowManager.getInstance().setZState(gui, WindowManager.FrameState.TO_FRONT);
                }
            }
        };
    }

    @Override
    public void setExtendedState(final int state) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                if (gui != null) {
                    // The int state is mapped to WindowManager's extended-state enum; without a
                    // frame nothing happens.
                    WindowManager.getInstance().setExtendedState(gui, WindowManager.WindowExtendedState.get(state));
                }
            }
        };

    }

    @Override
    public Window getWindow() {
        if (gui == null) { return null; }
        return gui;
    }

    @Override
    public void setAlwaysOnTop(final boolean top) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                Window win = getWindow();
                if (win != null) {
                    win.setAlwaysOnTop(top);
                }

            }
        };
    }

}
