/*
 * A shutdown request that always reports itself as forced.
 */
package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

public class ForcedShutdown implements ShutdownRequest {
    @Override
    public boolean isForced() {
        return true;
    }
}
