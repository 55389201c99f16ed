/*
 * Sits in an OkHttp chain: each call reads the current level once, logs the request, passes it on
 * with chain.proceed, then logs the answer and returns it unchanged.
 */
package com.talsatec.mtll.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the app's HTTP calls: NONE logs nothing, BASIC the request line and the answer's code and time,
 * HEADERS the headers too.
 */
public class MyHttpInterceptor implements Interceptor {
    private static final String TAG = "MyHttp";

    public enum Level {
        NONE, BASIC, HEADERS
    }

    /**
     * volatile, so a setLevel from one thread is seen by calls running on others.
     */
    private volatile Level level = Level.NONE;

    public MyHttpInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once, so one call logs both its lines at the same level even if setLevel runs
        // meanwhile.
        Level level = this.level;
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        Log.d(TAG, "--> " + request.method() + " " + request.url());
        if (level == Level.HEADERS) {
            Log.d(TAG, request.headers().toString());
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // Elapsed nanoseconds divided down to whole ms, truncating: 2,700,000 ns logs as "2ms". An
        // exception from proceed skips this line.
        Log.d(TAG, "<-- " + response.code() + " " + request.url() + " ("
                + (System.nanoTime() - start) / 1000000 + "ms)");
        if (level == Level.HEADERS) {
            Log.d(TAG, response.headers().toString());
        }
        return response;
    }
}
