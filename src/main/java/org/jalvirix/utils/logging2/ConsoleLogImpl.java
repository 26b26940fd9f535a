/*
 * Implements LogInterface by printing each message to standard output as one line, with the level
 * name first; an exception is printed as its stack trace under the level EXCEPTION.
 */
package org.jalvirix.utils.logging2;

import org.jalvirix.utils.Exceptions;

/**
 * Logs to stdout.
 */
public class ConsoleLogImpl implements LogInterface {

    /**
     * The single output point for all four methods, so a subclass redirects all of them by
     * overriding it.
     */
    protected void write(final String level, final String msg) {
        System.out.println(level + " " + msg);
    }

    @Override
    public void info(final String msg) {
        write("INFO", msg);
    }

    @Override
    public void finer(final String msg) {
        write("FINER", msg);
    }

    @Override
    public void severe(final String msg) {
        write("SEVERE", msg);
    }

    @Override
    public void log(final Throwable e) {
        write("EXCEPTION", Exceptions.getStackTrace(e));
    }
}
