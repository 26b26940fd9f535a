/*
 * Form for a proxy: type, host, port, user and password in two columns under the message. The
 * constructor prefills host and port, setAuthRequired decides where focus goes when the content is
 * built, and getProxy reads and checks the fields afterwards, returning null when they cannot form
 * a proxy.
 */
package org.jalvirix.utils.swing.dialog;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jalvirix.resources.AWUTheme;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Asks for the proxy to use: type, host, port, user and password.
 */
public class ProxyDialog extends AbstractDialog {

    private final JComboBox<HTTPProxy.TYPE>    type     = new JComboBox<HTTPProxy.TYPE>(HTTPProxy.TYPE.values());
    private final JTextField                   host     = new JTextField(20);
    private final JTextField                   port     = new JTextField(5);
    private final JTextField                   user     = new JTextField(20);
    private final JPasswordField               password = new JPasswordField(20);
    private boolean                            authRequired;

    public ProxyDialog(final HTTPProxy used, final String message) {
        super(0, _AWU.T.proxydialog_title(), message, AWUTheme.I().getIcon("dialog/proxy", 32), null, null);
        // The type starts at HTTP whatever the passed proxy's type is; only its host and port are
        // copied, and only when it has a host.
        type.setSelectedItem(HTTPProxy.TYPE.HTTP);
        if (used != null && used.getHost() != null) {
            host.setText(used.getHost());
            port.setText(String.valueOf(used.getPort()));
        }
    }

    public void setAuthRequired(final boolean authRequired) {
        this.authRequired = authRequired;
    }

    @Override
    protected JComponent layoutDialogContent() {
        // No insets and two components per row; the second column grows and fills, while the port
        // field opts out of growing and keeps its five-column width.
        final JPanel panel = new JPanel(new MigLayout("ins 0,wrap 2", "[][grow,fill]"));
        panel.add(Dialog.createTextArea(message), "span 2");
        panel.add(new JLabel(_AWU.T.ProxyDialog_type()));
        panel.add(type);
        panel.add(new JLabel(_AWU.T.ProxyDialog_host()));
        panel.add(host);
        panel.add(new JLabel(_AWU.T.ProxyDialog_port()));
        panel.add(port, "growx 0");
        panel.add(new JLabel(_AWU.T.ProxyDialog_user()));
        panel.add(user);
        panel.add(new JLabel(_AWU.T.ProxyDialog_password()));
        panel.add(password);
        if (authRequired) {
            // Deferred so focus is requested after the panel has been placed in its window, where
            // requestFocusInWindow can take effect.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    user.requestFocusInWindow();
                }
            });
        }
        return panel;
    }

    /**
     * @return the entered proxy, null when host or port is not valid
     */
    public HTTPProxy getProxy() {
        final HTTPProxy.TYPE t = (HTTPProxy.TYPE) type.getSelectedItem();
        // NONE returns the shared no-proxy value without looking at host or port.
        if (t == HTTPProxy.TYPE.NONE) {
            return HTTPProxy.NONE;
        }
        try {
            final int p = Integer.parseInt(port.getText().trim());
            // The trimmed host must not be empty and the port must lie in 1..65535: " 8080 " gives
            // 8080, "0" or "70000" give null, and "abc" gives null through the
            // NumberFormatException.
            if (host.getText().trim().isEmpty() || p <= 0 || p > 65535) {
                return null;
            }
            // An empty user or password is passed as null; the user text is not trimmed.
            return new HTTPProxy(t, host.getText().trim(), p, user.getText().isEmpty() ? null : user.getText(), password.getPassword().length == 0 ? null : new String(password.getPassword()));
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
