/*
 * Checked exception with neither a message nor a cause.
 */
package org.jalvirix.updatesys.transport;

public class TryNextGatewayOrProxyException extends Exception {
}
