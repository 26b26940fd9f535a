/*
 * A panel that shows an icon spanning two rows on the left, with the text label above the progress
 * bar on the right. The bar counts in tenths of a percent, so it keeps one decimal.
 */
package org.fenreto.update.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Icon and text above the progress bar. A negative progress shows a running bar.
 */
public class GuiCorePanelImpl extends JPanel {

    private final JLabel       icon     = new JLabel();
    private final JLabel       text     = new JLabel(" ");
    private final JProgressBar bar      = new JProgressBar(0, 1000);
    /**
     * The last value passed in, including negative ones.
     */
    private double             progress;

    public GuiCorePanelImpl() {
        super(new MigLayout("ins 0,wrap 2", "[][grow,fill]", "[][]"));
        add(icon, "spany 2,aligny top");
        add(text);
        add(bar, "height 18!");
        bar.setStringPainted(true);
    }

    public void setIcon(final ImageIcon icon) {
        this.icon.setIcon(icon);
    }

    public void setText(final String text) {
        this.text.setText(text);
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(final double progress) {
        this.progress = progress;
        // Example: 42.5 gives bar value 425 and the text "42.5 %". A negative value switches the
        // bar to indeterminate, hides its text and leaves its old value.
        bar.setIndeterminate(progress < 0);
        bar.setStringPainted(progress >= 0);
        if (progress >= 0) {
            bar.setValue((int) (progress * 10));
            bar.setString(String.format("%.1f %%", progress));
        }
    }
}
