/*
 * Makes the status bar translucent and sets fitsSystemWindows on the content root, so its padding
 * keeps the root clear of the bar.
 */
package com.talsatec.mtll.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * The screens' immersive status bar: called after setContentView, it makes the status bar
 * translucent and lets the layout's root keep clear of it, so the root's background shows
 * through the bar.
 */
public class StatusBarUtils {

    public static void init(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Before setContentView the content frame has no child, so only the window flag takes
        // effect.
        if (content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(true);
        }
    }
}
