package org.fenreto.updatev2;

/**
 * Ends the JVM like ForcedShutdown, after RestartController has registered the start of the new
 * process.
 */
public class ForcedRestartRequest extends ForcedShutdown {
}
