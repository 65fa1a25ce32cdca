/* Stand-in for Google Play services' common API (Status): a result code, 0 for success. */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
    public boolean isSuccess() { return statusCode <= 0; }
    @Override public Status getStatus() { return this; }
    @Override public String toString() { return "Status{" + statusCode + (statusMessage != null ? ", " + statusMessage : "") + "}"; }
}
