/*
 * Checks that savePanelHeight keeps a height only when it lies within the given screen height. For
 * a 1920 screen, 700 is kept, while 2500 and 0 are both ignored. A fresh AppPreferences therefore
 * still reads 700.
 */
package com.talsatec.mtll.adt.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.talsatec.mtll.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallHelperTest {

    @Test
    public void onlyAHeightWithinTheScreenIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        ApkInstallHelper.savePanelHeight(context, 700, 1920);
        assertEquals(700, new AppPreferences(context).getPanelHeight());

        ApkInstallHelper.savePanelHeight(context, 2500, 1920);
        ApkInstallHelper.savePanelHeight(context, 0, 1920);
        assertEquals(700, new AppPreferences(context).getPanelHeight());
    }
}
