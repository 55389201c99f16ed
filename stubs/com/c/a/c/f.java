// Stand-in for an HTTP upload library under short names (request parameters), written for this project; hands on to android-async-http.
package com.c.a.c;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

/** Parameters of an upload: text fields and files; a request holding a file is sent as multipart/form-data. */
public class f extends RequestParams {

    public void a(String key, File file) {
        try {
            put(key, file);
        } catch (FileNotFoundException e) {
            // the request goes out without it, and the server answers that no file came
            Log.w("UploadParams", "no file to upload: " + file);
        }
    }

    public void a(String key, String value) {
        put(key, value);
    }
}
