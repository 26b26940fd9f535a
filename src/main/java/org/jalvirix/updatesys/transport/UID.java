/*
 * Requests a new client id from the server's uid routine with an empty query, and holds the
 * decoded JSON string.
 */
package org.jalvirix.updatesys.transport;

import java.nio.charset.StandardCharsets;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;

/**
 * Asks the server for a new client id.
 */
public class UID extends DataExchange<String> {

    private String uid;

    @Override
    public String getRoutine() {
        return "uid";
    }

    @Override
    public String getQuery() {
        return "";
    }

    @Override
    public void parseServerResponse(final byte[] bytes) {
        // The body is a JSON string; for example, "abc" with its quotes is decoded to abc.
        uid = JSonStorage.restoreFromString(new String(bytes, StandardCharsets.UTF_8), new TypeRef<String>() {
        });
    }

    @Override
    public String getResponseObject() {
        // Null before parseServerResponse runs.
        return uid;
    }
}
