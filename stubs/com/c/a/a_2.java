// Stand-in for an HTTP upload library under short names (the client), written for this project; hands on to android-async-http.
package com.c.a;

import com.c.a.c.b.d;
import com.c.a.c.f;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Sends a request with its parameters (files as multipart/form-data) and reports to the given
 * android-async-http handler (e.g. an AsyncHttpResponseHandler subclass) on the calling thread's Looper.
 */
public class a_2 {
    private final AsyncHttpClient client = new AsyncHttpClient();

    /** No automatic retries: an upload is sent once. */
    public void a() {
        client.setMaxRetriesAndTimeout(0, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
    }

    /** Connect and response timeouts of 60 seconds, for large files. */
    public void b() {
        client.setTimeout(60 * 1000);
    }

    public void a(d method, String url, f params, ResponseHandlerInterface handler) {
        // POST is the only method there is
        client.post(url, params, handler);
    }
}
