// Stand-in for ShareSDK's Platform (share and sign-in), written for this project: sign-in answers with the account from ShareSDK's setting, a share is logged and reported as complete.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public abstract class Platform {
    private static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    private static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    protected Platform(Context context) {
    }

    public abstract String getName();

    /** The session of this platform; shared by every instance with the same name. */
    public PlatformDb getDb() {
        return ShareSDK.db(getName());
    }

    public boolean isValid() {
        return getDb().isValid();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING, new HashMap<String, Object>());
    }

    /** Signs in (if needed) and answers with the configured account's profile. */
    public void showUser(String account) {
        // account is never read here; ShareSDK's showUser fetches the named account, or the
        // signed-in one for null.
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", ShareSDK.account("user.id"));
        res.put("nickname", ShareSDK.account("user.name"));
        res.put("gender", ShareSDK.account("user.gender"));
        res.put("icon", ShareSDK.account("user.icon"));
        signIn(ACTION_USER_INFOR, res);
    }

    /** Ends this platform's session (unbinding). */
    public void removeAccount() {
        getDb().setValid(false);
    }

    public void share(ShareParams params) {
        Log.i(ShareSDK.TAG, "share to " + getName() + ": text=" + params.text + " image=" + params.imagePath + " imageUrl=" + params.imageUrl);
        if (listener != null) {
            // Completes at once on the caller's thread, sending nothing; ShareSDK posts the share
            // and answers later from its own thread.
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    private void signIn(int action, HashMap<String, Object> res) {
        String userId = ShareSDK.account("user.id");
        if (userId == null || userId.length() == 0) {
            Log.i(ShareSDK.TAG, "sign-in to " + getName() + " failed: no account set");
            if (listener != null) {
                listener.onError(this, action, new IllegalStateException("no account set for " + getName()));
            }
            return;
        }
        getDb().setValid(true);
        Log.i(ShareSDK.TAG, "signed in to " + getName() + " as " + userId);
        if (listener != null) {
            listener.onComplete(this, action, res);
        }
    }

    public static class ShareParams {
        public String text;
        public String imagePath;
        public String imageUrl;
    }
}
