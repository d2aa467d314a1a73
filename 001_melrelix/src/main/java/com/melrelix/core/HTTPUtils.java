/*
 * Maps each HTTP 4xx and 5xx status code to its reason text. The enum holds the pairs, and the
 * private constructor copies them once into a sorted, read-only map. The single shared instance
 * hands that map out.
 */
package com.melrelix.core;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The standard HTTP error status codes and their reason texts. URL jobs use the text as the
 * status message when a response gives none.
 */
public class HTTPUtils {

    /**
     * Created when the class is initialised, so the map is built once and every caller shares it.
     */
    public static final HTTPUtils INSTANCE = new HTTPUtils();

    /**
     * The 4xx and 5xx status codes (RFC 9110, 418 from RFC 2324, 428 to 431 and 511 from RFC 6585).
     */
    public enum Error {
        /**
         * Codes must stay distinct, because the constructor puts each one into the map and a
         * repeated code would replace the earlier text.
         */
        HTTP_BAD_REQUEST(400, "Bad Request"),
        HTTP_UNAUTHORIZED(401, "Unauthorized"),
        HTTP_PAYMENT_REQUIRED(402, "Payment Required"),
        HTTP_FORBIDDEN(403, "Forbidden"),
        HTTP_NOT_FOUND(404, "Not Found"),
        HTTP_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
        HTTP_NOT_ACCEPTABLE(406, "Not Acceptable"),
        HTTP_PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
        HTTP_REQUEST_TIMEOUT(408, "Request Timeout"),
        HTTP_CONFLICT(409, "Conflict"),
        HTTP_GONE(410, "Gone"),
        HTTP_LENGTH_REQUIRED(411, "Length Required"),
        HTTP_PRECONDITION_FAILED(412, "Precondition Failed"),
        HTTP_CONTENT_TOO_LARGE(413, "Content Too Large"),
        HTTP_URI_TOO_LONG(414, "URI Too Long"),
        HTTP_UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),
        HTTP_RANGE_NOT_SATISFIABLE(416, "Range Not Satisfiable"),
        HTTP_EXPECTATION_FAILED(417, "Expectation Failed"),
        HTTP_IM_A_TEAPOT(418, "I'm a teapot"),
        /**
         * Codes that are not listed, such as 419 or 420, have no entry, so a lookup for them gives
         * null.
         */
        HTTP_MISDIRECTED_REQUEST(421, "Misdirected Request"),
        HTTP_UNPROCESSABLE_CONTENT(422, "Unprocessable Content"),
        HTTP_UPGRADE_REQUIRED(426, "Upgrade Required"),
        HTTP_PRECONDITION_REQUIRED(428, "Precondition Required"),
        HTTP_TOO_MANY_REQUESTS(429, "Too Many Requests"),
        HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE(431, "Request Header Fields Too Large"),
        HTTP_INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
        HTTP_NOT_IMPLEMENTED(501, "Not Implemented"),
        HTTP_BAD_GATEWAY(502, "Bad Gateway"),
        HTTP_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
        HTTP_GATEWAY_TIMEOUT(504, "Gateway Timeout"),
        HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version Not Supported"),
        HTTP_NETWORK_AUTHENTICATION_REQUIRED(511, "Network Authentication Required");

        private final int code;
        /**
         * No getter exists for this field; the enclosing class's constructor reads it directly.
         */
        private final String text;

        Error(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public int getCode() {
            return code;
        }
    }

    private final Map<Integer, String> errors;

    private HTTPUtils() {
        // A TreeMap orders its keys numerically, so iteration runs from 400 to 511 whatever the
        // order of the enum constants.
        Map<Integer, String> map = new TreeMap<>();
        for (Error error : Error.values()) {
            map.put(error.code, error.text);
        }
        // Callers that try to put or remove entries get UnsupportedOperationException.
        errors = Collections.unmodifiableMap(map);
    }

    /**
     * Status code to reason text, e.g. 404 to "Not Found". Codes below 400 are not in it.
     */
    public Map<Integer, String> getErrors() {
        // Every call returns the same map; no copy is made.
        return errors;
    }
}
