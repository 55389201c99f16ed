// Stand-in for a JSON library under short names, written for this project; hands on to Gson.
package com.a.a;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class a_2 {
    private static final Gson GSON = new Gson();

    /** The object as JSON text. */
    public static String a(Object value) {
        return GSON.toJson(value);
    }

    /** The JSON array text as a list of the given class; null for null or empty text. */
    public static <T> List<T> b(String json, Class<T> type) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
