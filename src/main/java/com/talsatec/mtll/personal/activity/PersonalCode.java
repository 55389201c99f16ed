package com.talsatec.mtll.personal.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.chat.image.ChatImagePaths;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.util.BitmapUtils;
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
	private ShareListener dialogListener = new ShareActionListener(this);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131230813:
			finish();
			break;
		case 2131230820:
			qrPath = PathUtils.getCardPath();
			if (TextUtils.isEmpty(qrPath)) {
				Toast.makeText(getApplicationContext(), "存储卡已拔出.", Toast.LENGTH_SHORT).show();
				return;
			}

			String from = PathUtils.getCardImagePath(UserManager.getCurrentUser().getUserId(), UserManager.getCurrentUser().getAvatarUrl());
			FileUtils.copyFile(from, qrPath);//把名片图片复制到分享路径
			shareDialog.show();
			EventTracker.onEvent(this, "personal_card_share", null);
			break;
		}
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903063);
		StatusBarUtils.setStatusBar(this);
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

		// 判断是否有二维码文件，如果没有就生成并保存，然后显示本人二维码图片
		String path = PathUtils.getQrCodePath(UserManager.getCurrentUser().getUserId());
		if (!FileUtils.exists(path)) {
			BitmapUtils.download(ChatImagePaths.getPath(UserManager.getCurrentUser().getUserId()), path);
		}
		qrCodeImage.setImageBitmap(BitmapUtils.decodeFile(path));

		com.e.a.b.f.a().a(UserManager.getCurrentUser().getAvatarUrl(), avatarImage);
		nameText.setText(UserManager.getCurrentUser().getNickname());

		shareDialog = new ShareDialog(this);
		shareDialog.setShareListener(dialogListener);

		// 名片图片不存在时在后台线程中生成
		String realCardPath = PathUtils.getCardImagePath(UserManager.getCurrentUser().getUserId(), UserManager.getCurrentUser().getAvatarUrl());
		if (!FileUtils.exists(realCardPath)) {
			new Thread(new AvatarLoadRunnable(this, realCardPath)).start();
		}
	}
}
