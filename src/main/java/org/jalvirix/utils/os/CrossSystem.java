/*
 * Answers platform questions from os.name and os.arch, which are read once and lower-cased with an
 * English locale: OS family, whether the OS is 64-bit, CPU family, the running JVM's java binary,
 * the current PID, and whether a file exists with the exact case of its name.
 */
package org.jalvirix.utils.os;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class CrossSystem {
    public static enum ARCHFamily {
        X86,
        ARM,
        PPC,
        NA
    }

    /**
     * The empty default makes every check return false instead of failing when a property is
     * missing.
     */
    private static final String OS   = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS.contains("linux");
    }

    public static boolean isBSD() {
        return OS.contains("bsd");
    }

    /**
     * A 64-bit OS also when a 32-bit JVM runs on 64-bit Windows.
     */
    public static boolean is64BitOperatingSystem() {
        // && binds before ||: os.arch "x86" on Windows with ProgramFiles(x86) set still gives
        // true.
        return ARCH.contains("64") || isWindows() && System.getenv("ProgramFiles(x86)") != null;
    }

    public static ARCHFamily getARCHFamily() {
        // "x86", "i386" and "x86_64" all contain "86"; "amd64" needs its own check.
        if (ARCH.contains("86") || ARCH.equals("amd64")) {
            return ARCHFamily.X86;
        }
        // "aarch64" matches the second prefix and counts as ARM.
        if (ARCH.startsWith("arm") || ARCH.startsWith("aarch")) {
            return ARCHFamily.ARM;
        }
        if (ARCH.startsWith("ppc")) {
            return ARCHFamily.PPC;
        }
        return ARCHFamily.NA;
    }

    public static String getJavaBinary() {
        // Points into the running JVM's java.home, so a child process started with it uses this
        // same runtime.
        return new File(new File(System.getProperty("java.home"), "bin"), isWindows() ? "java.exe" : "java").getAbsolutePath();
    }

    public static long getPID() {
        return ProcessHandle.current().pid();
    }

    /**
     * True when the file exists with exactly this case in its name, also on file systems that
     * ignore case.
     */
    public static boolean caseSensitiveFileExists(final File file) {
        // Lists the parent directory and compares names exactly. If the disk holds "README.TXT",
        // asking for "Readme.txt" gives false even where exists() is true.
        final File parent = file.getAbsoluteFile().getParentFile();
        final String[] names = parent == null ? null : parent.list();
        return file.exists() && names != null && Arrays.asList(names).contains(file.getName());
    }
}
