/*
 * Shows the user's QR code, avatar and nickname, and lets the user share a card image built from
 * them. onCreate starts QrCodeLoadTask to fetch and show the QR code; if no card file exists yet,
 * it also queues AvatarLoadRunnable, which draws the card from the stored QR code and saves it.
 * The share button copies that card to the share path kept in qrPath and opens the share dialog.
 * Its ShareActionListener sends qrPath to the chosen platform or saves it to the album. The card
 * file is looked up by user id and avatar URL both when it is drawn and when it is shared.
 */
package com.talsatec.mtll.personal.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import com.talsatec.mtll.chat.image.ChatImagePaths;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.view.ShareDialog;
import com.talsatec.mtll.view.ShareListener;

/**
 *         说明：显示个人二维码名片，并可分享
 */
public class PersonalCode extends BaseActivity {
	String qrPath; //分享用的名片图片路径
	private ImageView qrCodeImage, avatarImage; //二维码，和拿到的头像
	private TextView backButton, shareButton, titleText, nameText; //返回，分享，我的名片，显示本人名字
	private ShareDialog shareDialog;//分享dialog
	/**
	 * Reads qrPath only when a target is picked, which is after onClick has set it.
	 */
	private ShareListener dialogListener = new ShareActionListener(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131230813:
			finish();
			break;
		case 2131230820:
			// qrPath is fetched again on each share press; an empty path stops here before any
			// copy.
			qrPath = PathUtils.getCardPath();
			if (TextUtils.isEmpty(qrPath)) {
				Toast.makeText(getApplicationContext(), "存储卡已拔出.", Toast.LENGTH_SHORT).show();
				return;
			}

			// Uses the same user id and avatar URL as onCreate, so this finds the card drawn
			// there.
			String from = PathUtils.getCardImagePath(UserManager.getCurrentUser().getUserId(), UserManager.getCurrentUser().getAvatarUrl());
			if (!FileUtils.copyFile(from, qrPath)) {//把名片图片复制到分享路径
				// The card is still being drawn in the background
				Toast.makeText(this, "图片正在加载中，请稍候...", Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog opens only after the copy succeeded, so every pick in it finds the card
			// at qrPath.
			shareDialog.show();
			EventTracker.onEvent(this, "personal_card_share", null);
			break;
		}
		// The early returns above skip this base-class call; the back button and an opened share
		// dialog both reach it.
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903063);
		StatusBarUtils.init(this);
		backButton = (TextView) findViewById(2131230813);
		titleText = (TextView) findViewById(2131230812);
		shareButton = (TextView) findViewById(2131230820);
		qrCodeImage = (ImageView) findViewById(2131230908);
		avatarImage = (ImageView) findViewById(2131230909);
		nameText = (TextView) findViewById(2131230910);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		titleText.setText("我的名片");
		shareButton.setText("分享");
		shareButton.setOnClickListener(this);

		// 判断是否有二维码文件，如果没有就生成并保存，然后显示本人二维码图片（在后台线程中下载）
		String path = PathUtils.getQrCodePath(UserManager.getCurrentUser().getUserId());
		new QrCodeLoadTask(this, path).execute();

		com.e.a.b.f.a().a(UserManager.getCurrentUser().getAvatarUrl(), avatarImage);
		nameText.setText(UserManager.getCurrentUser().getNickname());

		shareDialog = new ShareDialog(this);
		shareDialog.setShareListener(dialogListener);
		// Each name added here comes back to ShareActionListener.onShare, which handles "Download"
		// without a platform lookup.
		for (String platform : new String[] { "Wechat", "QQ", "QZone", "SinaWeibo", "Download" }) shareDialog.addPlatform(platform);

		// 名片图片不存在时在后台线程中生成
		String realCardPath = PathUtils.getCardImagePath(UserManager.getCurrentUser().getUserId(), UserManager.getCurrentUser().getAvatarUrl());
		if (!FileUtils.exists(realCardPath)) {
			// Queued after the QR code task on the same serial executor, so the card gets the code
			AsyncTask.execute(new AvatarLoadRunnable(this, realCardPath));
		}
	}

	/** A share target was picked: the card image (qrPath) goes to that platform, or to the album for "Download". */
	static class ShareActionListener implements ShareListener {
		private final PersonalCode activity;

		ShareActionListener(PersonalCode activity) {
			this.activity = activity;
		}

		@Override
		public void onShare(String platform) {
			if ("Download".equals(platform)) {
				DensityUtil.saveToAlbum(activity, activity.qrPath);
				Toast.makeText(activity, "保存至系统相册.", Toast.LENGTH_SHORT).show();
				return;
			}
			// Other names are looked up in ShareSDK; an unknown name gets no share and no message.
			Platform target = ShareSDK.getPlatform(activity, platform);
			if (target == null) {
				return;
			}
			Platform.ShareParams params = new Platform.ShareParams();
			params.text = "我的名片";
			// The platform receives the copy at qrPath, not the card file itself.
			params.imagePath = activity.qrPath;
			target.share(params);
		}

		@Override
		public void onShare() {
			// the card is never handed back to another app
		}
	}

	/** Downloads the QR code when none is saved yet, off the main thread, then shows it. */
	static class QrCodeLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final PersonalCode activity;
		private final String path;

		QrCodeLoadTask(PersonalCode activity, String path) {
			this.activity = activity;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Downloads only when the file is missing; the download's result is not used, and the
			// file is decoded either way.
			if (!FileUtils.exists(path)) {
				BitmapUtils.download(ChatImagePaths.getPath(UserManager.getCurrentUser().getUserId()), path);
			}
			return BitmapUtils.decodeFile(path);
		}

		@Override
		protected void onPostExecute(Bitmap qrCode) {
			// Runs on the main thread, so the view can be set here.
			activity.qrCodeImage.setImageBitmap(qrCode);
		}
	}

	/** Draws the card (avatar, name, QR code on white) into path, off the main thread. */
	static class AvatarLoadRunnable implements Runnable {
		private final PersonalCode activity;
		private final String path;

		AvatarLoadRunnable(PersonalCode activity, String path) {
			this.activity = activity;
			this.path = path;
		}

		@Override
		public void run() {
			String userId = UserManager.getCurrentUser().getUserId();
			String avatarUrl = UserManager.getCurrentUser().getAvatarUrl();
			// The card is 480 by 640 pixels on white; the positions below are in those pixels.
			Bitmap card = BitmapUtils.createBitmap(480, 640);
			Canvas canvas = new Canvas(card);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The avatar is downloaded next to the card under a ".avatar" suffix and deleted after
			// decoding, so only the card file remains.
			String avatarPath = path + ".avatar";
			if (avatarUrl != null && BitmapUtils.download(avatarUrl, avatarPath)) {
				Bitmap avatar = BitmapUtils.decodeFile(avatarPath);
				if (avatar != null) {
					// Scaled into a 100-pixel square with its top-left corner at 40,40.
					canvas.drawBitmap(avatar, null, new Rect(40, 40, 140, 140), paint);
				}
				FileUtils.delete(avatarPath);
			}
			paint.setColor(Color.BLACK);
			paint.setTextSize(32);
			String name = UserManager.getCurrentUser().getNickname();
			// The name is drawn at x 160 with baseline y 100, to the right of the avatar; a null
			// nickname draws an empty string.
			canvas.drawText(name != null ? name : "", 160, 100, paint);
			// Read from the same path QrCodeLoadTask downloads to.
			Bitmap qrCode = BitmapUtils.decodeFile(PathUtils.getQrCodePath(userId));
			if (qrCode != null) {
				// Scaled into a 360-pixel square at 60,180, centred across the width: 60 + 360 +
				// 60 = 480.
				canvas.drawBitmap(qrCode, null, new Rect(60, 180, 420, 540), paint);
			} else {
				// No card is kept without its code; the next visit draws it again
				return;
			}
			// This saved file is what onClick copies to qrPath for sharing.
			BitmapUtils.saveBitmap(card, path);
		}
	}
}
