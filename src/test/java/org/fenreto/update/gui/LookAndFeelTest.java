/*
 * Checks LAFManager's init against a settings file: the look and feel class named there is
 * installed, a jar under libs/laf is copied to the temp synthlibs folder and the copy's URL handed
 * to addUrlToClassPath, and the plain setting selects the system look and feel.
 */
package org.fenreto.update.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import org.jalvirix.utils.Application;
import org.junit.jupiter.api.Test;

public class LookAndFeelTest {

    /**
     * Collects each URL LAFManager adds so the test can compare them.
     */
    private static final List<URL> ADDED = new ArrayList<URL>();

    /**
     * Takes the place of the launcher's class loader extension (system property
     * classloader_00000000), which needs FenreTo.jar's agent.
     */
    public static void addUrlToClassPath(final URL url, final ClassLoader cl) {
        ADDED.add(url);
    }

    @Test
    void lafFromSettingsWithItsCopiedJarsElseSystemLaf() throws Exception {
        // Points the class path extension at this class, so its addUrlToClassPath records the
        // URLs.
        System.setProperty("classloader_00000000", LookAndFeelTest.class.getName());
        final File settings = Application.getResource("cfg/org.fenreto.settings.GraphicalUserInterfaceSettings.json");
        final File jar = Application.getResource("libs/laf/some.jar");
        jar.getParentFile().mkdirs();
        settings.getParentFile().mkdirs();
        Files.writeString(jar.toPath(), "jar");
        // The extra key checks that unknown settings do not stop the look and feel from being
        // read.
        Files.writeString(settings.toPath(), "{\"lookandfeel\":\"javax.swing.plaf.nimbus.NimbusLookAndFeel\",\"other\":1}");
        try {
            LAFManager.getInstance().init();
            assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
            // Exactly one URL: the copy keeps the jar's relative path and gets ".ts" plus the
            // jar's modification time appended.
            assertEquals(List.of(new File(Application.getTempResource("synthlibs"), "libs/laf/some.jar.ts" + jar.lastModified()).toURI().toURL()), ADDED);

            Files.writeString(settings.toPath(), "{\"lookandfeel\":\"" + LAFManager.JD_PLAIN + "\"}");
            LAFManager.getInstance().init();
            assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        } finally {
            System.clearProperty("classloader_00000000");
            settings.delete();
            jar.delete();
        }
    }
}
