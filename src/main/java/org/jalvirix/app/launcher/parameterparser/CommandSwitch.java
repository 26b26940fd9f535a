/*
 * Holds the parameters that ParameterParser gathered after one switch, up to the next switch.
 */
package org.jalvirix.app.launcher.parameterparser;

public class CommandSwitch {
    private final String[] parameters;

    public CommandSwitch(final String switchCommand, final String[] parameters) {
        this.parameters = parameters;
    }

    public String[] getParameters() {
        return parameters;
    }
}
