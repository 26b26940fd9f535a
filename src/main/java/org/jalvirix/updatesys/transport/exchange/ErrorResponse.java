/*
 * Holds a single ErrorCode value, read back through getErrorCode.
 */
package org.jalvirix.updatesys.transport.exchange;

public class ErrorResponse {

    private ErrorCode errorCode;

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
