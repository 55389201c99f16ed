// Stand-in for ShareSDK's Tencent Weibo platform, written for this project: a named Platform; see cn.sharesdk.framework.Platform.
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
    public static final String NAME = "TencentWeibo";

    public TencentWeibo(Context context) {
        super(context);
    }

    public String getName() {
        return NAME;
    }
}
