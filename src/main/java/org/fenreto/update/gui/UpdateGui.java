/*
 * A fixed-width updater window that holds a status panel and one action button. Its screen
 * position comes from a Locator supplied by the manager's handler, or else from a remembered
 * absolute position. The position is saved back when the window hides or is closed. Text, button
 * label and progress are passed on to the panel, and progress changes are animated by a Swing
 * timer. Closing the window does not dispose it directly; it runs the button's action instead.
 */
package org.fenreto.update.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jalvirix.resources.AWUTheme;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.swing.ExtJFrame;
import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.locator.Locator;
import org.jalvirix.utils.swing.locator.RememberAbsoluteLocator;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;

public class UpdateGui extends ExtJFrame implements WindowListener {

    private UpdFrameSettings frameSettings = JsonConfig.create(UpdFrameSettings.class);
    /**
     * Active locator; it may be swapped for the handler's locator each time the window is shown.
     */
    private Locator          locator;
    private GuiCorePanelImpl core;
    private JButton          button;

    private BasicAction      closeAction;
    private UpdateManager    manager;
    /**
     * Running progress animation, or null when none is active.
     */
    private Timer            timer;

    public UpdateGui(UpdateManager manager, BasicAction closeAction) {
        super(T.T.installframe_frametitle());

        this.addWindowListener(this);
        // Window close goes through windowClosing instead of hiding or disposing the frame.
        this.setDefaultCloseOperation(ExtJFrame.DO_NOTHING_ON_CLOSE);

        this.manager = manager;
        this.setMinimumSize(new Dimension(100, 60));

        // A locator from the handler takes precedence; otherwise the position is remembered under
        // the key UpdaterFrame.
        locator = manager.getHandler().getGuiLocator();
        if (locator == null) {
            locator = createLocator();
        }

        manager.getLogger().info("Locator: " + locator);
        manager.getLogger().info(locator.getLocationOnScreen(this) + "");
        setLocation(locator.getLocationOnScreen(this));

        layoutContents(core = new GuiCorePanelImpl());

        this.closeAction = closeAction;

        final List<Image> list = new ArrayList<Image>();
        list.add(AWUTheme.I().getImage("updatericon", 64));
        list.add(AWUTheme.I().getImage("updatericon", 48));
        list.add(AWUTheme.I().getImage("updatericon", 32));
        list.add(AWUTheme.I().getImage("updatericon", 16));
        // The multi-size icon list is used only from Java 1.6 on; older runtimes get the 64 pixel
        // image alone.
        if (Application.getJavaVersion() >= Application.JAVA16) {
            // set the new java 1.6 api
            setIconImages(list);
        } else {
            setIconImage(list.get(0));
        }

        if (closeAction != null) {
            setButtonAction(closeAction);
        }
        this.setResizable(false);

        this.pack();
    }

    public RememberAbsoluteLocator createLocator() {
        return new RememberAbsoluteLocator("UpdaterFrame");
    }

    private void layoutContents(GuiCorePanelImpl guiCorePanelImpl) {
        // One column fixed at 500 pixels. The panel row grows and fills, and the button row is
        // held at 24 pixels high.
        setLayout(new MigLayout("ins 5,wrap 1", "[500!]", "[grow,fill][]"));
        add(guiCorePanelImpl, "growx,pushx");

        add(button = new JButton(), "alignx right,height 24!");

    }

    @Override
    public void windowActivated(WindowEvent arg0) {

    }

    @Override
    public void windowClosed(WindowEvent arg0) {

    }

    @Override
    public void windowClosing(WindowEvent arg0) {

        // The position is saved to the active locator. When a different locator is active it is
        // also saved to the remembered absolute locator, so that fallback always holds the last
        // position.
        locator.onClose(this);
        if (!(locator instanceof RememberAbsoluteLocator)) {
            createLocator().onClose(this);
        }
        if (button.getAction() != null) {
            // The action runs with a null event, so it must not depend on the event argument.
            button.getAction().actionPerformed(null);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent arg0) {

    }

    @Override
    public void windowDeiconified(WindowEvent arg0) {

    }

    @Override
    public void windowIconified(WindowEvent arg0) {

    }

    @Override
    public void windowOpened(WindowEvent arg0) {

    }

    /*
     * (non-Javadoc)
     * @see java.awt.Window#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();

    }

    /*
     * (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean b) {
        // A call that matches the current visibility does nothing, so the position is neither
        // recomputed nor saved twice.
        if (b == isVisible()) { return; }
        if (b) {
            // A handler locator present at show time replaces the one chosen in the constructor.
            Locator l = manager.getHandler().getGuiLocator();
            if (l != null) {
                locator = l;
            }

            setLocation(locator.getLocationOnScreen(this));
            manager.getLogger().info("Locator: " + locator);

            manager.getLogger().info(locator.getLocationOnScreen(this) + "");

        }
        if (!b) {
            locator.onClose(this);
            if (!(locator instanceof RememberAbsoluteLocator)) {

                createLocator().onClose(this);

            }
        }
        super.setVisible(b);
    }

    public void setText(final String text) {

        new EDTRunner() {

            @Override
            protected void runInEDT() {

                core.setText(text);

            }

        };

    }

    public void setProgress(final double d) {

        // Any running animation is stopped first, so the new one starts from wherever the previous
        // one left the value.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (d < 0) {

            // Negative values are passed on as -1 at once, with no animation.
            core.setProgress(-1);

        } else {
            // The animation runs 20 ticks of 50 ms. Going from 40 to 60 the step is 1.0 per tick,
            // and the last tick sets exactly 60.
            timer = new Timer(50, new ActionListener() {
                private double step;
                private int    count = 20;

                {
                    // The step is computed once, from the panel's value at the moment the
                    // animation is created.
                    step = (d - core.getProgress()) / count;
                }

                public void actionPerformed(ActionEvent e) {

                    --count;
                    double newValue = core.getProgress() + step;

                    // Forcing the target on the final tick makes sure the equality check below
                    // ends the timer.
                    if (count <= 0) {
                        newValue = d;
                    }
                    core.setProgress(newValue);
                    // When d already equals the current value, step is 0 and the first tick stops
                    // the timer.
                    if (newValue == d) {
                        if (timer != null) {
                            timer.stop();
                        }
                        timer = null;
                    }
                }
            });

            timer.setRepeats(true);
            timer.start();

        }
    }

    public void setIcon(ImageIcon icon) {
        core.setIcon(icon);

    }

    public void setButtonAction(BasicAction basicAction) {
        this.button.setAction(basicAction);
    }

    public void setCancelText(final String cancelText) {
        new EDTRunner() {

            @Override
            protected void runInEDT() {

                if (cancelText == null) {
                    // A null label hides the button entirely.
                    button.setVisible(false);
                } else {
                    button.setVisible(true);
                    button.setText(cancelText);
                }

            }

        };

    }

}
