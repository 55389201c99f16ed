/*
 * Shows one picture full screen in a drag view, with a bottom bar that a tap shows or hides and a
 * button that saves the picture to the album. The picture comes from image_path, or with
 * is_chat_page from the media of MTApplication's latest message, which is downloaded through
 * GotyeAPI when it is not yet on disk. The delegate is added in onCreate and removed in onDestroy.
 * Every path ends in LoadImageTask, which fetches http addresses into the cache, decodes the file,
 * dismisses the loading dialog and sets loadState, which LayoutListener waits for.
 */
package com.talsatec.mtll.activity.stress;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeStatusCode;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.DragImageView;

public class StressPictureActivity extends SuperActivity {

	private boolean fromChat;
	private GotyeDelegate delegate = new GotyeListener(this);

	int loadState;
	public LoadingDialog progressDialog;

	String imagePath;
	DragImageView imageView;
	LinearLayout bottomBar;

	/**
	 * loadState 1 means a bitmap has been shown; LayoutListener acts only then.
	 */
	static int markLoaded(StressPictureActivity activity) {
		activity.loadState = 1;
		return 1;
	}

	public void back(View view) {
		finish();
	}

	Bitmap bitmap;

	/**
	 * Decodes imagePath again, which by now is the local file if LoadImageTask cached a download;
	 * any failure shows the wait-for-loading message.
	 */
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
		// The event is sent whether or not the save succeeded.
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

		// The delegate is added before downloadMediaInMessage is called, so GotyeListener hears
		// its result.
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
		// Only the copy made by download() is recycled here.
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		GotyeAPI.getInstance().removeListener(delegate);
	}

	/** The picture of the latest message has been fetched: it is shown, or the failure is told. */
	static class GotyeListener extends GotyeDelegate {
		final StressPictureActivity activity;

		GotyeListener(StressPictureActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDownloadMediaInMessage(int code, GotyeMessage message) {
			// The delegate receives every media download, so only the latest message's download is
			// handled.
			if (message != MTApplication.getLatestMessage()) {
				return;
			}
			if (code == GotyeStatusCode.CodeOK) {
				activity.imagePath = message.getMedia().getPathEx();
				new LoadImageTask(activity).execute();
			} else {
				activity.progressDialog.dismiss();
				Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Once laid out with its picture, the view fits the picture to its size. */
	static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		final StressPictureActivity activity;

		LayoutListener(StressPictureActivity activity) {
			this.activity = activity;
		}

		public void onGlobalLayout() {
			// Runs after the picture is set; the listener removes itself and re-sets the current
			// drawable once, so the view handles it again at its laid-out size.
			if (activity.loadState == 1) {
				activity.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				activity.imageView.setImageDrawable(activity.imageView.getDrawable());
			}
		}
	}

	static class BackClickListener implements View.OnClickListener {
		final StressPictureActivity activity;

		BackClickListener(StressPictureActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.back(v);
		}
	}

	static class DownloadClickListener implements View.OnClickListener {
		final StressPictureActivity activity;

		DownloadClickListener(StressPictureActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.download(v);
		}
	}

	/** A tap on the picture shows or hides the bottom bar. */
	static class DragListener implements DragImageView.OnSingleTapListener {
		final StressPictureActivity activity;

		DragListener(StressPictureActivity activity) {
			this.activity = activity;
		}

		public void onSingleTap(DragImageView view) {
			activity.bottomBar.setVisibility(activity.bottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/** Loads the picture (a web address is downloaded into the cache first) and shows it. */
	static class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		final StressPictureActivity activity;

		LoadImageTask(StressPictureActivity activity) {
			this.activity = activity;
		}

		protected Bitmap doInBackground(Void... params) {
			String path = activity.imagePath;
			// An http address is cached under a path derived from it and downloaded only when that
			// file is missing; a failed download gives null.
			if (path != null && path.startsWith("http")) {
				String local = PathUtils.getCachePath(path);
				if (!FileUtils.exists(local) && !FileUtils.download(path, local, null)) {
					return null;
				}
				// The local path replaces the address, so download() later decodes the cached
				// file.
				activity.imagePath = local;
			}
			return BitmapUtils.decodeFile(activity.imagePath);
		}

		protected void onPostExecute(Bitmap result) {
			// The dialog is dismissed both on success and on failure.
			activity.progressDialog.dismiss();
			if (result == null) {
				Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			activity.imageView.setImageBitmap(result);
			markLoaded(activity);
		}
	}
}
