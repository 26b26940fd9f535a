/*
 * Chooses and installs the Swing look and feel for the updater at startup. init() reads a
 * look-and-feel class name from a JSON settings file and collects the Synthetica jars that class
 * needs. It copies each jar into a temp folder and adds the copies to the class loader. It then
 * initializes LAFOptions, loads the look and feel through SyntheticaHelper and applies the
 * configured icon set. Any failure along that path falls back to the system look and feel, with
 * its own options and icon set. The single shared instance is reached through getInstance.
 */
package org.fenreto.update.gui;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jalvirix.resources.AWUTheme;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.swing.synthetica.SyntheticaHelper;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.swing.dialog.LAFManagerInterface;
import org.fenreto.logging.LogController;
import org.fenreto.updatev2.gui.LAFOptions;

public class LAFManager implements LAFManagerInterface {

    /**
     * Default look-and-feel class, used when the settings name none.
     */
    public static final String ORG_FENRETO_GUI_LAF_JDDEFAULT_JD_DEFAULT_LOOK_AND_FEEL = "org.fenreto.gui.laf.jddefault.JDDefaultLookAndFeel";

    public static final String JD_PLAIN                                                   = "org.fenreto.gui.laf.plain.PlainLookAndFeel";

    private static final LAFManager INSTANCE                                              = new LAFManager();

    private final LogSource         logger                                                = LogController.getInstance().getLogger(LAFManager.class.getName());

    private String                  laf;

    private LAFManager() {
    }

    public static LAFManager getInstance() {
        return LAFManager.INSTANCE;
    }

    private static void initLinux() {
        try {
            // Sets the toolkit's static awtAppClassName field by reflection, with a null target
            // because the field is static. A toolkit without that field throws, and the exception
            // is ignored.
            final Field awtAppClassName = Toolkit.getDefaultToolkit().getClass().getDeclaredField("awtAppClassName");
            awtAppClassName.setAccessible(true);
            awtAppClassName.set(null, "FenreTo");
        } catch (final Exception e) {
        }
    }

    @Override
    public void init() {
        final File file = Application.getResource("cfg/org.fenreto.settings.GraphicalUserInterfaceSettings.json");
        // Defaults stay in place when the settings file is missing or reading it throws an
        // IOException.
        GuiSettingsDummy settings = new GuiSettingsDummy();
        if (file.exists()) {

            try {
                logger.info("Load " + file);
                final String content = IO.readFileToString(file);
                settings = JSonStorage.restoreFromString(content, new TypeRef<GuiSettingsDummy>() {
                });

                logger.info("Settings " + JSonStorage.toString(settings));
            } catch (final IOException e) {
                LoggerFactory.getDefaultLogger().log(e);

            }

        }
        try {
            laf = ORG_FENRETO_GUI_LAF_JDDEFAULT_JD_DEFAULT_LOOK_AND_FEEL;
            // A null or empty look-and-feel setting keeps the default.
            if (StringUtils.isNotEmpty(settings.getLookandfeel())) {
                laf = settings.getLookandfeel();
            }
            logger.info("Init LAF: " + laf);
            LAFManager.initLinux();

            final ArrayList<File> jars = new ArrayList<File>();

            // The plain and default look and feels each take a fixed jar set. Any other name loads
            // every .jar file found directly in libs/laf.
            if (JD_PLAIN.equals(laf)) {
                jars.add(Application.getResource("libs/laf/synthetica.jar"));
                jars.add(Application.getResource("libs/laf/syntheticaJDCustom.jar"));
                jars.add(Application.getResource("libs/laf/syntheticaJDPlain.jar"));
                jars.add(Application.getResource("libs/laf/syntheticaPlain.jar"));

            } else if (LAFManager.ORG_FENRETO_GUI_LAF_JDDEFAULT_JD_DEFAULT_LOOK_AND_FEEL.equals(laf)) {

                jars.add(Application.getResource("libs/laf/synthetica.jar"));
                jars.add(Application.getResource("libs/laf/syntheticaJDCustom.jar"));
                jars.add(Application.getResource("libs/laf/syntheticaSimple2D.jar"));
            } else {
                for (final File f : Application.getResource("libs/laf/").listFiles()) {
                    if (f.getName().endsWith(".jar") && f.isFile()) {
                        jars.add(f);
                    }
                }
            }

            for (final File j : jars) {

                // A missing jar throws here, which lands in the fallback to the system look and
                // feel below.
                if (!j.exists()) { throw new Exception("No Synthetica Found"); }
            }

            for (final File j : jars) {
                logger.info("Add to classpath: " + j);

                final String rel = Files.getRelativePath(Application.getTemp().getParentFile(), j);
                // The copy's name ends in ".ts" plus the source's modification time. For
                // synthetica.jar modified at 1000 the name ends in synthetica.jar.ts1000, so a
                // changed jar gets a new copy while an unchanged one is reused.
                final File tmp = new File(Application.getTempResource("synthlibs"), rel + ".ts" + j.lastModified());
                if (!tmp.exists()) {

                    // different versions
                    try {
                        // Older copies of the same jar in that folder are found by the name prefix
                        // and deleted before copying. Failures here are only logged, and the copy
                        // still proceeds.
                        if (tmp.getParentFile().exists()) {
                            for (final File f : tmp.getParentFile().listFiles(new FileFilter() {

                                @Override
                                public boolean accept(final File pathname) {
                                    return pathname.getName().startsWith(j.getName() + ".ts");
                                }
                            })) {

                                f.delete();

                            }
                        }
                    } catch (final Exception e) {
                        LoggerFactory.getDefaultLogger().log(e);
                    }
                    tmp.getParentFile().mkdirs();
                    IO.copyFile(j, tmp);

                }

                // The temp copy, not the jar under libs/laf, is what gets added to the class path.
                Application.addUrlToClassPath(tmp.toURI().toURL(), LAFManager.class.getClassLoader());
            }

            // LAFOptions must be initialized before its config is read for SyntheticaHelper and
            // the icon set.
            LAFOptions.init(laf);

            new SyntheticaHelper(LAFOptions.getInstance().getCfg()).load(laf);

            final String theme = LAFOptions.getInstance().getCfg().getIconSetID();
            AWUTheme.getInstance().setTheme(theme);
        } catch (final Throwable e) {
            LoggerFactory.getDefaultLogger().log(e);
            try {
                // Only the checked exceptions of setLookAndFeel are caught; each is logged, and on
                // failure the fallback icon set is not applied.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                LAFOptions.init(UIManager.getSystemLookAndFeelClassName());

                final String theme = LAFOptions.getInstance().getCfg().getIconSetID();
                AWUTheme.getInstance().setTheme(theme);
            } catch (final ClassNotFoundException e1) {
                LoggerFactory.getDefaultLogger().log(e1);
            } catch (final InstantiationException e1) {
                LoggerFactory.getDefaultLogger().log(e1);
            } catch (final IllegalAccessException e1) {
                LoggerFactory.getDefaultLogger().log(e1);
            } catch (final UnsupportedLookAndFeelException e1) {
                LoggerFactory.getDefaultLogger().log(e1);
            }

        }

    }

}
