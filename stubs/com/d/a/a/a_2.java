// Stand-in for an HTTP library under short names (asynchronous client), written for this project; hands on to android-async-http.
package com.d.a.a;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * HTTP client. Requests POST their parameters as a form and report to the given android-async-http
 * handler (e.g. a TextHttpResponseHandler / AsyncHttpResponseHandler subclass), on the calling thread's
 * Looper; ag runs them on the calling thread.
 */
public class a_2 {
    protected final AsyncHttpClient client;

    public a_2() {
        this(new AsyncHttpClient());
    }

    protected a_2(AsyncHttpClient client) {
        this.client = client;
    }

    /** No automatic retries: a request is sent once. */
    public void a() {
        client.setMaxRetriesAndTimeout(0, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
    }

    /** Connect and response timeouts of 20 seconds. */
    public void b() {
        client.setTimeout(20 * 1000);
    }

    public void a(String url, z params, ResponseHandlerInterface handler) {
        client.post(url, params, handler);
    }
}
