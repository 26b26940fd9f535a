/*
 * Translated texts for the updater window. Each method passes its key, its English default and any
 * arguments to TranslationFactory, with this class as the source of the translations. All callers
 * go through the single instance T.T.
 */
package org.fenreto.update.locale;

import org.jalvirix.txtresource.TranslationFactory;

/**
 * Texts of the updater window.
 */
public class T {

    /**
     * The field has the same name as the class, so T.T.update_checking() calls the method on this
     * instance.
     */
    public static final T T = new T();

    /**
     * The args are passed on with the English default; update_failed fills its %s with the error
     * text.
     */
    private String tr(final String key, final String english, final Object... args) {
        return TranslationFactory.translate(T.class, key, english, args);
    }

    public String installframe_frametitle() {
        return tr("installframe_frametitle", "FenreTo Updater");
    }

    public String literally_cancel() {
        return tr("literally_cancel", "Cancel");
    }

    public String literally_close() {
        return tr("literally_close", "Close");
    }

    public String update_checking() {
        return tr("update_checking", "Checking for updates...");
    }

    public String update_waiting() {
        return tr("update_waiting", "Waiting for the update package...");
    }

    public String update_downloading() {
        return tr("update_downloading", "Downloading the update...");
    }

    public String update_extracting() {
        return tr("update_extracting", "Extracting the update...");
    }

    public String update_installing() {
        return tr("update_installing", "Installing the update...");
    }

    public String update_uptodate() {
        return tr("update_uptodate", "FenreTo is up to date.");
    }

    public String update_pending() {
        return tr("update_pending", "The update will be installed at the next start.");
    }

    public String update_canceled() {
        return tr("update_canceled", "The update was canceled.");
    }

    /**
     * UpdateManager passes the exception's message, or its simple class name when the message is
     * null.
     */
    public String update_failed(final String error) {
        return tr("update_failed", "The update failed: %s", error);
    }
}
