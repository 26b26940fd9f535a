/*
 * An enum with a single constant, SO, and no other members.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum RunType {
    SO
}
