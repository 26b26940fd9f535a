/*
 * Wraps the cause of a failed application launch in a checked exception.
 */
package org.fenreto.update.launcher;

public class JDLauncherFailedException extends Exception {
    public JDLauncherFailedException(final Throwable cause) {
        super(cause);
    }
}
