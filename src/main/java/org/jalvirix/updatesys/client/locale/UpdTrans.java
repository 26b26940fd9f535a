/*
 * Singleton that looks up each message by a fixed key through TranslationFactory, passing the
 * English text as a default and files as format arguments. Every getter goes through tr, so adding
 * a message takes one key and one English pattern.
 */
package org.jalvirix.updatesys.client.locale;

import java.io.File;

import org.jalvirix.txtresource.TranslationFactory;

/**
 * Texts of the update client's errors.
 */
public class UpdTrans {

    /**
     * Created when the class loads; I() always returns this same instance.
     */
    private static final UpdTrans INSTANCE = new UpdTrans();

    public static UpdTrans I() {
        return INSTANCE;
    }

    private String tr(final String key, final String english, final Object... args) {
        // UpdTrans.class is passed along with the key and the English fallback; args fill the %s
        // slots in order.
        return TranslationFactory.translate(UpdTrans.class, key, english, args);
    }

    public String getErrorCannotCreateFolders() {
        return tr("errorCannotCreateFolders", "Cannot create the folders");
    }

    public String getErrorCannotWriteFile() {
        return tr("errorCannotWriteFile", "Cannot write the file");
    }

    public String getErrorUnknownEntry() {
        return tr("errorUnknownEntry", "Unknown entry");
    }

    public String getErrorCouldNotDeleteFILE(final File file) {
        return tr("errorCouldNotDeleteFILE", "Could not delete %s", file);
    }

    public String getErrorCouldNotMoveFILEAtoFILEB(final File a, final File b) {
        // a fills the first %s as the source and b the second as the target.
        return tr("errorCouldNotMoveFILEAtoFILEB", "Could not move %s to %s", a, b);
    }

    public String getErrorCouldNotRestoreFILE(final File file) {
        return tr("errorCouldNotRestoreFILE", "Could not restore %s", file);
    }

    public String getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(final File a, final File b) {
        // a is the file being restored and b the file that is missing.
        return tr("errorCouldNotRestoreFILEAbecauseFILEBdoesNotExist", "Could not restore %s because %s does not exist", a, b);
    }

    public String getErrorCouldNotRevertFILE(final File file) {
        return tr("errorCouldNotRevertFILE", "Could not revert %s", file);
    }

    public String getErrorCouldNotRevertFILEdoesNotExist(final File file) {
        return tr("errorCouldNotRevertFILEdoesNotExist", "Could not revert %s: it does not exist", file);
    }
}
