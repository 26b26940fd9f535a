/*
 * Operations that UpdateManager performs on the update window or on the headless wrapper: the step
 * text, progress, a repeating poll, visibility and window state.
 */
package org.fenreto.update;

import java.awt.Window;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.PollCallback;

public interface UIInterface {
    public void setIcon(ImageIcon icon);

    public void setText(String text);

    /**
     * Progress in percent from 0 to 100; a negative value marks the progress as unknown.
     */
    public void setProgress(double d);

    public void onHead();

    public void startPoll(PollCallback pollCallback);

    public void stopPoll();

    public boolean isVisible();

    public void setVisible(boolean b);

    public void setCancelText(String label);

    public void toFront();

    public void setExtendedState(int state);

    public Window getWindow();

    public void setAlwaysOnTop(boolean top);
}
