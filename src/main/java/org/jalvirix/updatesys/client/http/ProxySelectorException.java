package org.jalvirix.updatesys.client.http;

/**
 * A ProxySelectorInterface gave up; it ends the search for a connection.
 */
public class ProxySelectorException extends Exception {
}
