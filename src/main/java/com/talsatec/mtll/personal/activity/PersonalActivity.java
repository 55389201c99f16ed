/*
 * Own profile page that shows the current user's nickname, fans count, signature, industry and
 * region, plus a grid of album photos with an add cell after them. initView and refreshProfile
 * read everything from UserManager, and onActivityResult reloads after the album viewer (3) or the
 * editor (4). Adding a photo runs as a chain: a worker thread shrinks it, ProfileHandler starts
 * the file upload on the main thread, UploadCallback takes the returned URL, savePhotoUrl
 * registers it, and SavePhotoHandler appends and saves it. progressDialog spans that chain, and
 * every end dismisses it.
 */
package com.talsatec.mtll.personal.activity;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.coustom.MyGridView;
import com.talsatec.mtll.main.constant.IndustryCodes;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.dialog.PhotoSourcePopup;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nativecode.AddressData;
import com.talsatec.mtll.personal.adapter.PhotoGridAdapter;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 *         说明：用户面板
 */
@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak" })
public class PersonalActivity extends BaseActivity {
	private TextView backButton, editButton, nameLabel, fansCountText, signatureText, nameValue, birthdayText, locationText;
	private LinearLayout editBar;
	MyGridView photoGrid;
	// Replaced in initView by the user's photo list; PhotoItemListener compares positions against
	// its size to tell photos from the add cell.
	List photos = new ArrayList();
	private PhotoGridAdapter adapter;
	String currentPhotoPath, tempPath;
	public LoadingDialog progressDialog;//加载图片进度条

	// Built during construction with no Looper given, so upload messages are handled on the main
	// thread.
	Handler handler = new ProfileHandler(this);

	// Fills the text views from the current user; runs from initView and again when the editor
	// returns.
	private void refreshProfile() {
		nameLabel.setText(UserManager.getCurrentUser().getNickname());
		nameValue.setText(UserManager.getCurrentUser().getNickname());
		fansCountText.setText(String.valueOf(UserManager.getCurrentUser().getFansCount()));

		// A null or empty signature shows a placeholder text instead.
		signatureText.setText(((UserManager.getCurrentUser().getSignature() == null) || (UserManager.getCurrentUser().getSignature().length() <= 0)) ? "未设置"
				: UserManager.getCurrentUser().getSignature());
		// birthdayText receives the industry name looked up from the industry id.
		birthdayText.setText(IndustryCodes.getName(UserManager.getCurrentUser().getIndustryId()));// 设置行业
		int regionCode = UserManager.getCurrentUser().getRegionCode();
		// regionCode packs province and city as province * 100 + city, both counted from 1: 1103
		// gives provinceId 10 and cityId 2. Any index that would fall below 0, as for regionCode
		// 0, is set to 0.
		int provinceId = regionCode / 100 - 1;
		if (provinceId < 0) {
			provinceId = 0;
		}
		int cityId = regionCode % 100 - 1;
		if (cityId < 0) {
			cityId = 0;
		}
		// 根据省市编码获得省市信息
		if (AddressData.getProvince(provinceId).equals(AddressData.getCity(provinceId, cityId))) {
			// 如果省市相同，就只显示省或市
			locationText.setText(AddressData.getCity(provinceId, cityId));
		} else {
			locationText.setText(AddressData.getProvince(provinceId) + AddressData.getCity(provinceId, cityId));// 设置省市
		}
	}

	private void uploadPhoto(String path) {
		// 上传图片
		new Thread(new UploadRunnable(this, path)).start();
	}

	// Resets the edit bar and edit label, rebinds the listeners, and rebuilds the adapter over the
	// current photo list; runs on create and again when the album viewer returns. The dialog is
	// shown and dismissed within this same call.
	final void initView() {
		progressDialog.show();
		editBar.setVisibility(View.GONE);
		editButton.setText("编辑");
		backButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		refreshProfile();

		photos = UserManager.getCurrentUser().getPhotoList();
		adapter = new PhotoGridAdapter(this, photos, false);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(new PhotoItemListener(this));
		progressDialog.dismiss();
	}

	// 把上传后的图片地址提交到 uaup 接口，签名为 md5(用户id + 时间戳 + 用户id)
	static void savePhotoUrl(PersonalActivity activity, String url) {
		String userId = UserManager.getCurrentUser().getUserId();
		String timestamp = activity.time.format(Long.valueOf(System.currentTimeMillis()));
		com.d.a.a.z params = new com.d.a.a.z();
		params.a("u", userId);
		params.a("ts", timestamp);
		params.a("s", md5(userId + timestamp + userId));
		// apr carries the URL that the file upload returned.
		params.a("apr", url);
		MTApplication.getHttpClient().a("http://sns.service.example/usr/uaup", params, new SavePhotoHandler(activity, url));
	}

	// 以 POST 方式上传图片文件
	static void postPhotoFile(PersonalActivity activity, String path) {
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
		// The answer goes to UploadCallback, which continues with savePhotoUrl.
		http.a(com.c.a.c.b.d.POST, "http://sns.service.example/fu?", params, new UploadCallback(activity));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored, and super.onActivityResult is only reached for
		// RESULT_OK.
		if (resultCode == RESULT_OK) {
			progressDialog.show();
			switch (requestCode) {
			case 1:// 相机上传图片
				// Uploads the file at currentPhotoPath, set when the add cell opened
				// PhotoSourcePopup.
				uploadPhoto(currentPhotoPath);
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
			case 3:
				// Back from ImageZooActivity: initView reads the user's photo list again, taking
				// in deletions made there.
				initView();
				break;
			// 从编辑界面返回。
			case 4:
				// refreshProfile does not touch the dialog, so only the dismiss is needed after
				// the show above.
				refreshProfile();
				progressDialog.dismiss();
				break;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {

		// Matches backButton's id.
		case 2131230849:
			setResult(Activity.RESULT_OK);

			finish();
			break;
		// Matches editButton; request 4 makes onActivityResult refresh the texts when the editor
		// returns.
		case 2131230851:
			intent.setClass(this, PersonalEditorActivity.class);
			this.startActivityForResult(intent, 4);
			EventTracker.onEvent(this, "personal_details_editor_bt");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903062);
		progressDialog = new LoadingDialog(this);
		editBar = (LinearLayout) findViewById(2131231686);
		backButton = (TextView) findViewById(2131230849);
		nameLabel = (TextView) findViewById(2131230850);
		editButton = (TextView) findViewById(2131230851);
		nameValue = (TextView) findViewById(2131230900);
		editButton.setVisibility(View.VISIBLE);
		// Clears all compound drawables so editButton shows plain text only.
		editButton.setCompoundDrawables(null, null, null, null);

		photoGrid = (MyGridView) findViewById(2131230853);
		fansCountText = (TextView) findViewById(2131230901);
		signatureText = (TextView) findViewById(2131230903);
		birthdayText = (TextView) findViewById(2131230905);
		locationText = (TextView) findViewById(2131230907);

		// Runs last, after every view it touches has been found.
		initView();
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
	static class ProfileHandler extends Handler {
		private final PersonalActivity activity;

		ProfileHandler(PersonalActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 1 starts the upload of the shrunk file; any other message ends the chain
			// with a toast.
			if (msg.what == 1) {
				postPhotoFile(activity, (String) msg.obj);
			} else {
				activity.progressDialog.dismiss();
				Toast.makeText(activity, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Shrinks the picture to at most 800 x 800 into a new file (tempPath), off the main thread. */
	static class UploadRunnable implements Runnable {
		private final PersonalActivity activity;
		private final String path;

		UploadRunnable(PersonalActivity activity, String path) {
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
				activity.handler.obtainMessage(1, activity.tempPath).sendToTarget();
			} else {
				activity.handler.sendEmptyMessage(0);
			}
		}
	}

	/** A photo opens the album viewer at it; the cell after the photos adds one (camera or gallery). */
	static class PhotoItemListener implements AdapterView.OnItemClickListener {
		private final PersonalActivity activity;

		PhotoItemListener(PersonalActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions below photos.size() are photos; any position at or past it starts adding,
			// so with 3 photos, positions 0 to 2 open the viewer and 3 adds one.
			if (position < activity.photos.size()) {
				Intent intent = new Intent(activity, ImageZooActivity.class);
				// Copies the list into a new ArrayList, the type the extra requires.
				intent.putStringArrayListExtra("view", new ArrayList<String>(activity.photos));
				intent.putExtra("currentItem", position);
				activity.startActivityForResult(intent, 3);
			} else {
				activity.currentPhotoPath = PathUtils.createImagePath(null);
				new PhotoSourcePopup(activity, activity.photoGrid, activity.currentPhotoPath);
			}
		}
	}

	/** Answer of uaup: the uploaded photo joins the album. */
	static class SavePhotoHandler extends TextHttpResponseHandler {
		private final PersonalActivity activity;
		private final String url;

		SavePhotoHandler(PersonalActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			activity.progressDialog.dismiss();
			int code = -1;
			try {
				code = new JSONObject(responseString).optInt("code", -1);
			} catch (Exception e) {
			}
			// Only code 0 appends the URL, saves the user and refreshes the grid; -1 also stands
			// for an unreadable answer.
			if (code == 0) {
				activity.photos.add(url);
				UserManager.saveCurrentUser();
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
	static class UploadCallback extends TextHttpResponseHandler {
		private final PersonalActivity activity;

		UploadCallback(PersonalActivity activity) {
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
}
