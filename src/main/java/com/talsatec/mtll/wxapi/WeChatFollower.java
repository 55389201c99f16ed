/*
 * Launches WeChat through the shared API object and shows a toast if that fails.
 */
package com.talsatec.mtll.wxapi;

import android.app.Activity;
import android.widget.Toast;

/**
 * The guide page's "follow us" button: opens WeChat, where the user follows the app's account.
 */
public class WeChatFollower {

    /** Tells the user (toast) when WeChat cannot be opened. */
    public static void followWeChat(Activity activity) {
        // openWXApp returns false when it could not start WeChat.
        if (!WxApiFactory.getApi(activity).openWXApp()) {
            Toast.makeText(activity, "未安装微信或安装的版本不支持", Toast.LENGTH_SHORT).show();
        }
    }
}
