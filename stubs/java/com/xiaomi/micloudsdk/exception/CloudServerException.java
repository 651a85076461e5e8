// Stand-in for the cloud request SDK's CloudServerException (com.xiaomi.micloudsdk): thrown by
// Request when the server answers with an error status.
package com.xiaomi.micloudsdk.exception;

public class CloudServerException extends Exception {
    public final int statusCode;

    public CloudServerException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }
}
