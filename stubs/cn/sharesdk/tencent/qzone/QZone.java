// Stand-in for ShareSDK's QZone platform, written for this project: a named Platform; see cn.sharesdk.framework.Platform.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    public QZone(Context context) {
        super(context);
    }

    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
        public String title;
        public String titleUrl;
        public String comment;
        public String site;
        public String siteUrl;
    }
}
