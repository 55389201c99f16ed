package com.talsatec.mtll.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.coustom.MyGridView;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.dialog.PhotoSourceDialog;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.personal.adapter.PhotoGridAdapter;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *         说明： 添加图片
 */
public class PersonAddPicActivity extends BaseActivity implements View.OnClickListener {
	private TextView backButton, doneButton;
	MyGridView photoGrid;
	String photoPath, tempPath;
	List selectedPaths = new ArrayList();//对应UserManager.getCurrentUser().getPhotoList()
	private PhotoGridAdapter adapter;//照片适配器
	public LoadingDialog progressDialog;//加载图片进度条
	boolean fromFriend = false;

	Handler handler = new AddPicHandler(this);

	final void loadPictures() {
		// 判断是否从好友进入
		if (fromFriend) {
			selectedPaths = getIntent().getStringArrayListExtra("lists");
			doneButton.setVisibility(View.INVISIBLE);
		} else {
			selectedPaths = UserManager.getCurrentUser().getPhotoList();
		}
		// 获取相册图片
		adapter = new PhotoGridAdapter(this, selectedPaths, true);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(new PhotoItemClickListener(this));// 点击Grid
		progressDialog.dismiss();
	}

	private void uploadPhoto(String path) {
		// 上传图片
		new Thread(new AddPicUploadRunnable(this, path)).start();
	}

	// 把上传后的图片地址提交到 uaup 接口，签名为 md5(用户id + 时间戳 + 用户id)
	static void savePhotoUrl(PersonAddPicActivity activity, String url) {
		String userId = UserManager.getCurrentUser().getUserId();
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		com.d.a.a.z params = new com.d.a.a.z();
		params.a("u", userId);
		params.a("ts", timestamp);
		params.a("s", md5(userId + timestamp + userId));
		params.a("apr", url);
		MTApplication.getHttpClient().a("http://sns.service.example/usr/uaup", params, new AddPicSavePhotoHandler(activity, url));
	}

	// 以 POST 方式上传图片文件
	static void postPhotoFile(PersonAddPicActivity activity, String path) {
		String userId = UserManager.getCurrentUser().getUserId();
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		com.c.a.c.f params = new com.c.a.c.f();
		params.a("file", new File(path));
		params.a("u", userId);
		params.a("ts", timestamp);
		params.a("s", md5(userId + timestamp + userId));
		com.c.a.a_2 http = new com.c.a.a_2();
		http.b();
		http.a();
		http.a(com.c.a.c.b.d.POST, "http://sns.service.example/fu?", params, new AddPicUploadCallback(activity));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			progressDialog.show();
			switch (requestCode) {
			case 1:// 相机上传图片
				uploadPhoto(photoPath);
				break;
			case 2:// 相册上传图片
			{
				Uri uri = intent.getData();
				String imagePath;
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = this.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

					if (null == cursor) {
						Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
						break;
					}
					cursor.moveToFirst();
					imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
				} else {
					imagePath = uri.getPath();
				}
				try {
					uploadPhoto(imagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 3:
				loadPictures();
				break;
			case 4:
				progressDialog.dismiss();
				break;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2131230813:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case 2131230877:
			photoPath = PathUtils.createImagePath(null);
			new PhotoSourceDialog(this, photoGrid, photoPath);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(2130903065);

		Intent intent = getIntent();
		fromFriend = intent.getBooleanExtra("isFromFriend", false);//判断是否从好友相册进入
		progressDialog = new LoadingDialog(PersonAddPicActivity.this);//照片进度条
		backButton = (TextView) findViewById(2131230849);
		doneButton = (TextView) findViewById(2131230851);
		photoGrid = (MyGridView) findViewById(2131230853);
		loadPictures();
		backButton.setOnClickListener(new AddPicBackClickListener(this));
		doneButton.setOnClickListener(new DoneClickListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(Activity.RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
