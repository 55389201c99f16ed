package com.talsatec.mtll.activity.stress;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.view.DragImageView;

public class StressPictureActivity extends SuperActivity {

	private boolean fromChat;
	private GotyeDelegate delegate = new GotyeListener(this);

	int loadState;
	public LoadingDialog progressDialog;

	String imagePath;
	DragImageView imageView;
	LinearLayout bottomBar;

	static int markLoaded(StressPictureActivity activity) {
		activity.loadState = 1;
		return 1;
	}

	public void back(View view) {
		finish();
	}

	Bitmap bitmap;

	public void download(View view) {
		try {
			bitmap = BitmapUtils.decodeFile(imagePath);
			if (bitmap == null) {
				Toast.makeText(this, "请等待图片加载完再下载", Toast.LENGTH_SHORT).show();
				return;
			}
			bitmap = BitmapUtils.copy(bitmap);
			if (bitmap == null) {
				Toast.makeText(this, "请等待图片加载完再下载", Toast.LENGTH_SHORT).show();
				return;
			}
			DensityUtil.saveToAlbum(this, bitmap);
			Toast.makeText(this, "保存至系统相册.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "请等待图片加载完再下载", Toast.LENGTH_SHORT).show();
		}
		EventTracker.onEvent(this, "stress_picture_download", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stress_picture_activity_view);
		imagePath = getIntent().getStringExtra("image_path");
		fromChat = getIntent().getBooleanExtra("is_chat_page", false);
		imageView = (DragImageView) findViewById(R.id.stress_image);
		imageView.setActivity(this);
		bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
		findViewById(R.id.backButton).setOnClickListener(new BackClickListener(this));
		findViewById(R.id.stress_download).setOnClickListener(new DownloadClickListener(this));

		GotyeAPI.getInstance().addListener(delegate);
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		if (fromChat) {
			if (FileUtils.exists(MTApplication.getLatestMessage().getMedia()
					.getPathEx())) {
				imagePath = MTApplication.getLatestMessage().getMedia().getPathEx();
				new LoadImageTask(this).execute();
			} else {
				GotyeAPI.getInstance().downloadMediaInMessage(MTApplication.getLatestMessage());
			}
		} else {
			new LoadImageTask(this).execute();
		}
		imageView.setOnSingleTapListener(new DragListener(this));
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
		}
		GotyeAPI.getInstance().removeListener(delegate);
	}
}
