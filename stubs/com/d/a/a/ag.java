// Stand-in for an HTTP library under short names (synchronous client), written for this project; hands on to android-async-http.
package com.d.a.a;

import com.loopj.android.http.SyncHttpClient;

/** The client for threads without a Looper: each request runs, and its handler is called, on the calling thread. */
public class ag extends a_2 {

    public ag() {
        super(new SyncHttpClient());
    }
}
