/*
 * Carries an HTTP status and the server's text as an IOException; for example, 404 with "not
 * found" gives the message "404: not found".
 */
package com.quatador.mobile.platform.phoenix.core;

import java.io.IOException;

/** The sign-in server answered with an error status. */
public class ApiException extends IOException {
    public final int statusCode;
    public final String errorMessage;

    public ApiException(int statusCode, String errorMessage) {
        super(statusCode + ": " + errorMessage);
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }
}
