/*
 * Captures the requested installs and removals when it is built, and sends them as the pkg query
 * along with the client's id, revision and installed extensions. parseServerResponse restores the
 * JSON answer into a second Pkg and copies its five response fields here, so getResponseObject
 * returns this same object.
 */
package org.jalvirix.updatesys.transport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.ErrorResponse;
import org.jalvirix.updatesys.transport.exchange.NoChangesResponse;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;

/**
 * Asks for the package from the client's revision to the newest one; the answer fills this object.
 */
public class Pkg extends DataExchange<Pkg> {

    private final UpdateClient   client;
    /** extensions to install */
    protected final List<String> eip;
    /** extensions to remove */
    protected final List<String> eir;

    private ResponseStatus       responseStatus;
    private PackageResponse      packageResponse;
    private WaitResponse         waitResponse;
    private ErrorResponse        errorResponse;
    private NoChangesResponse    noChangesResponse;

    public Pkg(final UpdateClient client) {
        this.client = client;
        // Copies are taken now, so later changes to the extension manager's requests do not alter
        // this request.
        eip = new ArrayList<String>(client.getExtensionManager().getRequestedInstalls());
        eir = new ArrayList<String>(client.getExtensionManager().getRequestedUninstalls());
    }

    /**
     * Leaves the client and both lists null; such an instance serves only to hold restored
     * response fields.
     */
    private Pkg() {
        client = null;
        eip = null;
        eir = null;
    }

    public List<String> getEip() {
        return eip;
    }

    /**
     * Unlike eip and eir, the installed list is read fresh at each call.
     */
    public List<String> getEidList() {
        return new ArrayList<String>(client.getExtensionManager().getInstalled());
    }

    /**
     * Returns the same list as getEip.
     */
    public List<String> getEipList() {
        return eip;
    }

    public List<String> getEirList() {
        return eir;
    }

    public int getDstUrlParameter() {
        return client.getForcedDestRevision();
    }

    @Override
    public String getRoutine() {
        return "pkg";
    }

    @Override
    public String getQuery() {
        // Lists are joined with commas before URL-encoding; for example, installed a and b give
        // eid=a%2Cb, and an empty list gives eid=.
        return query("app", client.getSetup().getApplicationIdentifier(), "uid", client.getUID(), "rev", client.getCurrentRevision(), "dst", getDstUrlParameter(), "eid", String.join(",", getEidList()), "eip", String.join(",", getEipList()), "eir", String.join(",", getEirList()), "run", client.getRunType(), "pv", UpdateClient.PROTOCOL_VERSION);
    }

    @Override
    public void parseServerResponse(final byte[] bytes) {
        // The answer is restored into a separate Pkg and its fields are copied, which leaves this
        // object's request fields unchanged.
        final Pkg answer = JSonStorage.restoreFromString(new String(bytes, StandardCharsets.UTF_8), new TypeRef<Pkg>() {
        });
        responseStatus = answer.responseStatus;
        packageResponse = answer.packageResponse;
        waitResponse = answer.waitResponse;
        errorResponse = answer.errorResponse;
        noChangesResponse = answer.noChangesResponse;
    }

    @Override
    public Pkg getResponseObject() {
        // The response is held in this object's own fields, so the method returns itself.
        return this;
    }

    public ResponseStatus getResponseStatus() {
        // Null until parseServerResponse runs.
        return responseStatus;
    }

    public PackageResponse getPackageResponse() {
        return packageResponse;
    }

    public WaitResponse getWaitResponse() {
        return waitResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public NoChangesResponse getNoChangesResponse() {
        return noChangesResponse;
    }
}
