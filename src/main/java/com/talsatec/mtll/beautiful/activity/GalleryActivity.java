/*
 * Photo picker screen: onResume runs LoadTask, which queries the media store for existing image
 * files, newest first, and hands the paths to the PlatformListener adapter, whose cells decode
 * square thumbnails through the shared bitmap cache. A tap returns the photo path when
 * select_count is above zero and otherwise opens the editor; a long press shows the photo in an
 * external viewer. The camera button writes a new picture to cameraPath, and onActivityResult
 * either returns that path or opens it in the editor. It also closes the screen when the editor
 * reports that sharing finished.
 */
package com.talsatec.mtll.beautiful.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.main.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseActivity {
	/**
	 * Side of each square cell in px: (screen width − 20dp) / 4 − 3; e.g. 720 px at density 2
	 * gives (720 − 40) / 4 − 3 = 167.
	 */
	int columnWidth;
	int itemWidth;
	LinearLayout loadingLayout;
	GridView photoGrid;
	PlatformListener photoAdapter;
	LayoutInflater layoutInflater;
	/**
	 * From the select_count extra, 0 when absent. Above 0 the screen hands a path back through
	 * setResult; at 0 a picked photo opens the editor.
	 */
	int selectCount;
	private TextView backButton;
	private TextView titleView;
	private TextView cameraButton;
	/**
	 * Set by camera() before the capture starts and read when request 1 returns.
	 */
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		selectCount = getIntent().getIntExtra("select_count", 0);
		photoAdapter = new PlatformListener(this);
		WindowManager wm = getWindowManager();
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
	 * Stops with a toast when createImagePath returns null; otherwise it asks a camera app to
	 * write to that file and waits for request code 1.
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

	@Override
	public void onResume() {
		super.onResume();
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.VISIBLE);
		// Reloads on every resume, so a photo taken or added meanwhile appears; the loading layout
		// stays until LoadTask.onPostExecute hides it.
		new LoadTask(this).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (data != null
					&& data.getBooleanExtra("is_share_finish", false)) {
				if (ShareState.isSharing) {
					if (ShareState.shareCallback != null) {
						ShareState.shareCallback.onShareFinish();
						ShareState.shareCallback = null;
					}
					ShareState.isSharing = false;
					finish();
				}
			} else {
				// 1 is the camera capture and 3 the editor opened from a tapped photo; 2, the
				// editor opened after a capture, has no case here.
				switch (requestCode) {
				case 1:
					// A caller waiting for a path gets the new photo directly, without going
					// through the editor.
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
						// Because code 2 has no case, only a share-finish result from this editor
						// is acted on.
						startActivityForResult(intent, 2);
						EventTracker.onEvent(this, "gallery_camera_done");
					}
					break;
				case 3:
					if (selectCount > 0) {
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
			}
		}
	}


	/** The album's photos as square thumbnails of columnWidth. */
	static class PlatformListener extends BaseAdapter {
		final GalleryActivity activity;
		final List<String> paths = new ArrayList<String>();

		PlatformListener(GalleryActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return paths.size();
		}

		public Object getItem(int position) {
			return paths.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are; new ones get the square layout once.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(activity);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setLayoutParams(new AbsListView.LayoutParams(activity.columnWidth, activity.columnWidth));
			}
			String path = paths.get(position);
			// Thumbnails are cached by path. A failed decode stays uncached and leaves the cell
			// empty, so it is tried again the next time the cell is bound.
			Bitmap thumb = MTApplication.getHelper().get(path);
			if (thumb == null) {
				thumb = BitmapUtils.decodeScaledFile(path, activity.columnWidth, activity.columnWidth);
				if (thumb != null) {
					MTApplication.getHelper().put(path, thumb);
				}
			}
			view.setImageBitmap(thumb);
			return view;
		}
	}

	/** The camera button. */
	static class InitTask implements View.OnClickListener {
		final GalleryActivity activity;

		InitTask(GalleryActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.camera(v);
		}
	}

	/**
	 * A photo picked: returned as "image_path" when the caller asked for one, otherwise opened in
	 * the editor.
	 */
	static class BackClickListener implements AdapterView.OnItemClickListener {
		final GalleryActivity activity;

		BackClickListener(GalleryActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String path = (String) activity.photoAdapter.getItem(position);
			if (activity.selectCount > 0) {
				Intent data = new Intent();
				data.putExtra("image_path", path);
				activity.setResult(RESULT_OK, data);
				activity.finish();
				EventTracker.onEvent(activity, "gallery_item_chartlet");
				return;
			}
			List<ImageItem> list = new ArrayList<ImageItem>();
			ImageItem item = new ImageItem();
			item.setPath(path);
			item.setType(3);
			list.add(item);
			MTApplication.getInfoManager().setImageList(list);
			activity.startActivityForResult(new Intent(activity, TemplateInfoActivity.class), 3);
			EventTracker.onEvent(activity, "gallery_item_click");
		}
	}

	/** A long press shows the photo in the system viewer. */
	static class DoneTask implements AdapterView.OnItemLongClickListener {
		final GalleryActivity activity;

		DoneTask(GalleryActivity activity) {
			this.activity = activity;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File((String) activity.photoAdapter.getItem(position))), "image/*");
			try {
				activity.startActivity(intent);
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(activity, "没有可以查看图片的应用", Toast.LENGTH_SHORT).show();
			}
			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	}

	/** The device's photos, newest first. */
	static class LoadTask extends AsyncTask<Void, Void, List<String>> {
		final GalleryActivity activity;

		LoadTask(GalleryActivity activity) {
			this.activity = activity;
		}

		/**
		 * Rows with a null path, or whose file no longer exists, are skipped; the finally block
		 * closes the cursor even when iteration throws.
		 */
		protected List<String> doInBackground(Void... params) {
			List<String> paths = new ArrayList<String>();
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				while (cursor != null && cursor.moveToNext()) {
					String path = cursor.getString(0);
					if (path != null && new File(path).isFile()) {
						paths.add(path);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return paths;
		}

		protected void onPostExecute(List<String> paths) {
			// Runs on the main thread and replaces the adapter's paths rather than appending, so
			// repeated resumes don't duplicate photos.
			activity.photoAdapter.paths.clear();
			activity.photoAdapter.paths.addAll(paths);
			activity.photoAdapter.notifyDataSetChanged();
			activity.loadingLayout.setVisibility(View.GONE);
		}
	}
}
