package org.fenreto.update.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.fenreto.update.launcher.SecondLevelLauncher;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.Test;

class LanguageTest {

    @Test
    void languageFileAndSwitchSetTheTextsWithEnglishFallback() throws Exception {
        final File file = Application.getResource("cfg/language.json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "\"de\"");
        try {
            SecondLevelLauncher.checkLanguageSwitch(new String[0]);
            assertEquals("Schließen", T.T.literally_close());
            assertEquals("The update failed: x", T.T.update_failed("x"));
            Files.writeString(file.toPath(), "\"fr\"");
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
