/*
 * Keeps one IWXAPI for the whole process, made lazily under a lock.
 */
package com.talsatec.mtll.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The app's one WeChat API object, made on first use for the app id the app registers.
 */
public class WxApiFactory {

    /**
     * The application id given to createWXAPI.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static IWXAPI api;

    /**
     * synchronized so two first callers cannot make two instances. The application context means
     * the static field never holds an activity.
     */
    public static synchronized IWXAPI getApi(Context context) {
        if (api == null)
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID);
        return api;
    }
}
