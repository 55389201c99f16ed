/*
 * Checks that PreferenceUtils.getString gives a built-in avatar layout for a member count, and
 * that a layout stored in the "member_position" preferences takes its place.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    @Test
    public void threeAvatarsSitOneCentredAboveTwo() {
        Context context = RuntimeEnvironment.getApplication();
        // Each avatar is "x,y,w,h", joined by semicolons: one 91 px square at x 54, two below it
        // at y 103.
        assertEquals("54,6,91,91;6,103,91,91;103,103,91,91", PreferenceUtils.getString(context, "3"));
    }

    @Test
    public void aStoredLayoutWins() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before getString reads it.
        context.getSharedPreferences("member_position", Context.MODE_PRIVATE).edit().putString("2", "0,0,100,100;100,100,100,100").commit();
        assertEquals("0,0,100,100;100,100,100,100", PreferenceUtils.getString(context, "2"));
    }
}
