package org.jalvirix.app.launcher.parameterparser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
     *            null, or a file whose lines are parsed before the arguments
     */
    public void parse(final File file) throws IOException {
        final List<String> all = new ArrayList<String>();
        if (file != null) {
            all.addAll(Files.readAllLines(file.toPath()));
        }
        all.addAll(Arrays.asList(args));
        String name = null;
        final List<String> params = new ArrayList<String>();
        for (final String s : all) {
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
