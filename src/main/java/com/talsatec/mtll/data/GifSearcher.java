/*
 * Fetches template lists over HTTP and turns each into a SparseArray keyed by list index. search
 * and searchMaterials build a search URL with the keyword as a query parameter and pass it to
 * loadList. loadList parses the reply as a JSON array and maps each element to a TemplateItem with
 * Gson. Any failure yields an empty array rather than an exception.
 */
package com.talsatec.mtll.data;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.util.HttpHelper;

/**
 * Template lists from the template server, each a JSON array of templates (id, format, version,
 * extFlag, styleId), handed out by their place in the list (the template's position).
 */
public class GifSearcher {

    static final String SEARCH_URL = "http://f.picchat.example/search/";

    private static final Gson gson = new Gson();

    /** The GIF templates found for keyword. */
    public static SparseArray<TemplateItem> search(Context context, String keyword) {
        // appendQueryParameter percent-encodes the keyword, so spaces or Chinese text are carried
        // encoded in the URL.
        return loadList(Uri.parse(SEARCH_URL + "gif").buildUpon().appendQueryParameter("keyword", keyword).build()
                .toString());
    }

    /** The material (mtr) templates found for keyword. */
    public static SparseArray<TemplateItem> searchMaterials(Context context, String keyword) {
        return loadList(Uri.parse(SEARCH_URL + "mtr").buildUpon().appendQueryParameter("keyword", keyword).build()
                .toString());
    }

    /** The templates listed at dataUrl; empty when it cannot be read. */
    public static SparseArray<TemplateItem> loadList(String dataUrl) {
        SparseArray<TemplateItem> items = new SparseArray<TemplateItem>();
        String json = dataUrl == null ? null : HttpHelper.request(dataUrl, "GET", null);
        if (json == null)
            return items;
        try {
            JsonElement root = new JsonParser().parse(json);
            if (!root.isJsonArray())
                return items;
            JsonArray array = root.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                TemplateItem item = gson.fromJson(array.get(i), TemplateItem.class);
                // The index is both the key and the item's position, so element 0 sits at key 0
                // with position 0.
                item.setPosition(i);
                items.put(i, item);
            }
        } catch (RuntimeException e) {
            // Clearing also drops items parsed before the failing element, so this method never
            // returns a partial list.
            items.clear();
        }
        return items;
    }
}
