// Stand-in for an HTTP helper library (request parameters), written for this project; hands on to android-async-http.
package com.http.async.client;

import com.d.a.a.z;

/** Form parameters of one request; put(key, value) adds one (sent with com.d.a.a.a_2.a). */
public class HttpParams extends z {
}
