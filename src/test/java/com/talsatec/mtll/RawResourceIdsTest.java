/*
 * Uses raw resource numbers exactly as the app's code does: inflating layouts, finding child
 * views, reading strings and colours, loading an animation and a drawable, and opening a themed
 * dialog. Each check fails if an id drifts from the resource the code expects.
 */
package com.talsatec.mtll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code reads resources by raw number from two numberings; res/values/public.xml pins them.
 * These checks go through the same calls the code makes with those numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class RawResourceIdsTest {

    /**
     * One application and its Resources serve all the checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void newerNumberingLayoutFindsViewsById() {
        // activity/MainActivity: install dialog 2130903098 with its four views (0x7f08 ids)
        View root = LayoutInflater.from(app).inflate(2130903098, null);
        // Each id must be found inside the inflated layout, not merely exist somewhere.
        assertNotNull(root.findViewById(2131231062));
        assertNotNull(root.findViewById(2131231063));
        assertNotNull(root.findViewById(2131231064));
        assertNotNull(root.findViewById(2131231065));
    }

    @Test
    public void olderNumberingViewIdsUnderDimenAreFound() {
        // DialogShareKGActivity: layout 2130903067, buttons 2131165420-22 (0x7f07, declared as dimen)
        View root = LayoutInflater.from(app).inflate(2130903067, null);
        // Comparing getId shows the view found carries that very id.
        assertEquals(2131165420, root.findViewById(2131165420).getId());
        assertNotNull(root.findViewById(2131165421));
        assertNotNull(root.findViewById(2131165422));
    }

    @Test
    public void olderNumberingStringsAndColoursResolve() {
        // 0x7f08 read as a string (id item with a value), 0x7f05 read by getColor (integer item with a colour)
        assertEquals("已收藏", app.getString(2131230758));
        assertTrue(res.getString(2131230760).length() > 0);
        assertEquals(0xff000000, res.getColor(2131034119));
        assertTrue(res.getColor(2131034120) != res.getColor(2131034121));
    }

    @Test
    public void newerNumberingStringsColoursStyleAnimAndDrawables() {
        // A format string with two arguments must give "1/5" for 1 and 5.
        assertEquals("1/5", app.getString(2131296400, 1, 5));
        assertTrue(app.getString(2131296432).length() > 0);
        // Two different colours show that each id reaches its own value.
        assertTrue(res.getColor(2131099713) != res.getColor(2131099698));
        assertNotNull(AnimationUtils.loadAnimation(app, 2130968596));
        assertNotNull(res.getDrawable(2130837948));
        // getResourceTypeName confirms the type each id belongs to.
        assertEquals("drawable", res.getResourceTypeName(2130837776));
        assertEquals("layout", res.getResourceTypeName(2130903107));
        Dialog dialog = new Dialog(app, 2131361805);
        assertEquals("style", res.getResourceTypeName(2131361805));
        // A window from a Dialog built with the theme id shows the style can be applied.
        assertNotNull(dialog.getWindow());
    }
}
