package com.talsatec.mtll.main.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.DensityUtil;

import java.util.HashMap;

public class ShareActivity extends SuperActivity implements PlatformActionListener {
	private com.b.a.a_2 imageLoader;
	int type = 1;
	/*
	 * type:
	 *          1: 网络图片(url)
	 *          2: 本地图片(filePath)
	 *          0: 本地图片(filePath), 可编辑文字
	 */
	String url;
	String articleId;
	String slogan;
	String filePath;
	private TextView shareTitleView;
	private TextView sloganView;
	EditText editText;
	ImageView imageView;
	private TextView shareButton;
	private TextView cancelButton;

	private String userName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.width = defaultDisplay.getWidth() - DensityUtil.dip2px(this, 80.0F);
		this.getWindow().setAttributes(lp);
		this.getWindow().setGravity(Gravity.CENTER);
		
		type = getIntent().getIntExtra("type", 1);
		url = getIntent().getStringExtra("url");
		articleId = getIntent().getStringExtra("articleId");
		slogan = getIntent().getStringExtra("slogan");
		filePath = getIntent().getStringExtra("filePath");
		
		imageLoader = new com.b.a.a_2(this);
		sloganView = (TextView) findViewById(R.id.tv_slogan);
		editText = (EditText) findViewById(R.id.et_slogan);

		imageView = (ImageView) findViewById(R.id.iv_image);
		shareTitleView = (TextView) findViewById(R.id.share_title);
		shareButton = (TextView) findViewById(R.id.shareButton);
		cancelButton = (TextView) findViewById(R.id.cancelButton);
		
		if (type == 1) {
			editText.setVisibility(View.GONE);
			sloganView.setText(slogan);
			imageLoader.a(imageView, url, new ImageLoadCallback(this));
		} else if (type == 0) {
			sloganView.setVisibility(View.GONE);
			imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
		} else if (type == 2) {
			editText.setVisibility(View.GONE);
			sloganView.setText(slogan);
			imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
		}
		
		
		
		shareButton.setOnClickListener(new ShareClickListener(this));
		
		
		cancelButton.setOnClickListener(new CancelClickListener(this));

		Platform platform = new SinaWeibo(this);
		if (platform.isValid()) {
			userName = platform.getDb().getUserName();
			shareTitleView.setText(String.format("分享到%s的微博", userName));
			platform.setPlatformActionListener(this);
			platform.showUser(null);
		}
	}
	
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == 8) {
			userName = platform.getDb().getUserName();
			shareTitleView.setText(String.format("分享到%s的微博", userName));
		}
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
	}
	
	@Override
	public void onError(Platform platform, int action, Throwable t) {
	}
}
