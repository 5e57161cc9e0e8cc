// Stand-in for the SafeDK ad-monitoring SDK's OkHttp bridge (not served by any registry):
// the SDK wraps a response body's source to watch traffic; here the body's own source is handed back.
package com.safedk.android.internal.partials;

import okhttp3.ResponseBody;
import okio.Source;

public class OkHttpNetworkBridge {
    public static Source retrofitExceptionCatchingRequestBody_source(ResponseBody body) {
        return body.source();
    }
}
