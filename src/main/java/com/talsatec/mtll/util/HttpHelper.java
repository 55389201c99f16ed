/*
 * Sends blocking requests through one shared OkHttp client with fixed timeouts and turns every
 * failure into a null result, so callers must stay off the main thread. parseQuery splits a URL's
 * query into an ordered map from each name to its values.
 */
package com.talsatec.mtll.util;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain HTTP requests that return the response body as text, and query-string parsing.
 */
public class HttpHelper {

    /**
     * One client for every call lets its connection pool and threads be reused.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Sends a GET (params in the query) or POST (params as a form) request; returns the body, or
     * null when the request fails or the server answers with an error status.
     */
    public static String request(String url, String method, Bundle params) {
        Request.Builder builder = new Request.Builder();
        // Any other method, null included, is sent as GET.
        if ("POST".equalsIgnoreCase(method)) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (String key : params.keySet())
                    form.add(key, String.valueOf(params.get(key)));
            }
            builder.url(url).post(form.build());
        } else {
            Uri.Builder uri = Uri.parse(url).buildUpon();
            if (params != null) {
                for (String key : params.keySet())
                    uri.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
            builder.url(uri.build().toString());
        }
        Response response = null;
        try {
            response = client.newCall(builder.build()).execute();
            // A non-2xx status gives null just as a network error does, so callers cannot tell the
            // two apart.
            if (!response.isSuccessful() || response.body() == null)
                return null;
            return response.body().string();
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            // Closing releases the connection to the pool once body().string() has read the body.
            if (response != null)
                response.close();
        }
    }

    /** The query parameters of a URL, each name with all of its values, in order. */
    public static Map<String, String[]> parseQuery(String url) {
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameters decodes the values and keeps repeats: "a=1&b=2&a=3" maps a to [1,
            // 3] and b to [2], with a first because LinkedHashMap keeps insertion order.
            List<String> values = new ArrayList<String>(uri.getQueryParameters(name));
            result.put(name, values.toArray(new String[values.size()]));
        }
        return result;
    }
}
