/*
 * Builds the signed-in user's own tab and keeps it current: a header with avatar, nickname and
 * signature, two menu lists, shortcut rows, a float-window switch and a sign-out button.
 * onActivityCreated binds every view and then calls refresh(), which fills the header from
 * UserManager and rebuilds both menus from the parallel menuIcons and menuTitles arrays. onResume,
 * a visible hint, a confirmed sign-out and a RESULT_OK for request code 5 call refresh() again.
 * Taps reach onClick either directly or through the two menu listeners, which hand it the matching
 * row view. A receiver registered in onActivityCreated and unregistered in onDestroy turns the
 * answer to a manual version check into an update dialog.
 */
package com.talsatec.mtll.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.e.a.b.d_2;
import com.gotye.api.GotyeAPI;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.e.a.b.e_2;
import com.e.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.ad.WebsiteActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.activity.SettingActivity;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;
import com.talsatec.mtll.main.coustom.MyListView;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.fragment.adapter.PersonalMenuAdapter;
import com.talsatec.mtll.personal.activity.AboutActivity;
import com.talsatec.mtll.personal.activity.PersonalActivity;
import com.talsatec.mtll.personal.activity.PersonalCode;
import com.talsatec.mtll.personal.activity.QrCodeActivity;
import com.talsatec.mtll.privatechat.activity.ChatPageSelectImgActivity;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.service.UpdateConfigService;
import com.umeng.fb.FeedbackAgent;
import com.zbar.lib.CaptureActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PersonalFragment extends Fragment implements View.OnClickListener {

    /**
     * 分享下载
     */
    private RelativeLayout shareItem;

    /**
     * 下载二维码
     */
    private RelativeLayout qrDownloadItem;

    /**
     * 广告
     */
    private RelativeLayout adItem;

    /**
     * 悬浮窗开关
     */
    private ToggleButton floatWindowToggle;

    private LinearLayout headerLayout;

    private MyListView topMenuList;

    private MyListView bottomMenuList;

    /**
     * 上方展示菜单的数据
     */
    private ArrayList topMenuItems;

    /**
     * 下方展示菜单的数据
     */
    private ArrayList bottomMenuItems;

    /**
     * 头像，名字，签名
     */
    private ImageView avatarView;

    private TextView nameText, signText, logoutButton;

    /**
     * 二维码名片
     */
    private RelativeLayout qrCardItem;

    /**
     * 我的收藏图片
     */
    private RelativeLayout favoritesItem;

    /**
     * 扫一扫
     */
    private RelativeLayout scanItem;

    /**
     * 设置
     */
    private RelativeLayout settingsItem;

    /**
     * Whole profile header row; a tap opens PersonalActivity, or LoginActivity when nobody is
     * signed in.
     */
    private LinearLayout profileLayout;

    /**
     * 菜单图标
     */
    private Integer[] menuIcons = {2130838267, 2130838476,
            2130838247, 2130838249,
            2130838248, 2130838240, 2130838237, 2130838239,
            2130838244, 2130838244};

    /**
     * 菜单名称
     */
    private String[] menuTitles = {"我的名片", "扫一扫", "下载二维码", "分享下载", "意见反馈",
            "去给美图聊聊评分", "关于美图聊聊", "清除缓存", "版本更新", "精品推荐"};

    /**
     * 滚动层
     */
    private ScrollView scrollView;

    /**
     * 手动安装APK的广播
     */
    final String installApkAction = "com.talsatec.mtll.action.INSTALLAPK_MANUAL";
    /**
     * Created only when the field is null, so it is reused across onActivityCreated calls;
     * onDestroy unregisters it and clears the field so the next creation builds and registers a
     * new one.
     */
    private ManualInstallReceiver installReceiver;

    /**
     * Taken from the activity in onActivityCreated; onClick inflates the sign-out dialog's content
     * with it, so that dialog needs onActivityCreated to have run.
     */
    LayoutInflater layoutInflater;
    /**
     * Built once in onActivityCreated and passed with every avatar request that refresh() makes.
     */
    private d_2 avatarOptions;

    /**
     * Redraws the whole tab from current state. It dereferences the bound views without null
     * checks, so it may only run after onActivityCreated has found them.
     */
    public final void refresh() {
        // The stored float-window state is shown before the listener is set; on the first call no
        // listener is attached yet, so this does not start or stop the service.
        this.floatWindowToggle.setChecked(FloatWindowService.isFloatWindowEnabled(floatWindowToggle.getContext()));
        this.floatWindowToggle.setOnCheckedChangeListener(new ShowKeyboardTask(this));

        // Each redraw starts from the top of the page.
        scrollView.smoothScrollTo(0, 0);

        if (UserManager.isLoggedIn()) {
            final String avatarUri = UserManager.getCurrentUser().getAvatarUrl();

            // The avatar request carries avatarOptions and an AvatarLoadListener, whose failure
            // callback puts back resource 2130838256, the same picture the signed-out branch sets.
            f.a().a(avatarUri, avatarView, avatarOptions, new AvatarLoadListener());

            nameText.setText(UserManager.getCurrentUser().getNickname());
            signText.setText(UserManager.getCurrentUser().getSignature());
            // The sign-out button exists only for a signed-in user; the else branch uses GONE so
            // the hidden button takes no space.
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            avatarView.setImageResource(2130838256);

            nameText.setText("未登录");
            signText.setText("");
            logoutButton.setVisibility(View.GONE);
        }

        // Top menu
        topMenuItems = new ArrayList();
        int i = 0;
        // menuIcons and menuTitles hold ten matching entries; 10 - 6 = 4, so the top list gets
        // indices 0 to 3, which are the card, scan, download code and share entries.
        for (i = 0; i < menuIcons.length - 6; i++) {
            HashMap item = new HashMap();
            item.put("icon", menuIcons[i]);
            item.put("title", menuTitles[i]);
            topMenuItems.add(item);
        }

        // Bottom menu
        bottomMenuItems = new ArrayList();
        // Reuses i from 4 to 9, six entries; their adapter positions 0 to 5 are exactly the cases
        // InstallApkReceiver switches on, so the arrays and those cases must stay in the same
        // order.
        for (i = 4; i < menuIcons.length; i++) {
            HashMap item = new HashMap();
            item.put("icon", menuIcons[i]);
            item.put("title", menuTitles[i]);
            bottomMenuItems.add(item);
        }
        // New adapters and item listeners are set on every refresh, replacing the previous ones.
        bottomMenuList.setAdapter(new PersonalMenuAdapter(getActivity(),
                bottomMenuItems));
        topMenuList.setAdapter(new PersonalMenuAdapter(getActivity(),
                topMenuItems));
        topMenuList.setOnItemClickListener(new SearchHintAdapter(this));
        bottomMenuList.setOnItemClickListener(new InstallApkReceiver(this));

        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StatusBarUtils.init(getActivity());

        // The options must be built before refresh() below reads them.
        this.avatarOptions = new e_2()
                .a(2130838256)
                .b(2130838256)
                .c(2130838256)
                .a()
                .b()
                .c();

        // Context
        layoutInflater = getActivity().getLayoutInflater();

        // Views
        scrollView = (ScrollView) getView().findViewById(R.id.sv_personal);
        // Every view must be bound before refresh() runs at the end of this method.
        headerLayout = (LinearLayout) getView().findViewById(R.id.layout_header);
        avatarView = (ImageView) getView().findViewById(R.id.avatar);
        nameText = (TextView) getView().findViewById(R.id.name);
        signText = (TextView) getView().findViewById(R.id.sign);
        topMenuList = (MyListView) getView().findViewById(R.id.personal_list);
        bottomMenuList = (MyListView) getView().findViewById(R.id.personal_small_list);
        logoutButton = (TextView) getView().findViewById(R.id.btn_exit);
        floatWindowToggle = (ToggleButton) getView().findViewById(R.id.toggle_float_window);

        this.profileLayout = (LinearLayout) getView().findViewById(R.id.ll_mine_layout);
        this.qrCardItem = (RelativeLayout) getView().findViewById(R.id.rl_personal_card);
        this.favoritesItem = (RelativeLayout) getView().findViewById(R.id.rl_my_collection);
        this.scanItem = (RelativeLayout) getView().findViewById(R.id.rl_scan);
        this.qrDownloadItem = (RelativeLayout) getView().findViewById(R.id.rl_download_qr_code);
        this.shareItem = (RelativeLayout) getView().findViewById(R.id.rl_sharing_download);
        this.settingsItem = (RelativeLayout) getView().findViewById(R.id.rl_settings);
        this.adItem = (RelativeLayout) getView().findViewById(R.id.rl_ads);

        // All eight shortcut views share this fragment's onClick, which tells them apart by view
        // id.
        this.qrCardItem.setOnClickListener(this);
        this.favoritesItem.setOnClickListener(this);
        this.scanItem.setOnClickListener(this);
        this.qrDownloadItem.setOnClickListener(this);
        this.shareItem.setOnClickListener(this);
        this.settingsItem.setOnClickListener(this);
        this.adItem.setOnClickListener(this);
        this.profileLayout.setOnClickListener(this);

        // Refresh list view
        refresh();


        // Register installApk Broadcast
        if (installReceiver == null) {
            installReceiver = new ManualInstallReceiver(this);
        }
        // Only installApkAction is matched; InstallApkReceiver passes this same string to
        // UpdateConfigService as result_action, so the answer to a manual check arrives here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(installApkAction);
        MTApplication.registerOwnReceiver(getActivity(), installReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 5 redraws the tab; 5 is the code the gated
        // items and settings use, while the ad screen's code 1 and any non-OK result are ignored.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 5:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch fills the same empty intent; for gated items the sign-in check picks either
        // the real screen or LoginActivity, so a signed-out tap lands on sign-in.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_personal_card:
                if (UserManager.isLoggedIn()) {
                    intent.setClass(getActivity(), PersonalCode.class);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }
                // Started from the activity with request code 5.
                getActivity().startActivityForResult(intent, 5);
                EventTracker.onEvent(getActivity(), "personal_card_item");
                break;
            case R.id.rl_my_collection:
                if (UserManager.isLoggedIn()) {
                    intent.setClass(getActivity(), ChatPageSelectImgActivity.class);
                    intent.putExtra("MY_COLLECTOR", true);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }

                getActivity().startActivityForResult(intent, 5);
                break;
            case R.id.rl_scan:
                if (UserManager.isLoggedIn()) {
                    intent.setClass(getActivity(), CaptureActivity.class);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }
                getActivity().startActivityForResult(intent, 5);
                EventTracker.onEvent(getActivity(), "personal_sweep_itme");
                break;
            // No sign-in check here: the download code screen and the share dialog work while
            // signed out.
            case R.id.rl_download_qr_code:
                intent.setClass(getActivity(), QrCodeActivity.class);
                startActivity(intent);
                EventTracker.onEvent(getActivity(), "personal_downlod_qr_code_item");
                break;
            case R.id.rl_sharing_download:
                ShareDialog shareDialog = new ShareDialog(getActivity());
                shareDialog.setShareListener(new DownloadShareListener(this));
                // These four names reach DownloadShareListener.onShare(platform), which looks them
                // up with ShareSDK.getPlatform, so each must be a ShareSDK platform name.
                for (String platform : new String[] { "Wechat", "QQ", "QZone", "SinaWeibo" }) shareDialog.addPlatform(platform);
                shareDialog.show();
                EventTracker.onEvent(getActivity(), "personal_share_downlod_item");
                break;
            case R.id.rl_ads:
                // Started from the fragment with code 1, which onActivityResult does not act on.
                Intent intent_ad = new Intent(getActivity(), WebsiteActivity.class);
                startActivityForResult(intent_ad, 1);
                EventTracker.onEvent(getActivity(), "other_ad");
                break;
            case R.id.rl_settings:
                intent.setClass(getActivity(), SettingActivity.class);
                getActivity().startActivityForResult(intent, 5);
                break;
            case R.id.btn_exit:
                // Sign-out waits for confirmation; LogoutConfirmListener does the work and then
                // redraws.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View logoutView = layoutInflater.inflate(2130903147, null);
                builder.setView(logoutView);
                builder.setPositiveButton("确定", new LogoutConfirmListener(this));
                builder.setNegativeButton("取消", new LogoutCancelListener(this));
                builder.show();
                EventTracker.onEvent(getActivity(), "personal_logget_out_bt");
                break;
            case R.id.ll_mine_layout:
                if (UserManager.isLoggedIn()) {
                    intent.setClass(getActivity(), PersonalActivity.class);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                }
                getActivity().startActivityForResult(intent, 5);
                EventTracker.onEvent(getActivity(), "personal_layout_details");
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903158, null);
    }

    /**
     * Unregisters before super and clears the field, so a later onActivityCreated builds and
     * registers a new receiver.
     */
    @Override
    public void onDestroy() {
        if (installReceiver != null) {
            getActivity().unregisterReceiver(installReceiver);
            installReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        scrollView.smoothScrollTo(0, 0); // Scroll back to top
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollView.smoothScrollTo(0, 0); // Force scroll to top when returning
        // Redrawing on every return picks up a sign-in or profile change made in another screen.
        refresh();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (this.getView() != null) {
            this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (scrollView != null && UserManager.isLoggedIn()) {
                refresh();
                super.setUserVisibleHint(isVisibleToUser);
                return;
            }
            if (scrollView != null) {
                scrollView.smoothScrollTo(0, 0);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /** The float-window switch. */
    static class ShowKeyboardTask implements CompoundButton.OnCheckedChangeListener {
        final PersonalFragment fragment;

        ShowKeyboardTask(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the choice first, then starts or stops FloatWindowService to match, and
            // records which way the switch went.
            FloatWindowService.setFloatWindowEnabled(isChecked);
            if (isChecked) {
                FloatWindowService.start(fragment.getActivity());
            } else {
                FloatWindowService.stop(fragment.getActivity());
            }
            EventTracker.onEvent(fragment.getActivity(), isChecked ? "personal_float_window_on" : "personal_float_window_off");
        }
    }

    /** A head photo that cannot be loaded leaves the default avatar. */
    static class AvatarLoadListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Guards the cast; a target that is not an ImageView is left alone.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(2130838256);
            }
        }
    }

    /** Top menu rows 0..3 do what the matching rows of the page do. */
    static class SearchHintAdapter implements AdapterView.OnItemClickListener {
        final PersonalFragment fragment;

        SearchHintAdapter(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map to the views onClick switches on, in menuTitles order; for example
            // position 1 passes scanItem, whose id rl_scan takes the scan branch. Position 4 or
            // higher does nothing.
            View[] rows = { fragment.qrCardItem, fragment.scanItem, fragment.qrDownloadItem, fragment.shareItem };
            if (position < rows.length) {
                fragment.onClick(rows[position]);
            }
        }
    }

    /** Bottom menu rows: feedback, rating, about, clear cache, version update, recommendations. */
    static class InstallApkReceiver implements AdapterView.OnItemClickListener {
        final PersonalFragment fragment;

        InstallApkReceiver(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = fragment.getActivity();
            switch (position) {
                case 0: {
                    FeedbackAgent agent = new FeedbackAgent(activity);
                    agent.sync();
                    agent.startFeedbackActivity();
                    EventTracker.onEvent(activity, "personal_facebook_item");
                    break;
                }
                case 1:
                    // Opens the store page for this app's package name; any exception, such as no
                    // app handling market: links, is swallowed and the event is still recorded.
                    try {
                        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(market);
                    } catch (Exception e) {
                    }
                    EventTracker.onEvent(activity, "personal_score_item");
                    break;
                case 2:
                    activity.startActivity(new Intent(activity, AboutActivity.class));
                    EventTracker.onEvent(activity, "personal_about_item");
                    break;
                case 3:
                    // The delete result is not checked, so the toast shows either way.
                    FileUtils.delete(PathUtils.getCachePath());
                    Toast.makeText(activity, "缓存已清除", Toast.LENGTH_SHORT).show();
                    EventTracker.onEvent(activity, "personal_clean_item");
                    break;
                case 4:
                    // The answer comes back as this fragment's manual-install broadcast.
                    Intent check = new Intent(activity, UpdateConfigService.class);
                    // The answer is sent as a broadcast, and ManualInstallReceiver ignores it
                    // unless this fragment is resumed when it arrives.
                    check.putExtra("result_action", fragment.installApkAction);
                    activity.startService(check);
                    Toast.makeText(activity, "正在检查新版本…", Toast.LENGTH_SHORT).show();
                    EventTracker.onEvent(activity, "personal_versonal_update_item");
                    break;
                case 5:
                    // Recommendations reuse the ad row's branch of onClick, opening
                    // WebsiteActivity with code 1.
                    fragment.onClick(fragment.adItem);
                    break;
                default:
                    break;
            }
        }
    }

    /** A manual check found a newer version while this tab is in front: offer the download. */
    static class ManualInstallReceiver extends BroadcastReceiver {
        final PersonalFragment fragment;

        ManualInstallReceiver(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = fragment.getActivity();
            // Drops the broadcast when the fragment is detached or not resumed, so no dialog is
            // built on a missing or background activity.
            if (activity == null || !fragment.isResumed()) {
                return;
            }
            // Extra keys must match the sender exactly, including the spelling downLoadUrl.
            final String aimVersionName = intent.getStringExtra("aimVersionName");
            final String downloadUrl = intent.getStringExtra("downLoadUrl");
            new AlertDialog.Builder(activity).setTitle("发现新版本 " + aimVersionName)
                    .setMessage(intent.getStringExtra("message")).setNegativeButton("取消", null)
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The local APK path depends only on the version name, so a file
                            // already downloaded for this version is installed at once.
                            String apkPath = PathUtils.getApkPath(aimVersionName);
                            if (new File(apkPath).exists()) {
                                FileUtils.installApk(activity, apkPath, null);
                            } else {
                                // Otherwise DownloadService fetches into that same path. Its
                                // result_action is not installApkAction, so this receiver's filter
                                // does not match the download's result.
                                Intent download = new Intent(DownloadService.ACTION_DOWNLOAD);
                                download.setClass(activity, DownloadService.class);
                                download.putExtra("download_url", downloadUrl);
                                download.putExtra("download_local", apkPath);
                                download.putExtra("result_action", "com.talsatec.mtll.action.INSTALLAPK");
                                download.putExtra("installType", "1");
                                download.putExtra("aimVersionName", aimVersionName);
                                activity.startService(download);
                            }
                        }
                    }).show();
        }
    }

    /** A share target was picked: the app's download link and its download code picture go to that platform. */
    static class DownloadShareListener implements ShareListener {
        final PersonalFragment fragment;

        DownloadShareListener(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        public void onShare(String platform) {
            // Fresh parameters are built per pick with a fixed text and picture link; platform is
            // one of the four names added in onClick.
            Platform.ShareParams params = new Platform.ShareParams();
            params.text = "美图聊聊，斗图聊天超好玩，快来下载吧：http://sns.chatapp.example/download";
            params.imageUrl = "http://sns.chatapp.example/mldl.png";
            ShareSDK.getPlatform(fragment.getActivity(), platform).share(params);
        }

        public void onShare() {
        }
    }

    /** Signs out and shows the tab signed out. */
    static class LogoutConfirmListener implements DialogInterface.OnClickListener {
        final PersonalFragment fragment;

        LogoutConfirmListener(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Signs out of both UserManager and the GotyeAPI session. refresh() then runs with no
            // user, so the header resets and the sign-out button is hidden.
            UserManager.logout();
            GotyeAPI.getInstance().logout();
            fragment.refresh();
        }
    }

    static class LogoutCancelListener implements DialogInterface.OnClickListener {
        final PersonalFragment fragment;

        LogoutCancelListener(PersonalFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
