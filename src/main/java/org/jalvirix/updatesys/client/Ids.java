/*
 * Queries the server's "ids" routine for the application named by the client's setup and parses
 * the UTF-8 JSON reply as an array of strings.
 */
package org.jalvirix.updatesys.client;

import java.nio.charset.StandardCharsets;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.DataExchange;

/**
 * Asks for the ids of the optional extensions that the server knows.
 */
public class Ids extends DataExchange<Ids> {

    private final UpdateClient client;
    private String[]           ids;

    public Ids(final UpdateClient client) {
        this.client = client;
    }

    @Override
    public String getRoutine() {
        return "ids";
    }

    @Override
    public String getQuery() {
        return query("app", client.getSetup().getApplicationIdentifier());
    }

    @Override
    public void parseServerResponse(final byte[] bytes) {
        // A reply of JSON null leaves the ids null, just as they are before any reply has been
        // parsed.
        ids = JSonStorage.restoreFromString(new String(bytes, StandardCharsets.UTF_8), new TypeRef<String[]>() {
        });
    }

    @Override
    public Ids getResponseObject() {
        // The exchange's response object is this instance, whose result is read through list.
        return this;
    }

    public String[] list() {
        return ids;
    }
}
