/*
 * Declares the logging calls: three message levels plus exceptions.
 */
package org.jalvirix.utils.logging2;

public interface LogInterface {
    void info(String msg);

    void finer(String msg);

    void severe(String msg);

    void log(Throwable e);
}
