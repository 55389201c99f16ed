/*
 * Starts an activity of a given class from the given context, optionally with a bundle copied in
 * as extras; the two-argument form passes a null bundle.
 */
package com.talsatec.mtll.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the next screen.
 */
public class ActivityTools {

    public static void goNextActivity(Context context, Class<?> cls) {
        goNextActivity(context, cls, null);
    }

    /** The bundle, when given, becomes the new screen's extras. */
    public static void goNextActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
