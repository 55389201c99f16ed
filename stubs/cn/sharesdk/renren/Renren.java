// Stand-in for ShareSDK's Renren platform, written for this project: a named Platform; see cn.sharesdk.framework.Platform.
package cn.sharesdk.renren;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Renren extends Platform {
    public static final String NAME = "Renren";

    public Renren(Context context) {
        super(context);
    }

    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
        public String title;
        public String titleUrl;
        public String comment;
    }
}
