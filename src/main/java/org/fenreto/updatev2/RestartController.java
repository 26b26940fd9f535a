package org.fenreto.updatev2;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.app.launcher.parameterparser.ParameterParser;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;

/**
 * Keeps the start arguments; a restart starts the program again with them, once the shutdown
 * events (the single-instance lock among them) have run.
 */
public class RestartController {
    private static final RestartController INSTANCE = new RestartController();

    public static RestartController getInstance() {
        return INSTANCE;
    }

    private String[] args           = new String[0];
    private boolean  restartEnabled = true;

    public ParameterParser getParameterParser(final String[] args) {
        this.args = args;
        return new ParameterParser(args);
    }

    public void setRestartEnabled(final boolean restartEnabled) {
        this.restartEnabled = restartEnabled;
    }

    /**
     * Does nothing when restarts are disabled (-norestart).
     */
    public void directRestart(final ForcedRestartRequest request) {
        if (!restartEnabled) {
            return;
        }
        // started as this program was: its JVM options, the home's FenreTo.jar (whose agent can
        // extend the class path), its arguments
        final List<String> cmd = new ArrayList<String>();
        cmd.add(CrossSystem.getJavaBinary());
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-jar");
        cmd.add(Application.getResource("FenreTo.jar").getAbsolutePath());
        cmd.addAll(Arrays.asList(args));
        ShutdownController.getInstance().addShutdownEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessBuilderFactory.create(cmd).inheritIO().start();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ShutdownController.getInstance().requestShutdown(request);
    }
}
