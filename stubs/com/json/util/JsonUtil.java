// Stand-in for a JSON helper library, written for this project; hands on to Gson.
package com.json.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    /** The JSON array text as a list of the given class; null for null or empty text. */
    public static <T> List<T> parseArray(String json, Class<T> type) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
