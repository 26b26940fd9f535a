package org.fenreto.update.launcher;

/**
 * Seeds SecureRandom from the non-blocking /dev/urandom, so key and signature work does not wait
 * for the kernel's entropy pool.
 */
public class ByPassEntropyBlock {
    public static void init() {
        if (System.getProperty("java.security.egd") == null) {
            System.setProperty("java.security.egd", "file:/dev/./urandom");
        }
    }
}
