// Stand-in for the InMobi ads SDK's public class of this name (the SDK is not served by any registry):
// just the members the app calls.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        INTERNAL_ERROR, LOW_MEMORY
    }

    private final StatusCode statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return statusCode.name();
    }
}
