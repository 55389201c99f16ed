/*
 * recycle walks the tree depth first. For each view it detaches and drops the background and, for
 * an ImageView, the image drawable. It then does the same for every child before emptying the
 * group.
 */
package com.talsatec.mtll.adt.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Lets go of a view tree's images when its screen is destroyed, so their memory can be freed.
 */
public class ViewRecycler {

    /** Clears backgrounds and image drawables of view and everything under it. */
    public static void recycle(View view) {
        if (view == null)
            return;
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback means the drawable no longer refers back to the view.
            background.setCallback(null);
            view.setBackgroundDrawable(null);
        }
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Drawable drawable = image.getDrawable();
            if (drawable != null)
                drawable.setCallback(null);
            image.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                recycle(group.getChildAt(i));
            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children stay attached.
            if (!(view instanceof AdapterView))
                group.removeAllViews();
        }
    }
}
