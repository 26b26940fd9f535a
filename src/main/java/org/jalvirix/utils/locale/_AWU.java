/*
 * Supplies the dialog texts. Each public method passes a fixed key and its English default to
 * TranslationFactory.translate, scoped to this class, and returns what comes back. Callers reach
 * the methods through the shared instance T.
 */
package org.jalvirix.utils.locale;

import org.jalvirix.txtresource.TranslationFactory;

/**
 * Texts of the dialogs.
 */
public class _AWU {

    /**
     * The single instance all callers use; it holds no state, so sharing it needs no locking.
     */
    public static final _AWU T = new _AWU();

    /**
     * Passing _AWU.class scopes the key lookup to this class, and args are forwarded for the
     * placeholders in the text.
     */
    private String tr(final String key, final String english, final Object... args) {
        return TranslationFactory.translate(_AWU.class, key, english, args);
    }

    public String DIALOG_MESSAGE_TITLE() {
        return tr("DIALOG_MESSAGE_TITLE", "Message");
    }

    public String DIALOG_ERROR_TITLE() {
        return tr("DIALOG_ERROR_TITLE", "Error");
    }

    public String proxydialog_title() {
        return tr("proxydialog_title", "Proxy Settings");
    }

    public String ABSTRACTDIALOG_BUTTON_OK() {
        return tr("ABSTRACTDIALOG_BUTTON_OK", "OK");
    }

    public String ABSTRACTDIALOG_BUTTON_CANCEL() {
        return tr("ABSTRACTDIALOG_BUTTON_CANCEL", "Cancel");
    }

    public String ExceptionDialog_details() {
        return tr("ExceptionDialog_details", "Details");
    }

    public String ProxyDialog_type() {
        return tr("ProxyDialog_type", "Type");
    }

    public String ProxyDialog_host() {
        return tr("ProxyDialog_host", "Host");
    }

    public String ProxyDialog_port() {
        return tr("ProxyDialog_port", "Port");
    }

    public String ProxyDialog_user() {
        return tr("ProxyDialog_user", "Username");
    }

    public String ProxyDialog_password() {
        return tr("ProxyDialog_password", "Password");
    }

    public String ConsoleDialog_continue() {
        return tr("ConsoleDialog_continue", "Press Enter to continue...");
    }

    /**
     * yes and no are forwarded in the order of the two %s placeholders of the default text, yes
     * first.
     */
    public String ConsoleDialog_yesorno(final String yes, final String no) {
        return tr("ConsoleDialog_yesorno", "Enter y (%s) or n (%s):", yes, no);
    }
}
