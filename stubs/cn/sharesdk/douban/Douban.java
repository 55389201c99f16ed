// Stand-in for ShareSDK's Douban platform, written for this project: a named Platform; see cn.sharesdk.framework.Platform.
package cn.sharesdk.douban;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Douban extends Platform {
    public static final String NAME = "Douban";

    public Douban(Context context) {
        super(context);
    }

    public String getName() {
        return NAME;
    }
}
