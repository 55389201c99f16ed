/*
 * Runs HttpHelper.request against a LocalHttp server on the loopback address and checks where
 * parameters travel and what comes back on failure, plus how parseQuery handles repeated and
 * encoded keys. The server is stopped in finally so its port is released even when an assertion
 * fails.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void getSendsTheParamsInTheQueryAndPostAsAForm() throws Exception {
        LocalHttp http = new LocalHttp("{\"v\":1}".getBytes());
        try {
            Bundle params = new Bundle();
            params.putString("version", "2.1");
            // GET puts the bundle into the query string and POST into a form body; the server
            // records both so each can be checked.
            assertEquals("{\"v\":1}", HttpHelper.request(http.url("/ok/vc"), "GET", params));
            assertEquals("GET", http.lastMethod);
            assertEquals("version=2.1", http.lastQuery);

            assertEquals("{\"v\":1}", HttpHelper.request(http.url("/ok/vc"), "POST", params));
            assertEquals("POST", http.lastMethod);
            assertEquals("version=2.1", http.lastBody);

            // LocalHttp answers 404 outside "/ok/", and request turns that into null.
            assertNull(HttpHelper.request(http.url("/missing"), "GET", null));
        } finally {
            http.stop();
        }
    }

    @Test
    public void anUnreachableServerAnswersNull() {
        // Port 1 on loopback refuses the connection, which also yields null rather than an
        // exception.
        assertNull(HttpHelper.request("http://127.0.0.1:1/x", "GET", null));
    }

    @Test
    public void queryParametersKeepAllTheirValues() {
        // The repeated id keeps both values in order, and %20 decodes to a space.
        Map<String, String[]> params = HttpHelper.parseQuery("http://h/p?id=7&title=a%20b&id=8");
        assertArrayEquals(new String[] { "7", "8" }, params.get("id"));
        assertArrayEquals(new String[] { "a b" }, params.get("title"));
    }
}
