/*
 * Grid of the device's photos, used as a tab and also as a picker when started with select_count
 * above 0. Each onResume runs GalleryLoadTask, which reads image paths newest first from the media
 * store and swaps them into GalleryAdapter. A tap or a camera shot is wrapped as a single
 * ImageItem of type 3 in the InfoManager list before TemplateInfoActivity opens. In picker mode
 * the chosen result is returned to the caller instead. A share-finish result closes this screen
 * and fires the pending share callback once.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainTabGalleryActivity extends SuperActivity {

	LinearLayout loadingView;

	GridView gridView;

	GalleryAdapter adapter;

	int columnCount;

	/**
	 * Square cell side in pixels, set in onCreate.
	 */
	int itemWidth;

	/**
	 * From the select_count extra; 0 when started as a tab, and above 0 switches to picker
	 * behavior.
	 */
	int selectCount;

	LayoutInflater inflater;

	private String cameraImagePath;

	public void camera(View view) {
		EventTracker.onEvent(this, "gallery_camera", null);
		// A null path means no storage, and a toast says the storage card was removed.
		this.cameraImagePath = PathUtils.createImagePath(null);
		if (this.cameraImagePath == null) {
			Toast.makeText(this, "存储卡已拔出，功能不能使用！", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// The camera writes the full-size image to this file rather than returning a
			// thumbnail.
			intent.putExtra("output", Uri.fromFile(new File(this.cameraImagePath)));
			intent.putExtra("android.intent.extra.videoQuality", 1);
			startActivityForResult(intent, 1);
			System.gc();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			// Only acted on while ShareState.isSharing is set. The callback runs once, is cleared,
			// and the flag is reset before finish, so each screen in the chain just closes.
			if ((data != null) && (data.getBooleanExtra("is_share_finish", false))) {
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
				case 1:
					// Camera result: in picker mode the file path goes back as image_path;
					// otherwise the template screen opens with request 2, which has no case here.
					if (this.selectCount > 0) {
						Intent result = new Intent();
						result.putExtra("image_path", this.cameraImagePath);
						setResult(RESULT_OK, result);
						finish();
						EventTracker.onEvent(this, "gallery_camera_chartlet");
					} else {
						String imagePath = this.cameraImagePath;
						Intent intent = new Intent(this, TemplateInfoActivity.class);
						List<ImageItem> list = new ArrayList<ImageItem>();
						ImageItem item = new ImageItem();
						item.setPath(imagePath);
						item.setType(3);
						list.add(item);
						MTApplication.getInfoManager().setImageList(list);
						startActivityForResult(intent, 2);
						EventTracker.onEvent(this, "gallery_camera_done");
					}
					break;
				case 3:
					// Template result in picker mode is passed back unchanged; outside picker mode
					// it is dropped.
					if (this.selectCount > 0) {
						setResult(RESULT_OK, data);
						finish();
					}
					break;
				}
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_gallery);
		this.inflater = LayoutInflater.from(this);
		this.selectCount = getIntent().getIntExtra("select_count", 0);
		this.adapter = new GalleryAdapter(this);
		// Three columns after 30dp of padding, minus 3px. Example: width 720 at density 2 gives
		// (720 - 60) / 3 - 3 = 217.
		this.itemWidth = ((getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(this, 30.0F)) / 3 - 3);
		this.gridView = ((GridView) findViewById(R.id.grid));
		this.gridView.setOnItemClickListener(new GalleryItemClickListener(this));
		this.gridView.setOnItemLongClickListener(new GalleryItemLongClickListener(this));
		this.loadingView = ((LinearLayout) findViewById(R.id.main_loading_linearlayout));
		// The adapter stays empty until the first load finishes.
		this.gridView.setAdapter(this.adapter);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Inside the tab host, back goes to MainActivity's double-press handling.
		if (getParent() != null) {
			result = getParent().onKeyDown(keyCode, event);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up photos added meanwhile, such as a camera shot.
		this.loadingView.setVisibility(View.VISIBLE);
		new GalleryLoadTask(this, (byte) 0).execute();
	}

	// The photos of the device, newest first, as square thumbnails.
	static class GalleryAdapter extends BaseAdapter {
		final MainTabGalleryActivity activity;
		List<String> paths = new ArrayList<String>();

		GalleryAdapter(MainTabGalleryActivity activity) {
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
			// A recycled view is reused only if it is an ImageView.
			ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
			imageView.setLayoutParams(new AbsListView.LayoutParams(activity.itemWidth, activity.itemWidth));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Decoded to fit the cell's size.
			Bitmap thumb = BitmapUtils.decodeScaledFile(paths.get(position), activity.itemWidth, activity.itemWidth);
			imageView.setImageBitmap(thumb);
			return imageView;
		}
	}

	// A photo opens in the template screen (request 3); in select mode that screen's result is
	// passed back.
	static class GalleryItemClickListener implements AdapterView.OnItemClickListener {
		final MainTabGalleryActivity activity;

		GalleryItemClickListener(MainTabGalleryActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<ImageItem> list = new ArrayList<ImageItem>();
			ImageItem item = new ImageItem();
			item.setPath((String) activity.adapter.getItem(position));
			item.setType(3);
			list.add(item);
			MTApplication.getInfoManager().setImageList(list);
			Intent intent = new Intent(activity, TemplateInfoActivity.class);
			// selectCount is carried on, so the template screen's reply can be returned in picker
			// mode.
			intent.putExtra("select_count", activity.selectCount);
			activity.startActivityForResult(intent, 3);
			EventTracker.onEvent(activity, "gallery_item_click");
		}
	}

	// A long press shows the photo in the system viewer.
	static class GalleryItemLongClickListener implements AdapterView.OnItemLongClickListener {
		final MainTabGalleryActivity activity;

		GalleryItemLongClickListener(MainTabGalleryActivity activity) {
			this.activity = activity;
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File((String) activity.adapter.getItem(position))), "image/*");
			// If no app can view images, the exception is caught and false leaves the long press
			// unconsumed.
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	// Reads the photo list from the media store, then shows it.
	static class GalleryLoadTask extends AsyncTask<Void, Void, List<String>> {
		final MainTabGalleryActivity activity;

		GalleryLoadTask(MainTabGalleryActivity activity, byte unused) {
			this.activity = activity;
		}

		protected List<String> doInBackground(Void... params) {
			List<String> paths = new ArrayList<String>();
			Cursor cursor = null;
			try {
				// Only the file path column, ordered by date added, newest first.
				cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_ADDED + " DESC");
				while (cursor != null && cursor.moveToNext()) {
					String path = cursor.getString(0);
					// Rows with no path, or whose file is gone, are skipped.
					if (path != null && new File(path).exists())
						paths.add(path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return paths;
		}

		protected void onPostExecute(List<String> paths) {
			// Runs on the UI thread and replaces the whole list.
			activity.adapter.paths = paths;
			activity.adapter.notifyDataSetChanged();
			activity.loadingView.setVisibility(View.GONE);
		}
	}
}
