/*
 * Creates ProcessBuilders for a command given as varargs or as a list; nothing is started here.
 */
package org.jalvirix.utils.processes;

import java.util.List;

public class ProcessBuilderFactory {
    public static ProcessBuilder create(final String... command) {
        return new ProcessBuilder(command);
    }

    public static ProcessBuilder create(final List<String> command) {
        return new ProcessBuilder(command);
    }
}
