/*
 * Error dialog that shows a message above the exception's stack trace and optional extra text,
 * with the trace hidden behind a toggle unless expanded; getConsoleText gives the same text in
 * plain form. setMore and setExpanded are read when the content is laid out, so they must be
 * called before the dialog is shown.
 */
package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.locale._AWU;

/**
 * A message with the exception's stack trace (and more text) behind a details switch.
 */
public class ExceptionDialog extends AbstractDialog implements ExceptionDialogInterface {

    private final Throwable exception;
    private String          more;
    private boolean         expanded;

    public ExceptionDialog(final int flags, final String title, final String message, final Throwable exception, final String okText, final String cancelText) {
        super(flags, title, message, AWUTheme.I().getIcon("dialog/error", 32), okText, cancelText);
        this.exception = exception;
    }

    public void setMore(final String more) {
        this.more = more;
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    private String getDetails() {
        // The extra text follows the trace after a Windows line break; without setMore only the
        // trace is returned.
        return Exceptions.getStackTrace(exception) + (more == null ? "" : "\r\n" + more);
    }

    @Override
    protected String getConsoleText() {
        return message + "\r\n" + getDetails();
    }

    @Override
    protected JComponent layoutDialogContent() {
        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(Dialog.createTextArea(message), BorderLayout.NORTH);
        final JTextArea details = new JTextArea(getDetails());
        details.setEditable(false);
        final JScrollPane scroll = new JScrollPane(details);
        scroll.setPreferredSize(new Dimension(600, 300));
        // Hidden unless expanded; the toggle starts selected to match, so its first click flips
        // the trace's visibility.
        scroll.setVisible(expanded);
        panel.add(scroll, BorderLayout.CENTER);
        final JToggleButton toggle = new JToggleButton(_AWU.T.ExceptionDialog_details(), expanded);
        toggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                scroll.setVisible(toggle.isSelected());
                // Packing the enclosing window resizes it to the new preferred size, so showing
                // the 600x300 trace grows it and hiding it shrinks it again.
                SwingUtilities.getWindowAncestor(panel).pack();
            }
        });
        panel.add(toggle, BorderLayout.SOUTH);
        return panel;
    }
}
