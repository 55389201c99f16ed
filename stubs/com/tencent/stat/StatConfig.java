// Stand-in for Tencent MTA's StatConfig (analytics settings), written for this project: hands out a fixed local app key.
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
    private static final String APP_KEY = "LOCAL_MTA_KEY";

    public static String getAppKey(Context context) {
        return APP_KEY;
    }
}
