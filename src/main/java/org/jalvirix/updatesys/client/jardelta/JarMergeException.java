/*
 * Checked exception for a failed jar merge; in the two-argument form the relative path becomes the
 * message.
 */
package org.jalvirix.updatesys.client.jardelta;

public class JarMergeException extends Exception {

    public JarMergeException(final String message) {
        super(message);
    }

    public JarMergeException(final String relPath, final Throwable cause) {
        super(relPath, cause);
    }
}
