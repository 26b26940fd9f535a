package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.ServerOptions.BooleanTristate;

/**
 * What the client does with a file after the install: its executable flag, a command to run,
 * whether to delete it afterwards.
 */
public class ClientOptions {

    private BooleanTristate executable                = BooleanTristate.NOTSET;
    private String[]        installCMDLine;
    private BooleanTristate deleteAfterClientOptions  = BooleanTristate.NOTSET;

    public BooleanTristate getExecutable() {
        return executable;
    }

    public String[] getInstallCMDLine() {
        return installCMDLine;
    }

    public BooleanTristate getDeleteAfterClientOptions() {
        return deleteAfterClientOptions;
    }
}
