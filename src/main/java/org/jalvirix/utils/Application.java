package org.jalvirix.utils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The program's home and environment. The home is the folder of the jar the class was loaded
 * from, else the working directory.
 */
public class Application {
    /**
     * Writes to the original stream and to every copy.
     */
    public static class PauseableOutputStream extends OutputStream {
        private final OutputStream                       original;
        private final CopyOnWriteArrayList<OutputStream> copies = new CopyOnWriteArrayList<OutputStream>();

        public PauseableOutputStream(final OutputStream original) {
            this.original = original;
        }

        @Override
        public void write(final int b) throws IOException {
            original.write(b);
            for (final OutputStream copy : copies) {
                copy.write(b);
            }
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            original.write(b, off, len);
            for (final OutputStream copy : copies) {
                copy.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            original.flush();
            for (final OutputStream copy : copies) {
                copy.flush();
            }
        }
    }

    /** Versions are major * 1000000 + minor * 1000 + update, e.g. 17.0.9 = 17000009. */
    public static final long                  JAVA16  = 16000000L;
    public static final PauseableOutputStream STD_OUT = new PauseableOutputStream(System.out);
    public static final PauseableOutputStream ERR_OUT = new PauseableOutputStream(System.err);
    private static String                     ROOT;

    static {
        System.setOut(new PrintStream(STD_OUT, true));
        System.setErr(new PrintStream(ERR_OUT, true));
    }

    /**
     * The home does not depend on the application's folder name (see getRoot).
     */
    public static void setApplication(final String folder) {
    }

    /**
     * Fixes the home on the first call: the folder of the jar that holds clazz, else the working
     * directory.
     */
    public static synchronized String getRoot(final Class<?> clazz) {
        if (ROOT == null) {
            final File jar = getJarFile(clazz);
            ROOT = (jar != null ? jar.getParentFile() : new File("")).getAbsolutePath();
        }
        return ROOT;
    }

    public static String getHome() {
        return getRoot(Application.class);
    }

    public static File getResource(final String relPath) {
        return new File(getHome(), relPath);
    }

    public static File getTemp() {
        return getResource("tmp");
    }

    public static File getTempResource(final String relPath) {
        return new File(getTemp(), relPath);
    }

    /**
     * The file in the home if it exists, else the class path resource, else null.
     */
    public static URL getRessourceURL(final String relPath) {
        final File file = getResource(relPath);
        try {
            return file.exists() ? file.toURI().toURL() : Application.class.getClassLoader().getResource(relPath);
        } catch (final IOException e) {
            throw new WTFException(e);
        }
    }

    private static File getJarFile(final Class<?> clazz) {
        try {
            final File file = new File((clazz == null ? Application.class : clazz).getProtectionDomain().getCodeSource().getLocation().toURI());
            return file.isFile() && file.getName().toLowerCase().endsWith(".jar") ? file : null;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Whether clazz (Application when null) was loaded from a jar.
     */
    public static boolean isJared(final Class<?> clazz) {
        return getJarFile(clazz) != null;
    }

    public static String getJarName(final Class<?> clazz) {
        final File jar = getJarFile(clazz);
        return jar == null ? null : jar.getName();
    }

    public static long getJavaVersion() {
        final Runtime.Version v = Runtime.version();
        return v.feature() * 1000000L + v.interim() * 1000L + v.update();
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    public static boolean is64BitJvm() {
        return "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64");
    }

    public static void printSystemProperties(final LogInterface logger) {
        for (final Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
            logger.info("SysProp: " + e.getKey() + ": " + e.getValue());
        }
    }

    /**
     * Copies everything written to stream into file (appended).
     */
    public static void addStreamCopy(final File file, final PauseableOutputStream stream) {
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            stream.copies.add(new FileOutputStream(file, true));
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A URLClassLoader takes the url itself. Any other loader, and a URLClassLoader whose addURL
     * is closed to reflection (java.net not opened), is handed to the static
     * addUrlToClassPath(URL, ClassLoader) of the class that the system property
     * classloader_00000000 names.
     */
    public static void addUrlToClassPath(final URL url, final ClassLoader cl) {
        try {
            if (cl instanceof URLClassLoader) {
                try {
                    final Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addURL.setAccessible(true);
                    addURL.invoke(cl, url);
                    return;
                } catch (final InaccessibleObjectException e) {
                }
            }
            final Class<?> extension = Class.forName(System.getProperty("classloader_00000000"), true, Application.class.getClassLoader());
            extension.getMethod("addUrlToClassPath", URL.class, ClassLoader.class).invoke(null, url, cl);
        } catch (final Exception e) {
            throw new WTFException(e);
        }
    }
}
