/*
 * IOException that carries an HTTP status code, so code catching IOException also handles it.
 * UrlConnectionHttpClient throws it for statuses outside 200–399, and AvailabilityChecker reads
 * the code.
 */
package com.pelnevel.premium.plugin.common;

import java.io.IOException;

public class HttpException extends IOException {
    private final int statusCode;

    public HttpException(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public HttpException(int statusCode, Throwable cause) {
        super(cause);
        this.statusCode = statusCode;
    }
}
