package org.jalvirix.app.launcher.parameterparser;

public class CommandSwitch {
    private final String   switchCommand;
    private final String[] parameters;

    public CommandSwitch(final String switchCommand, final String[] parameters) {
        this.switchCommand = switchCommand;
        this.parameters = parameters;
    }

    public String[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "-" + switchCommand + " " + String.join(" ", parameters);
    }
}
