/*
 * A class that declares no fields or methods of its own.
 */
package org.jalvirix.updatesys.client.events;

public class UpdateClientEventSender {
}
