/*
 * Names the HTTP error status codes that the client tells apart, with each enum constant bound to
 * its numeric code.
 */
package org.jalvirix.net.protocol.http;

public class HTTPConstants {

    public static enum ResponseCode {
        ERROR_BAD_REQUEST(400),
        ERROR_UNAUTHORIZED(401),
        ERROR_FORBIDDEN(403),
        ERROR_NOT_FOUND(404),
        ERROR_METHOD_NOT_ALLOWED(405),
        PROXY_AUTH_REQUIRED(407),
        ERROR_REQUEST_TIMEOUT(408),
        ERROR_GONE(410),
        ERROR_RANGE_NOT_SATISFIABLE(416),
        SERVERERROR_INTERNAL(500),
        SERVERERROR_NOT_IMPLEMENTED(501),
        SERVERERROR_BAD_GATEWAY(502),
        SERVERERROR_SERVICE_UNAVAILABLE(503),
        SERVERERROR_GATEWAY_TIMEOUT(504);

        private final int code;

        private ResponseCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * @return null for a code that is not listed here
         */
        public static ResponseCode get(final int code) {
            // Searches all constants in order. For example, get(404) returns ERROR_NOT_FOUND,
            // while get(200) and get(302) return null, because only the listed 4xx and 5xx codes
            // map.
            for (final ResponseCode rc : values()) {
                if (rc.code == code) {
                    return rc;
                }
            }
            return null;
        }
    }
}
