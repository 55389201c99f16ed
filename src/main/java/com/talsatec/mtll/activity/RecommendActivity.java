/*
 * Shows a recommend screen whose share button opens a ShareDialog with five platforms. A pick goes
 * to ShareListenerImpl, which shares the fixed RECOMMEND_TEXT through ShareSDK or, when ShareSDK
 * returns no platform, through the system chooser; the listener's no-argument onShare closes the
 * dialog.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

public class RecommendActivity extends SuperActivity {

	public ShareDialog shareDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		shareDialog = new ShareDialog(this);
		shareDialog.addPlatform("QQ");
		shareDialog.addPlatform("Baihe");
		shareDialog.addPlatform("Sogou");
		shareDialog.addPlatform("WechatFavorite");
		shareDialog.addPlatform("Download");
		shareDialog.setShareListener(shareListener);
	}
	
	public void back(View view){
		finish();
	}
	/**
	 * Set by the field initializer before onCreate runs, so it is ready when setShareListener is
	 * called.
	 */
	private ShareListener shareListener = new ShareListenerImpl(this);
	public void share(View view){
		shareDialog.show();
	}

	/** What is sent to a friend. */
	static final String RECOMMEND_TEXT = "我在用美图聊聊，斗图聊天超好玩，快来试试吧！下载地址：http://www.picchat.example";

	// Sends the recommendation through the picked platform; platforms ShareSDK does not serve go
	// through the system share sheet.
	static class ShareListenerImpl implements ShareListener {
		final RecommendActivity activity;

		ShareListenerImpl(RecommendActivity activity) {
			this.activity = activity;
		}

		public void onShare(String platformName) {
			Platform platform = ShareSDK.getPlatform(activity,
					"WechatFavorite".equals(platformName) ? Wechat.NAME : platformName);
			if (platform != null) {
				Platform.ShareParams params = new Platform.ShareParams();
				params.text = RECOMMEND_TEXT;
				platform.share(params);
			} else {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, RECOMMEND_TEXT);
				activity.startActivity(Intent.createChooser(intent, "推荐给好友"));
			}
		}

		public void onShare() {
			activity.shareDialog.dismiss();
		}
	}
}
