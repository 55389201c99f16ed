/*
 * Shows a dialog-sized screen that previews a picture with text and shares both to Sina Weibo
 * through ShareSDK. The intent's type extra picks the source. Type 1 loads a web picture from url
 * and waits for ImageLoadCallback to set imageLoaded. Type 2 shows a local file with the fixed
 * slogan, and type 0 shows a local file with text the user can edit. ShareClickListener builds
 * ShareParams from the same type, and the activity listens to the platform so the header can name
 * the signed-in Weibo user.
 */
package com.talsatec.mtll.main.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.DensityUtil;

import java.io.File;
import java.util.HashMap;

public class ShareActivity extends SuperActivity implements PlatformActionListener {
	private com.b.a.a_2 imageLoader;
	/**
	 * Defaults to 1 when the intent carries no type extra.
	 */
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
	/**
	 * Only ImageLoadCallback sets it; type 1 shares are refused until it is true.
	 */
	boolean imageLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		
		Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Width is the screen width minus DensityUtil.dip2px(this, 80), for example 1080px minus
		// 240px gives 840px, and the window is centred.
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
		
		// Each type shows either the fixed slogan or the edit box, never both; type 1 loads its
		// picture asynchronously while 0 and 2 decode the file directly.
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
		// With valid stored authorization, the stored user name fills the header at once and
		// showUser asks for a refresh that onComplete applies.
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
		// Only action 8 updates the header; every other completed action is ignored.
		if (action == 8) {
			userName = platform.getDb().getUserName();
			shareTitleView.setText(String.format("分享到%s的微博", userName));
		}
	}
	
	/**
	 * Cancel and error callbacks do nothing.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
	}
	
	@Override
	public void onError(Platform platform, int action, Throwable t) {
	}

	/** The picture of a URL share has arrived; the share button works from now on. */
	static class ImageLoadCallback extends SimpleImageLoadingListener {
		final ShareActivity activity;

		ImageLoadCallback(ShareActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			activity.imageLoaded = true;
		}
	}

	/** Shares the text and picture to Sina Weibo, then closes. */
	static class ShareClickListener implements View.OnClickListener {
		final ShareActivity activity;

		ShareClickListener(ShareActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Platform.ShareParams params = new Platform.ShareParams();
			if (activity.type == 0) {
				params.text = activity.editText.getText().toString();
				params.imagePath = activity.filePath;
			} else if (activity.type == 2) {
				params.text = activity.slogan;
				params.imagePath = activity.filePath;
			} else {
				// A web picture can be shared only after its load completes, because its file is
				// taken from the loader's disk cache.
				if (!activity.imageLoaded) {
					Toast.makeText(activity, "图片加载中，请稍候", Toast.LENGTH_SHORT).show();
					return;
				}
				// For type 1 the link is appended to the slogan after a space; the image path is
				// the cached file for url, or null when the cache holds none.
				params.text = activity.slogan + " " + activity.url;
				File cached = ImageLoader.getInstance().getDiskCache().get(activity.url);
				params.imagePath = cached != null ? cached.getAbsolutePath() : null;
			}
			// A new SinaWeibo instance with this activity as listener; the activity finishes right
			// after share is called, without waiting for onComplete.
			Platform platform = new SinaWeibo(activity);
			platform.setPlatformActionListener(activity);
			platform.share(params);
			Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		final ShareActivity activity;

		CancelClickListener(ShareActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}
}
