/*
 * getInstance makes one helper on the first call, holding the application's resources and package
 * name. The four getters go through lookup, which asks Resources.getIdentifier once per type and
 * name and remembers the answer. clean only empties that memory, so the next lookups ask again.
 */
package com.talsatec.mtll.adt.res;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks the panel's resources up by name (ids, layouts, drawables, animations); the numbers found
 * are kept until clean().
 */
public class ResourceHelper {

    private static ResourceHelper instance;

    private final Resources resources;
    private final String packageName;
    private final Map<String, Integer> found = new HashMap<String, Integer>();

    private ResourceHelper(Context context) {
        // The application context keeps the singleton from holding on to an activity; the given
        // context is used only when it has none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        resources = app.getResources();
        packageName = app.getPackageName();
    }

    /**
     * The first caller's context decides; later contexts are ignored.
     */
    public static synchronized ResourceHelper getInstance(Context context) {
        if (instance == null)
            instance = new ResourceHelper(context);
        return instance;
    }

    /** The view id of that name; 0 if there is none. */
    public int getId(String name) {
        return lookup(name, "id");
    }

    public int getLayout(String name) {
        return lookup(name, "layout");
    }

    public int getDrawable(String name) {
        return lookup(name, "drawable");
    }

    public int getAnim(String name) {
        return lookup(name, "anim");
    }

    /** Forgets the numbers found so far. */
    public synchronized void clean() {
        found.clear();
    }

    private synchronized int lookup(String name, String type) {
        // Putting the type in the key keeps an id and a layout of the same name apart.
        String key = type + "/" + name;
        Integer id = found.get(key);
        if (id == null) {
            id = resources.getIdentifier(name, type, packageName);
            // Misses are stored too, as 0, so a missing name is not searched again.
            found.put(key, id);
        }
        return id;
    }
}
