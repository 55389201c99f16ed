/*
 * Album screen for adding photos, also used read-only for a friend's album. loadPictures fills the
 * grid from the intent's "lists" for a friend, or from the current user's photo list otherwise.
 * Adding opens PhotoSourcePopup, and the answer arrives in onActivityResult. From there a worker
 * thread shrinks the image into a file, AddPicHandler brings it back to the main thread,
 * postPhotoFile uploads it, AddPicUploadCallback takes the returned URL, savePhotoUrl registers
 * it, and AddPicSavePhotoHandler appends it to the grid. progressDialog is shown at the start of
 * that chain, and every end of it dismisses the dialog.
 */
package com.talsatec.mtll.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.coustom.MyGridView;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.dialog.PhotoSourcePopup;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nearman.activity.ImagePagerActivity;
import com.talsatec.mtll.personal.adapter.PhotoGridAdapter;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 *         说明： 添加图片
 */
public class PersonAddPicActivity extends BaseActivity implements View.OnClickListener {
	private TextView backButton, doneButton;
	MyGridView photoGrid;
	String photoPath, tempPath;
	/**
	 * Replaced in loadPictures; AddPicSavePhotoHandler appends uploaded URLs to whichever list it
	 * holds.
	 */
	List selectedPaths = new ArrayList();//对应UserManager.getCurrentUser().getPhotoList()
	private PhotoGridAdapter adapter;//照片适配器
	public LoadingDialog progressDialog;//加载图片进度条
	/**
	 * Read from the "isFromFriend" extra before loadPictures runs; it decides the list source,
	 * hides doneButton, and chooses which viewer a tap opens.
	 */
	boolean fromFriend = false;

	/**
	 * Built during construction with no Looper given, so it handles messages on the main thread.
	 */
	Handler handler = new AddPicHandler(this);

	final void loadPictures() {
		// 判断是否从好友进入
		if (fromFriend) {
			selectedPaths = getIntent().getStringArrayListExtra("lists");
			// A friend's album is not added to here, so the add button is hidden.
			doneButton.setVisibility(View.INVISIBLE);
		} else {
			selectedPaths = UserManager.getCurrentUser().getPhotoList();
		}
		// 获取相册图片
		adapter = new PhotoGridAdapter(this, selectedPaths, true);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(new PhotoItemClickListener(this));// 点击Grid
		// Only dismisses the dialog; onCreate never shows it, while onActivityResult shows it
		// before request 3 reloads.
		progressDialog.dismiss();
	}

	/**
	 * Decoding and saving run on a new thread; the result comes back through handler.
	 */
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
		// apr carries the URL that the file upload returned.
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
		// The answer goes to AddPicUploadCallback, which continues with savePhotoUrl.
		http.a(com.c.a.c.b.d.POST, "http://sns.service.example/fu?", params, new AddPicUploadCallback(activity));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored, and super.onActivityResult is only reached for
		// RESULT_OK.
		if (resultCode == RESULT_OK) {
			progressDialog.show();
			switch (requestCode) {
			case 1:// 相机上传图片
				// Uploads the file at photoPath, the path handed to PhotoSourcePopup when adding
				// began.
				uploadPhoto(photoPath);
				break;
			case 2:// 相册上传图片
			{
				Uri uri = intent.getData();
				String imagePath;
				// A URI with an authority is looked up through the content resolver for its DATA
				// column; one without an authority is used as a plain file path.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = this.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

					if (null == cursor) {
						Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
						break;
					}
					if (!cursor.moveToFirst()) {
						cursor.close();
						progressDialog.dismiss();
						Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
						break;
					}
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
			// Back from ImageZooActivity with request 3: the list is read again, since photos may
			// have been deleted there.
			case 3:
				loadPictures();
				break;
			// Request 4 only closes the dialog opened above.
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
			// A new target path is made before the popup opens; request 1 reads it when the camera
			// returns.
			photoPath = PathUtils.createImagePath(null);
			new PhotoSourcePopup(this, photoGrid, photoPath);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, or the window rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(2130903065);

		Intent intent = getIntent();
		fromFriend = intent.getBooleanExtra("isFromFriend", false);//判断是否从好友相册进入
		progressDialog = new LoadingDialog(PersonAddPicActivity.this);//照片进度条
		backButton = (TextView) findViewById(2131230849);
		doneButton = (TextView) findViewById(2131230851);
		photoGrid = (MyGridView) findViewById(2131230853);
		// Runs after fromFriend and the views are set, because loadPictures reads both.
		loadPictures();
		backButton.setOnClickListener(new AddPicBackClickListener(this));
		doneButton.setOnClickListener(new DoneClickListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key reports RESULT_OK with no data, just like the back button.
			setResult(Activity.RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	/** Messages of the upload: 1 = the picture is ready to send (obj = its file), 0 = it could not be read. */
	static class AddPicHandler extends Handler {
		private final PersonAddPicActivity activity;

		AddPicHandler(PersonAddPicActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread: message 1 starts the upload of the shrunk file, and any
			// other message ends the chain with a toast.
			if (msg.what == 1) {
				postPhotoFile(activity, (String) msg.obj);
			} else {
				activity.progressDialog.dismiss();
				Toast.makeText(activity, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** A photo opens the viewer at it: a friend's in the plain pager, one's own in the album viewer. */
	static class PhotoItemClickListener implements AdapterView.OnItemClickListener {
		private final PersonAddPicActivity activity;

		PhotoItemClickListener(PersonAddPicActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent;
			if (activity.fromFriend) {
				intent = new Intent(activity, ImagePagerActivity.class);
				// Copies the list into a new ArrayList, the type the extra requires.
				intent.putStringArrayListExtra("lists", new ArrayList<String>(activity.selectedPaths));
				intent.putExtra("item", position);
				activity.startActivity(intent);
			} else {
				intent = new Intent(activity, ImageZooActivity.class);
				intent.putStringArrayListExtra("view", new ArrayList<String>(activity.selectedPaths));
				intent.putExtra("currentItem", position);
				// Request 3 makes onActivityResult reload the grid when the viewer returns OK.
				activity.startActivityForResult(intent, 3);
			}
		}
	}

	/** Shrinks the picture to at most 800 x 800 into a new file (tempPath), off the main thread. */
	static class AddPicUploadRunnable implements Runnable {
		private final PersonAddPicActivity activity;
		private final String path;

		AddPicUploadRunnable(PersonAddPicActivity activity, String path) {
			this.activity = activity;
			this.path = path;
		}

		@Override
		public void run() {
			// Decoding is bounded to 800 x 800 and then scaled to the same limits; a null path or
			// an unreadable file gives no bitmap and so sends message 0.
			Bitmap bitmap = path != null ? BitmapUtils.scale(BitmapUtils.decodeScaledFile(path, 800, 800), 800, 800) : null;
			activity.tempPath = PathUtils.createImagePath(null);
			if (bitmap != null && BitmapUtils.saveBitmap(bitmap, activity.tempPath)) {
				// The path travels in the message, so handleMessage uses the message's value
				// rather than reading tempPath.
				activity.handler.obtainMessage(1, activity.tempPath).sendToTarget();
			} else {
				activity.handler.sendEmptyMessage(0);
			}
		}
	}

	/** Answer of uaup: the uploaded photo joins the album. */
	static class AddPicSavePhotoHandler extends TextHttpResponseHandler {
		private final PersonAddPicActivity activity;
		private final String url;

		AddPicSavePhotoHandler(PersonAddPicActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			activity.progressDialog.dismiss();
			// -1 stands for an unreadable answer and fails the same way as a non-zero code.
			int code = -1;
			try {
				code = new JSONObject(responseString).optInt("code", -1);
			} catch (Exception e) {
			}
			if (code == 0) {
				// Appends to selectedPaths, the list the adapter was built on, so notifying shows
				// the new photo.
				activity.selectedPaths.add(url);
				activity.adapter.notifyDataSetChanged();
				Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			activity.progressDialog.dismiss();
			Toast.makeText(activity, "上传失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** Answer of the file upload (fu): {"code":0,"url":...}; the url is then saved to the album. */
	static class AddPicUploadCallback extends TextHttpResponseHandler {
		private final PersonAddPicActivity activity;

		AddPicUploadCallback(PersonAddPicActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			String url = null;
			try {
				JSONObject json = new JSONObject(responseString);
				// A URL is taken only when code is 0; a missing url, a parse error, or any other
				// code leaves url null and ends in the failure toast.
				if (json.optInt("code", -1) == 0) {
					url = json.optString("url", null);
				}
			} catch (Exception e) {
			}
			if (url != null) {
				savePhotoUrl(activity, url);
			} else {
				// The chain ends here, so the dialog is dismissed before the toast.
				activity.progressDialog.dismiss();
				Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			activity.progressDialog.dismiss();
			Toast.makeText(activity, "上传失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** Back: the album page is told to read the album again. */
	static class AddPicBackClickListener implements View.OnClickListener {
		private final PersonAddPicActivity activity;

		AddPicBackClickListener(PersonAddPicActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	/** The title's right button adds a photo: camera or gallery, answered in onActivityResult (1 / 2). */
	static class DoneClickListener implements View.OnClickListener {
		private final PersonAddPicActivity activity;

		DoneClickListener(PersonAddPicActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A new path is made for each add; request 1 in onActivityResult reads photoPath when
			// the camera returns.
			activity.photoPath = PathUtils.createImagePath(null);
			new PhotoSourcePopup(activity, activity.photoGrid, activity.photoPath);
		}
	}
}
