/*
 * Offers three ways to share the app's text, one of them together with a bundled image; each tap
 * hands off to another app and closes the dialog. The first button writes a drawable to
 * PathUtils.getSharePath and sends it with the text to a screen of the com.tencent.mm package. The
 * second sends the text alone to that package's timeline screen, and the third sends it to any app
 * the user picks. ImageShare.send builds the ACTION_SEND intent for all three and falls back to
 * the system chooser when no target screen is given or none is found.
 */
package com.talsatec.mtll.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;

import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class DialogShareKGActivity extends SuperActivity implements OnClickListener
{
    private ShareHelper shareHelper;

    private String            shareText;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window feature 1 is FEATURE_NO_TITLE, which must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(2130903067);
        findViewById(2131165420).setOnClickListener(this);
        findViewById(2131165421).setOnClickListener(this);
        findViewById(2131165422).setOnClickListener(this);
        
        shareHelper = new ShareHelper(this);
        // Read once here; all three buttons share this text.
        shareText = getResources().getString(2131230760);
    }

    @Override
    public void onClick(final View v) {
        String photoPath = null;
        switch (v.getId())
        {
                case 2131165420:
                {
                    // A null path means no storage. The toast and early return then skip finish,
                    // so the dialog stays open.
                    photoPath = PathUtils.getSharePath();
                    if (photoPath != null)
                    {
                        BitmapUtils.saveBitmap(BitmapFactory.decodeResource(getResources(), 2130838014), photoPath);
                    }
        
                    System.gc();
        
                    if (photoPath == null)
                    {
                        Toast.makeText(getApplicationContext(), "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u56fe\u7247\u8bfb\u53d6\u9519\u8bef", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ImageShare.shareImage(this, null, photoPath, shareText);
                    break;
                }
                case 2131165421:
                {
                    shareHelper.share(true);
                    break;
                }
                case 2131165422:
                {
                    shareHelper.shareToOther();
                    break;
                }
                default:
                    break;
        }
        // Reached after every other case, unknown ids included, so the dialog closes right after
        // starting the share.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }
    /** The app's text handed on: to WeChat moments (true) or friends, or to any app. */
    static class ShareHelper {
        private final DialogShareKGActivity activity;

        ShareHelper(DialogShareKGActivity activity) {
            this.activity = activity;
        }

        /**
         * True targets the timeline screen, false the image screen.
         */
        void share(boolean timeline) {
            ImageShare.send(activity, null, activity.shareText,
                    timeline ? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI");
        }

        void shareToOther() {
            ImageShare.send(activity, null, activity.shareText, null);
        }
    }

    static class ImageShare {
        static void shareImage(DialogShareKGActivity activity, Object target, String path, String text) {
            send(activity, path, text, "com.tencent.mm.ui.tools.ShareImgUI");
        }

        /** To that WeChat screen, or through the chooser when none is given or WeChat is missing. */
        static void send(DialogShareKGActivity activity, String path, String text, String weixinClass) {
            Intent send = new Intent(Intent.ACTION_SEND).setType(path == null ? "text/plain" : "image/*")
                    .putExtra(Intent.EXTRA_TEXT, text);
            if (path != null) {
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            }
            try {
                // The class name is set on a copy, so the fallback chooser receives the intent
                // without it.
                activity.startActivity(weixinClass == null ? Intent.createChooser(send, null)
                        : new Intent(send).setClassName("com.tencent.mm", weixinClass));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(Intent.createChooser(send, null));
            }
        }
    }
}
