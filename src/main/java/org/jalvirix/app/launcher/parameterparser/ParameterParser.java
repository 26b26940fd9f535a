package org.jalvirix.app.launcher.parameterparser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An argument that starts with "-" is a switch (its name is the argument without the leading
 * dashes); the arguments up to the next switch are its parameters. Arguments before the first
 * switch belong to none.
 */
public class ParameterParser {
    private final String[]                      args;
    private final HashMap<String, CommandSwitch> map = new HashMap<String, CommandSwitch>();

    public ParameterParser(final String[] args) {
        this.args = args;
    }

    /**
     * @param file
     *            not read (the only caller passes null)
     */
    public void parse(final File file) {
        String name = null;
        final List<String> params = new ArrayList<String>();
        for (final String s : args) {
            if (s.startsWith("-")) {
                put(name, params);
                name = s.replaceFirst("^-+", "");
            } else {
                params.add(s);
            }
        }
        put(name, params);
    }

    private void put(final String name, final List<String> params) {
        if (name != null) {
            map.put(name, new CommandSwitch(name, params.toArray(new String[0])));
        }
        params.clear();
    }

    public HashMap<String, CommandSwitch> getMap() {
        return map;
    }

    public boolean hasCommandSwitch(final String name) {
        return map.containsKey(name);
    }

    public CommandSwitch getCommandSwitch(final String name) {
        return map.get(name);
    }
}
