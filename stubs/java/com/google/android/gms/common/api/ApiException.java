// Stand-in for Play services' ApiException (Play services can't be had here): a failed call and
// its status code (e.g. 16 = cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    /**
     * The Play services ApiException is built from a Status, not from a bare status code.
     */
    public ApiException(int statusCode) {
        super(statusCode + ": stand-in sign-in status");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
