// Stand-in for an HTTP library under short names (request parameters), written for this project; hands on to android-async-http.
package com.d.a.a;

import com.loopj.android.http.RequestParams;

/** Form parameters of one request; a(key, value) adds one. */
public class z extends RequestParams {

    public void a(String key, String value) {
        put(key, value);
    }
}
