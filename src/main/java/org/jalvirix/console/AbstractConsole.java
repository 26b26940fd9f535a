package org.jalvirix.console;

/**
 * Console output that must not mix with other output holds LOCK.
 */
public abstract class AbstractConsole {

    public static final Object LOCK = new Object();
}
