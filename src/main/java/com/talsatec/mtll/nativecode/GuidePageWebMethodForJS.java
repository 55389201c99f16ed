/*
 * Exposes three methods to the JavaScript of the guide page's WebView, each acting on the activity
 * passed in at construction: open the WeChat follow flow, close the guide, or open the main screen
 * and then close the guide.
 */
package com.talsatec.mtll.nativecode;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.talsatec.mtll.activity.GuideWebPageActivity;
import com.talsatec.mtll.activity.MainActivity;
import com.talsatec.mtll.wxapi.WeChatFollower;

public class GuidePageWebMethodForJS{
    private GuideWebPageActivity guidePageWebActivity;

    public GuidePageWebMethodForJS(GuideWebPageActivity guideWebPageActivity) {
        this.guidePageWebActivity = guideWebPageActivity;
    }

    @JavascriptInterface
    public void fansTo(){
        WeChatFollower.followWeChat(this.guidePageWebActivity);
    }

    @JavascriptInterface
    public void finish(){
        this.guidePageWebActivity.finish();
    }

    @JavascriptInterface
    public void startMainActivity(){
        Intent intent = new Intent();
        intent.setClass(this.guidePageWebActivity, MainActivity.class);
        this.guidePageWebActivity.startActivity(intent);
        // The main screen is started before the guide closes, so the guide does not stay in the
        // back stack.
        finish();
    }

}
