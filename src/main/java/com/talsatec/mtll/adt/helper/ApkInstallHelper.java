/*
 * savePanelHeight checks the value against the screen height and writes it under KEY_PANEL_HEIGHT.
 * With screenHeight 1920, heights 0 and 2000 are dropped and 1920 is kept.
 */
package com.talsatec.mtll.adt.helper;

import android.content.Context;

import com.talsatec.mtll.util.AppPreferences;

/**
 * Keeps the height the user gave the adt panel, read back through AppPreferences.getPanelHeight().
 */
public class ApkInstallHelper {

    /** Stores height when it is a usable panel height: more than 0 and at most the screen's. */
    public static void savePanelHeight(Context context, int height, int screenHeight) {
        if (height <= 0 || height > screenHeight)
            return;
        new AppPreferences(context).getEditor().putInt(AppPreferences.KEY_PANEL_HEIGHT, height).commit();
    }
}
