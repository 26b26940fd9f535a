/*
 * The two error codes, LOCKED and FAILED, held by an ErrorResponse.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum ErrorCode {
    LOCKED,
    FAILED
}
