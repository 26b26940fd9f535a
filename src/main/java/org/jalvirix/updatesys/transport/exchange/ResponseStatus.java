package org.jalvirix.updatesys.transport.exchange;

public enum ResponseStatus {
    /** the client is at the newest revision */
    OK,
    /** nothing to change, the client only takes the new revision */
    EMPTY,
    /** a package is ready for download */
    URL,
    /** the package is being built */
    WAIT,
    ERROR,
    LASTCHANCE
}
