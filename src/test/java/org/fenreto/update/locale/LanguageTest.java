/*
 * Writes a language choice into cfg/language.json and checks that
 * SecondLevelLauncher.checkLanguageSwitch applies it to four translation sets. A -translatortest
 * switch outranks the file, and with "fr" in the file the texts come out in English. finally
 * deletes the file and switches back to English, so later tests in the same JVM see English texts.
 */
package org.fenreto.update.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.fenreto.update.launcher.SecondLevelLauncher;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.locale._AWU;
import org.junit.jupiter.api.Test;

class LanguageTest {

    @Test
    void languageFileAndSwitchSetTheGermanTextsWithEnglishFallback() throws Exception {
        final File file = Application.getResource("cfg/language.json");
        file.getParentFile().mkdirs();
        // The file holds a JSON string, here "de".
        Files.writeString(file.toPath(), "\"de\"");
        try {
            SecondLevelLauncher.checkLanguageSwitch(new String[0]);
            assertEquals("Schließen", T.T.literally_close());
            // The argument fills the placeholder at the end of the German text.
            assertEquals("Das Update ist fehlgeschlagen: x", T.T.update_failed("x"));
            assertEquals("Fehler", _AWU.T.DIALOG_ERROR_TITLE());
            assertEquals("Unbekannter Eintrag", UpdTrans.I().getErrorUnknownEntry());
            Files.writeString(file.toPath(), "\"fr\"");
            // The switch's "de" wins over the "fr" now in the file.
            SecondLevelLauncher.checkLanguageSwitch(new String[] { "-translatortest", "de" });
            assertEquals("Schließen", T.T.literally_close());
            SecondLevelLauncher.checkLanguageSwitch(new String[0]);
            assertEquals("Close", T.T.literally_close());
        } finally {
            file.delete();
            SecondLevelLauncher.checkLanguageSwitch(new String[] { "-translatortest", "en" });
        }
    }
}
