/*
 * Lets the user choose any of five share targets (Sina Weibo, Tencent Weibo, Renren, QZone,
 * Douban), edit the text, and post one local image to each. onCreate reads the image path, text
 * and share mode from the launching Intent and may preselect one platform. Each platform button
 * toggles that platform in selectedPlatforms; if the platform has no valid sign-in yet, the button
 * starts one through AuthActionListener instead. The share button posts to every selected platform
 * with this activity as the listener. onComplete, onError and onCancel forward each result as a
 * Message to handler, so handleMessage shows a toast and closes the screen once every selected
 * platform has succeeded.
 */
package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.EventTracker;
import com.tencent.stat.StatService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 第三方应用分享
 * 
 */
public class ShareWeiboActivity extends SuperActivity implements Handler.Callback, OnClickListener, PlatformActionListener {
    /**
     * 图片本机地址
     */
    private String imgPath;

    /**
     * 输入框
     */
    EditText contentEdit;

    /**
     * 预览图片
     */
    private ImageView previewImage;

    /**
     * Shown while shares run. It is cancelled on a failure or cancel, and when the last selected
     * platform succeeds.
     */
    ProgressDialog progressDialog;

    private Button doubanButton;
    private Button renrenButton;
    private Button sinaButton;
    private Button tencentButton;
    private Button qzoneButton;
    private Button shareButton;
    private Button backButton;

    /**
     * 内容
     */
    private String content;

    /**
     * The platform named by the launching Intent. onCreate preselects it unless isShareKg is set.
     * The act code sent to AdStats on each success is taken from this field, not from the platform
     * that reported the success.
     */
    private String platformName;
    /**
     * Created in onCreate with this activity as its Callback, so the messages posted by the three
     * share listeners are handled by handleMessage on the thread that created it.
     */
    private Handler handler;

    /**
     * Album mode from the Intent. It hides the QZone button, and Renren and the plain weibo branch
     * then build their text from title and url instead of the edit box.
     */
    boolean isAtlas;
    /**
     * Kg mode from the Intent. It makes the text box unfocusable, skips preselecting platformName,
     * and adds one kg event per share press.
     */
    private boolean isShareKg;
    /**
     * In album mode title and url must both be non-null, because the code joins them with
     * String.concat.
     */
    private String title;
    private String url;
    /**
     * query, templateId and hostId must all be non-null before a successful share is logged
     * through AdStats.
     */
    private String query;
    private String templateId;
    private String hostId;
    /**
     * Holds the Intent text, or the fixed hashtag default when that text is empty. Album shares
     * use it as the Renren body even after content is replaced.
     */
    private String shareContent;

    // (a ShareWeiboHelper field stood here, never assigned or used)

    // 用户选中的第三方平台
    private Set selectedPlatforms = new HashSet();

    private StatHelper statHelper;

    /**
     * 设置某一个平台选中时的背景图片
     * 
     * @param enable 是否设置平台
     * @param platform 平台
     */
    final void setPlatformSelected(boolean enable, String platform) {
        // Only the five known names change a button background. Any name, known or not, is still
        // added to or removed from the set.
        if (enable) {
            if (SinaWeibo.NAME.equals(platform)) {
                sinaButton.setBackgroundResource(2130837787);
            } else if (TencentWeibo.NAME.equals(platform)) {
                tencentButton.setBackgroundResource(2130837792);
            } else if (Renren.NAME.equals(platform)) {
                renrenButton.setBackgroundResource(2130837782);
            } else if (QZone.NAME.equals(platform)) {
                qzoneButton.setBackgroundResource(2130837774);
            } else if (Douban.NAME.equals(platform)) {
                doubanButton.setBackgroundResource(2130837760);
            }

            // The share button iterates this set and handleMessage counts it down, so adding a
            // name here is what makes the platform a share target.
            selectedPlatforms.add(platform);
        } else {
            if (SinaWeibo.NAME.equals(platform)) {
                sinaButton.setBackgroundResource(2130837790);
            } else if (TencentWeibo.NAME.equals(platform)) {
                tencentButton.setBackgroundResource(2130837795);
            } else if (Renren.NAME.equals(platform)) {
                renrenButton.setBackgroundResource(2130837785);
            } else if (QZone.NAME.equals(platform)) {
                qzoneButton.setBackgroundResource(2130837777);
            } else if (Douban.NAME.equals(platform)) {
                doubanButton.setBackgroundResource(2130837763);
            }

            selectedPlatforms.remove(platform);
        }
    }

    /**
     * msg.obj holds the Platform, and msg.arg1 holds the outcome set by onComplete (1), onError
     * (2) or onCancel (3).
     */
    public boolean handleMessage(Message msg) {
        Platform platform = (Platform) msg.obj;
        // A platform outside the five known names gets an empty name in its toast.
        String text = "";
        if (SinaWeibo.NAME.equals(platform.getName())) {
            text = "新浪微博";
        } else if (TencentWeibo.NAME.equals(platform.getName())) {
            text = "腾讯微博";
        } else if (Renren.NAME.equals(platform.getName())) {
            text = "人人网";
        } else if (Douban.NAME.equals(platform.getName())) {
            text = "豆瓣网";
        }else if (QZone.NAME.equals(platform.getName())) {
            text = "QQ空间";
        }
        String showText = text;
        switch (msg.arg1) {
            // On success the platform is removed, so the set counts the shares still pending.
            // Failure and cancel leave the platform selected, so pressing share again retries it.
            case 1: {
                // 成功
                selectedPlatforms.remove(platform.getName());
                Toast.makeText(this, "分享到" + showText + "成功！", Toast.LENGTH_SHORT).show();
                
                // Shares are reported only when all three ad values came in the Intent. act maps
                // platformName to 3 through 7 in the order Sina, Tencent, Renren, Douban, QZone,
                // and to an empty string for any other name.
                if(query != null && templateId != null && hostId != null) {
                    String act;
                    if (SinaWeibo.NAME.equals(platformName)) {
                        act = "3";
                    } else if (TencentWeibo.NAME.equals(platformName)) {
                        act = "4";
                    } else if (Renren.NAME.equals(platformName)) {
                        act = "5";
                    } else if (Douban.NAME.equals(platformName)) {
                        act = "6";
                    } else if (QZone.NAME.equals(platformName)) {
                        act = "7";
                    }else{
                        act = "";
                    }
                    com.talsatec.mtll.util.AdStats.reportShare( this, query, templateId, hostId, act);
                }
                // For example, with Sina and Douban selected, the first success leaves one entry
                // and the screen stays open; the second success leaves zero, which cancels the
                // dialog and finishes the activity.
                if (selectedPlatforms.size() <= 0) {
                    progressDialog.cancel();
                    finish();
                }
                break;
            }
            // Failure and cancel only close the dialog and show a toast. The activity stays open.
            case 2: {
                // 失败
                if (progressDialog.isShowing() && progressDialog != null && !isFinishing()) {
                    progressDialog.cancel();
                }
                Toast.makeText(this, "分享到" + showText + "失败！", Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                // 取消
                if (progressDialog.isShowing() && progressDialog != null && !isFinishing()) {
                    progressDialog.cancel();
                }
                Toast.makeText(this, "取消分享到" + showText, Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Returning false lets the Handler run its own handleMessage, which does nothing because
        // it is not overridden here.
        return false;
    }

    /**
     * Posts outcome 3 with the action, so the UI work happens in handleMessage.
     */
    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    /**
     * Handles the back and share buttons and the five platform toggles. ShareSDK is initialised
     * again before any getPlatform call.
     */
    public void onClick(View v) {
        String name = "";

        ShareSDK.initSDK(this);

        switch (v.getId()) {
            case R.id.backbutton:
                finish();
                break;
            case R.id.sharebutton:
                // With nothing selected, the share is refused with a toast and no dialog is shown.
                if (selectedPlatforms.size() <= 0) {
                    Toast.makeText(this, "请选择要分享到的微博！", Toast.LENGTH_SHORT).show();
                } else {
                    // The custom layout is set after show(), because ProgressDialog builds its own
                    // content when it is first shown and would replace a layout set earlier.
                    progressDialog.show();
                    
                    progressDialog.getWindow().setContentView(R.layout.dialog_progress);
                    
                    Platform weibo = null;
                    Iterator it = selectedPlatforms.iterator();
                    // The number of selected platforms when share was pressed. It only decides
                    // whether the kg event is counted.
                    int size = selectedPlatforms.size();
                    // Each selected name is shared in turn. A name for which ShareSDK returns no
                    // platform gets a toast, is skipped, and stays selected.
                    while (it.hasNext()) {
                        name = (String) it.next();
                        weibo = ShareSDK.getPlatform(this, name);
                        if (Renren.NAME.equals(name)) {
                            // 分享图片到人人
                            if (weibo == null) {
                                Toast.makeText(this, 2131230785, Toast.LENGTH_SHORT).show();
                                continue;
                            }
                            Renren.ShareParams sp = new Renren.ShareParams();
                            // Album shares send the Intent title, text and url. Otherwise Renren
                            // gets a fixed title, placeholder text and link, with the edited text
                            // as the comment.
                            if (isAtlas) {
                                // 图集分享
                                sp.title = title;
                                sp.text = shareContent;
                                sp.titleUrl = url;
                                sp.comment = title;
                            }else{
                                sp.title = "来自美图聊聊";
                                sp.text = "hello";
                                sp.titleUrl = "http://www.picchat.example";
                                sp.comment = contentEdit.getText().toString();
                            }
                            // Each branch attaches the same local image and sets this activity as
                            // the listener, so results come back through onComplete, onError or
                            // onCancel.
                            sp.imagePath = imgPath;
                            weibo.setPlatformActionListener(this);
                            weibo.share(sp);
                            statHelper.countRenrenShare();
                        } else if (QZone.NAME.equals(name)) {
                            // 分享到qq空间
                            if (weibo == null) {
                                Toast.makeText(this, 2131230785, Toast.LENGTH_SHORT).show();
                                continue;
                            }
                            // QZone uses fixed title, text, link and site fields whatever the
                            // mode. Only the comment comes from the edit box.
                            QZone.ShareParams sp = new QZone.ShareParams();
                            sp.title = "来自美图聊聊";
                            sp.text = "来自美图聊聊";
                            sp.titleUrl = "http://www.picchat.example";
                            sp.comment = contentEdit.getText().toString();
                            sp.imagePath = imgPath;
                            sp.site = "美图聊聊";
                            sp.siteUrl = "http://www.picchat.example";
                            weibo.setPlatformActionListener(this);
                            weibo.share(sp);
                            statHelper.countQZoneShare();
                        } else {
                            if (weibo == null) {
                                Toast.makeText(this, 2131230785, Toast.LENGTH_SHORT).show();
                                continue;
                            }
                            // Sina, Tencent and Douban share one plain ShareParams. Album shares
                            // send title immediately followed by url; otherwise they send the
                            // edited text.
                            ShareParams weiboParam = new ShareParams();
                            weiboParam.imagePath = imgPath;
                            if (isAtlas) {
                                // 图集
                                weiboParam.text = title.concat(url);
                            }else{
                                //图片
                                weiboParam.text = contentEdit.getText().toString();
                            }
                            weibo.setPlatformActionListener(this);
                            weibo.share(weiboParam);
                            
                            // Counting goes by the platform's own name, so only these three names
                            // add an event here.
                            if (SinaWeibo.NAME.equals(weibo.getName())) {
                                statHelper.countSinaShare();
                            } else if (TencentWeibo.NAME.equals(weibo.getName())) {
                                statHelper.countTencentShare();
                            } else if (Douban.NAME.equals(weibo.getName())) {
                                statHelper.countDoubanShare();
                            }
                        }//else end
                    }// while end

                    // The kg event is counted once per press, not once per platform.
                    if (size > 0) {
                        if(isShareKg) {
                            statHelper.countKgShare();
                        }
                    }
                }
                break;
            // A selected platform is deselected at once. An unselected one is selected only if
            // ShareSDK already holds a valid sign-in; otherwise authorize() starts a sign-in and
            // AuthActionListener selects the platform when it completes. The other four buttons
            // follow the same pattern.
            case R.id.sina:
                if (selectedPlatforms.contains(SinaWeibo.NAME)) {
                    setPlatformSelected(false, SinaWeibo.NAME);
                } else {
                    Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                    if (weibo.isValid()) {
                        setPlatformSelected(true, SinaWeibo.NAME);
                    } else {
                        weibo.setPlatformActionListener(authListener);
                        weibo.authorize();
                    }
                }
                break;
            case R.id.tencent:
                if (selectedPlatforms.contains(TencentWeibo.NAME)) {
                    setPlatformSelected(false, TencentWeibo.NAME);
                } else {
                    Platform weibo = ShareSDK.getPlatform(this, TencentWeibo.NAME);
                    if (weibo.isValid()) {
                        setPlatformSelected(true, TencentWeibo.NAME);
                    } else {
                        weibo.setPlatformActionListener(authListener);
                        weibo.authorize();
                    }
                }
                break;
            case R.id.renren:
                if (selectedPlatforms.contains(Renren.NAME)) {
                    setPlatformSelected(false, Renren.NAME);
                } else {
                    Platform weibo = ShareSDK.getPlatform(this, Renren.NAME);
                    if (weibo.isValid()) {
                        setPlatformSelected(true, Renren.NAME);
                    } else {
                        weibo.setPlatformActionListener(authListener);
                        weibo.authorize();
                    }
                }
                break;
            case R.id.qzone:
                if (selectedPlatforms.contains(QZone.NAME)) {
                    setPlatformSelected(false, QZone.NAME);
                } else {
                    Platform weibo = ShareSDK.getPlatform(this, QZone.NAME);
                    if (weibo.isValid()) {
                        setPlatformSelected(true, QZone.NAME);
                    } else {
                        weibo.setPlatformActionListener(authListener);
                        weibo.authorize();
                    }
                }
                break;
            case R.id.douban:
                if (selectedPlatforms.contains(Douban.NAME)) {
                    setPlatformSelected(false, Douban.NAME);
                } else {
                    Platform weibo = ShareSDK.getPlatform(this, Douban.NAME);
                    if (weibo.isValid()) {
                        setPlatformSelected(true, Douban.NAME);
                    } else {
                        weibo.setPlatformActionListener(authListener);
                        weibo.authorize();
                    }
                }
                default:
                break;
        }
    }

    /**
     * Posts outcome 1. handleMessage then removes the platform from the pending set.
     */
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    /**
     * All share inputs are read from the Intent before the views are built, because the
     * preselection, text and preview below depend on them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2130903097);

        ShareSDK.initSDK(this);

        statHelper = new StatHelper(this);
        handler = new Handler(this);

        platformName = getIntent().getStringExtra("platformName");
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");

        // 当前是图集分享还是微自拍分享
        isAtlas = getIntent().getBooleanExtra("isAtlas", false);

        title = getIntent().getStringExtra("title");

        url = getIntent().getStringExtra("url");

        isShareKg = getIntent().getBooleanExtra("isShareKg", false);
    
        query = getIntent().getStringExtra("q");
        
        templateId = getIntent().getStringExtra("temId");
        
        hostId = getIntent().getStringExtra("hid");

        // An absent or empty text falls back to a fixed hashtag. shareContent keeps this value
        // even if album mode later replaces content.
        if (content == null || content.length() == 0) {
            content = "#美图聊聊#";
        }

        shareContent = content;

        shareButton = (Button) findViewById(R.id.sharebutton);
        shareButton.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.sharecontentedit);
        contentEdit.addTextChangedListener(new ContentTextWatcher(this));

        previewImage = (ImageView) findViewById(R.id.shareimage);

        progressDialog = new ProgressDialog(this);

        sinaButton = (Button) findViewById(R.id.sina);
        sinaButton.setOnClickListener(this);
        tencentButton = (Button) findViewById(R.id.tencent);
        tencentButton.setOnClickListener(this);
        renrenButton = (Button) findViewById(R.id.renren);
        renrenButton.setOnClickListener(this);
        qzoneButton = (Button) findViewById(R.id.qzone);
        qzoneButton.setOnClickListener(this);
        doubanButton = (Button) findViewById(R.id.douban);
        doubanButton.setOnClickListener(this);
        
        // With a platformName and not in kg mode, that platform starts selected and the text stays
        // editable. In kg mode, or without a platformName, the text box cannot take focus.
        if (platformName != null && platformName.length() != 0) {
            if (isShareKg) {
                contentEdit.setFocusable(false);
            } else {
                setPlatformSelected(true, platformName);
            }
        } else {
            contentEdit.setFocusable(false);
        }

        if (isAtlas) {
            // 如果是图集
            qzoneButton.setVisibility(View.GONE);
            // In album mode the text box shows title followed by url. The exception is a preset
            // Renren share, which keeps the Intent text.
            if(Renren.NAME.equals(platformName)) {//如果选择分享的是人人网
                
            }else{
                content = title.concat(url);
            }
        }
        // The preview is decoded from imgPath, the same file every platform share sends, scaled
        // against a 90 by 90 bound.
        previewImage.setImageBitmap(com.talsatec.mtll.util.BitmapUtils.decodeScaledFile(imgPath, 90.0F, 90.0F));
        // Setting the text fires ContentTextWatcher, so the share button's enabled state matches
        // the initial text.
        contentEdit.setText(content);

        // A further view in the layout also finishes the activity when clicked.
        findViewById(2131165256).setOnClickListener(new FinishClickListener(this));
    }

    /**
     * Prints the stack trace, then posts outcome 2 for handleMessage.
     */
    public void onError(Platform platform, int action, Throwable t) {
        t.printStackTrace();

        Message msg = new Message();
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = platform;
        handler.sendMessage(msg);
    }

    /**
     * Tencent StatService is paused here and resumed in onResume, matching the activity's visible
     * period.
     */
    protected void onPause() {
        super.onPause();
        com.tencent.stat.StatService.onPause(this);
        com.umeng.a.a.a(this);
    }

    protected void onResume() {
        super.onResume();
        com.tencent.stat.StatService.onResume(this);
        com.umeng.a.a.b(this);
    }

    /**
     * Used for sign-in by all five platform buttons. It is separate from this activity's own
     * listener, which only handles share results.
     */
    private PlatformActionListener authListener = new AuthActionListener(this);

    /** Counts the shares of each platform as events. */
    static class StatHelper {
        private final ShareWeiboActivity activity;

        StatHelper(ShareWeiboActivity activity) {
            this.activity = activity;
        }

        /**
         * Each event name is count_share_ followed by the suffix; for example, countSinaShare
         * sends count_share_sina.
         */
        private void count(String platform) {
            EventTracker.onEvent(activity, "count_share_" + platform);
        }

        void countRenrenShare() {
            count("renren");
        }

        void countQZoneShare() {
            count("qzone");
        }

        void countSinaShare() {
            count("sina");
        }

        void countTencentShare() {
            count("tencent");
        }

        void countDoubanShare() {
            count("douban");
        }

        void countKgShare() {
            count("kg");
        }
    }

    /** Share is offered only with some text. */
    static class ContentTextWatcher implements TextWatcher {
        private final ShareWeiboActivity activity;

        ContentTextWatcher(ShareWeiboActivity activity) {
            this.activity = activity;
        }

        public void afterTextChanged(Editable s) {
            // Text is measured after trim, so a box holding only spaces keeps the share button
            // disabled.
            activity.shareButton.setEnabled(s.toString().trim().length() > 0);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Finishes the activity on any click of the view it is attached to.
     */
    static class FinishClickListener implements OnClickListener {
        private final ShareWeiboActivity activity;

        FinishClickListener(ShareWeiboActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }

    /** A platform signed in becomes selected; a failed or cancelled sign-in says so. */
    static class AuthActionListener implements PlatformActionListener {
        private final ShareWeiboActivity activity;

        AuthActionListener(ShareWeiboActivity activity) {
            this.activity = activity;
        }

        /**
         * Selecting a platform changes a button background, so the call is posted through
         * runOnUiThread.
         */
        public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.setPlatformSelected(true, platform.getName());
                }
            });
        }

        /**
         * An error is reported the same way as a cancelled sign-in, and the platform stays
         * unselected.
         */
        public void onError(Platform platform, int action, Throwable t) {
            onCancel(platform, action);
        }

        public void onCancel(Platform platform, int action) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
