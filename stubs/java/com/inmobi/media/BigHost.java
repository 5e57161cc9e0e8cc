// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import java.util.HashMap;
import java.util.Map;

/** A network request: type, url, content type, headers and body. */
public class BigHost {
    private final String requestType;
    private final String url;
    private final String contentType;
    private final Map<String, String> headers = new HashMap<>();
    private String requestBody;

    public BigHost(String requestType, String url, IdMaskConfigHolder idMask, RequestPolicy policy, Object extra, String contentType) {
        this.requestType = requestType;
        this.url = url;
        this.contentType = contentType;
    }

    public void applyHeaders() {
        headers.put("Content-Type", contentType);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }
}
