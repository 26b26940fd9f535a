package org.fenreto.update.launcher;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * Launcher-Agent-Class of FenreTo.jar: the JVM hands it the Instrumentation before main runs.
 * Application.addUrlToClassPath hands it the class loaders that are no URLClassLoader (system
 * property classloader_00000000 names this class); the jar goes onto the system class loader's
 * search path.
 */
public class ClassLoaderExtensionImpl {
    private static Instrumentation instrumentation;

    public static void agentmain(final String args, final Instrumentation inst) {
        instrumentation = inst;
    }

    public static void addUrlToClassPath(final URL url, final ClassLoader cl) throws Exception {
        if (instrumentation == null) {
            throw new IllegalStateException("Not started from FenreTo.jar, cannot add " + url);
        }
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(new File(url.toURI())));
    }
}
