/*
 * Stages of starting the application, which UpdateManager.setLaunchState passes on to the update
 * client.
 */
package org.fenreto.update;

public enum LaunchState {
    START,
    LAUNCHING_JD,
    JD_RUNNING
}
