// Stand-in for the WeChat SDK's WXAPIFactory, written for this project: makes an IWXAPI that records registration in the local log (no WeChat app is reached, so it cannot be opened).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                Log.i("WXAPI", "registerApp " + id);
                return true;
            }

            public boolean openWXApp() {
                Log.i("WXAPI", "openWXApp: no WeChat app here");
                return false;
            }
        };
    }
}
