package com.talsatec.mtll.beautiful.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.main.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {
	int columnWidth;
	int itemWidth;
	LinearLayout loadingLayout;
	GridView photoGrid;
	PlatformListener photoAdapter;
	LayoutInflater layoutInflater;
	int selectCount;
	private TextView backButton;
	private TextView titleView;
	private TextView cameraButton;
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		// A value above 0 means the caller wants the chosen image path returned, rather than
		// opening the template editor.
		selectCount = getIntent().getIntExtra("select_count", 0);
		photoAdapter = new PlatformListener(this);
		WindowManager wm = getWindowManager();
		// Four columns in the screen width minus 20dp of padding, less 3px each. For example,
		// 720px at density 2 gives (720 - 40) / 4 - 3 = 167.
		columnWidth = (wm.getDefaultDisplay().getWidth() - DensityUtil.dip2px(
				this, 20.0F)) / 4 - 3;
		layoutInflater = LayoutInflater.from(this);
		backButton = (TextView) findViewById(R.id.custom_title_bar_left_button);
		titleView = (TextView) findViewById(R.id.custom_title_bar_text);
		cameraButton = (TextView) findViewById(R.id.custom_title_bar_right_button);
		cameraButton.setOnClickListener(new InitTask(this));
		photoGrid = (GridView) findViewById(R.id.photo_gridview);
		photoGrid.setOnItemClickListener(new BackClickListener(this));
		photoGrid.setOnItemLongClickListener(new DoneTask(this));
		loadingLayout = (LinearLayout) findViewById(R.id.photo_loading);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		titleView.setText("相册");
		photoGrid.setAdapter(photoAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.custom_title_bar_left_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the target file in cameraPath because onActivityResult reads it from there. Request
	 * code 1 pairs with case 1 below. When no path is available, only a toast is shown.
	 */
	final void camera(View v) {
		EventTracker.onEvent(this, "gallery_camera", null);
		cameraPath = PathUtils.createImagePath(null);
		if (null == cameraPath) {
			Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(cameraPath)));
			startActivityForResult(intent, 1);
			System.gc();
			EventTracker.onEvent(this, "beautiful_album_camera_bt");
		}
	}

	/**
	 * Reloads the photos on every resume, so pictures taken while away appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.VISIBLE);
		new LoadTask(this).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (data != null
					&& data.getBooleanExtra("is_share_finish", false)) {
				// Finishes only while a share is active. The callback is cleared after it runs so
				// it fires once.
				if (ShareState.isSharing) {
					if (ShareState.shareCallback != null) {
						ShareState.shareCallback.onShareFinish();
						ShareState.shareCallback = null;
					}
					ShareState.isSharing = false;
					finish();
				}
			} else {
				switch (requestCode) {
				// The captured image is taken from cameraPath, not from data, because the camera
				// writes to the EXTRA_OUTPUT file.
				case 1:
					if (selectCount > 0) {
						Intent data_for_parent = new Intent();
						data_for_parent.putExtra("image_path", cameraPath);
						setResult(RESULT_OK, data_for_parent);
						finish();
						EventTracker.onEvent(this, "gallery_camera_chartlet");
					} else {
						String image_path = cameraPath;
						Intent intent = new Intent(GalleryActivity.this,
								TemplateInfoActivity.class);
						List<ImageItem> data_list = new ArrayList<ImageItem>();
						ImageItem image = new ImageItem();
						image.setPath(image_path);
						image.setType(3);
						data_list.add(image);
						MTApplication.getInfoManager().setItems(data_list);
						startActivityForResult(intent, 2);
						EventTracker.onEvent(this, "gallery_camera_done");
					}
					break;
				// Passes the result through only in select mode; otherwise it is ignored.
				case 3:
					if (selectCount > 0) {
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
			}
		}
	}

}
