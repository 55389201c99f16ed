// Stand-in for ShareSDK's entry class, written for this project: platforms by name, sessions kept in this process, and the sign-in account read from sharesdk.properties (stubs/, on the class path) with system properties "sharesdk.<key>" overriding.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ShareSDK {
    static final String TAG = "ShareSDK";

    private static final String[] NAMES = { SinaWeibo.NAME, TencentWeibo.NAME, QZone.NAME, QQ.NAME,
            Wechat.NAME, Renren.NAME, Douban.NAME };
    private static final Map<String, PlatformDb> DBS = new HashMap<String, PlatformDb>();
    private static Properties account;

    public static void initSDK(Context context) {
        // Only logs; ShareSDK's initSDK sets the SDK up for the app.
        Log.i(TAG, "init");
    }

    /** The platform of that name, or null for a name this stand-in does not know. */
    public static Platform getPlatform(Context context, String name) {
        if (SinaWeibo.NAME.equals(name)) return new SinaWeibo(context);
        if (TencentWeibo.NAME.equals(name)) return new TencentWeibo(context);
        if (QZone.NAME.equals(name)) return new QZone(context);
        if (QQ.NAME.equals(name)) return new QQ(context);
        if (Wechat.NAME.equals(name)) return new Wechat(context);
        if (Renren.NAME.equals(name)) return new Renren(context);
        if (Douban.NAME.equals(name)) return new Douban(context);
        return null;
    }

    public static Platform[] getPlatformList(Context context) {
        Platform[] list = new Platform[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            list[i] = getPlatform(context, NAMES[i]);
        }
        return list;
    }

    static synchronized PlatformDb db(String name) {
        PlatformDb db = DBS.get(name);
        if (db == null) {
            db = new PlatformDb(name);
            DBS.put(name, db);
        }
        return db;
    }

    /** A value of the sign-in account: user.id, user.name, user.gender (m/f) or user.icon. */
    static synchronized String account(String key) {
        if (account == null) {
            account = new Properties();
            account.setProperty("user.id", "10001");
            account.setProperty("user.name", "mtll_tester");
            account.setProperty("user.gender", "m");
            account.setProperty("user.icon", "");
            try {
                InputStream in = ShareSDK.class.getClassLoader().getResourceAsStream("sharesdk.properties");
                if (in != null) {
                    account.load(in);
                    in.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "sharesdk.properties not read", e);
            }
        }
        return System.getProperty("sharesdk." + key, account.getProperty(key));
    }
}
