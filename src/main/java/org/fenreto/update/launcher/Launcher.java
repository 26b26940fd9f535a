/*
 * Entry point that passes the command-line arguments straight to SecondLevelLauncher.runMain.
 */
package org.fenreto.update.launcher;

public class Launcher {
    public static void main(final String[] args) {
        SecondLevelLauncher.runMain(args);
    }
}
