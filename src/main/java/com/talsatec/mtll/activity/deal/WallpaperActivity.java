/*
 * Shows a picture full screen with a movable crop box and, on confirm, returns the cropped region
 * as a saved file. onCreate decodes the file named by "image_path" and finishes at once if that
 * fails. Otherwise it wires the cancel and OK buttons, puts the bitmap in CropImageView and runs
 * ProgressCallbackRunnable behind a progress dialog; that runnable posts CropInitRunnable to the
 * main-thread handler, which creates the CropHighlight. OK calls onSaveClicked, which copies the
 * box's pixels into a new bitmap, saves it and returns the path; cropStarted makes this happen at
 * most once.
 */
package com.talsatec.mtll.activity.deal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.crop.CropHighlight;
import com.talsatec.mtll.view.crop.CropImageView;
import com.talsatec.mtll.view.crop.LoadingUtils;
import com.talsatec.mtll.view.crop.MonitoredActivity;

public class WallpaperActivity extends MonitoredActivity {


	Bitmap sourceBitmap;
	/**
	 * Set false only when decoding the picture fails.
	 */
	boolean loadSucceeded = true;
	CropHighlight cropHighlight;

	/**
	 * Set true when a save begins; after that OK taps do nothing.
	 */
	public boolean cropStarted;

	CropImageView cropImageView;

	/**
	 * The handler that allows asynchronous tasks will be dealt with on the main
	 * thread.
	 */
	final Handler handler = new Handler();

	boolean useArgb = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper);

		cropImageView = (CropImageView) findViewById(R.id.cropImageView);

		// The whole file is decoded on the main thread, with no size limit applied here.
		sourceBitmap = BitmapUtils.decodeFile(getIntent().getStringExtra(
				"image_path"));

		if (sourceBitmap == null) {
			loadSucceeded = false;
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Defaults to false; handed to the crop box in CropInitRunnable to decide whether it
			// keeps its shape.
			maintainAspectRatio = getIntent().getBooleanExtra(
					"maintain_aspect_ratio", false);

			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// 取消
			findViewById(R.id.cancelBtn).setOnClickListener(
					new CancelClickListener2(this));
			// 确定
			findViewById(R.id.okBtn).setOnClickListener(
					new OkClickListener(this));

			// The bitmap must be in the view first, because CropInitRunnable reads its image
			// matrix.
			cropImageView.setBitmapResetBase(sourceBitmap);

			// Shows the "please wait" dialog while the runnable runs; the box itself is built on
			// the main thread through the handler.
			LoadingUtils.runWithProgress(this, "请稍候...", new ProgressCallbackRunnable(this), handler);
		}
	}

	boolean maintainAspectRatio = false;

	Runnable initRunnable = new CropInitRunnable(this);

	/**
	 * 确定：裁剪图片并返回保存路径
	 * 
	 * @param activity
	 */
	static void onSaveClicked(WallpaperActivity activity) {
		if (!activity.loadSucceeded) {
			Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		if (!activity.cropStarted && activity.cropHighlight != null) {
			activity.cropStarted = true;

			// The rectangle is in bitmap pixels, and source and destination have the same size, so
			// pixels copy one to one; a box from (100,50) to (500,450) gives a 400x400 bitmap.
			Rect r = activity.cropHighlight.getCropRect();

			int width = r.width();
			int height = r.height();

			// RGB_565 unless useArgb is set, which stores no alpha.
			Bitmap croppedImage = Bitmap.createBitmap(width, height,
					activity.useArgb ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(croppedImage);
			Rect dstRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(activity.sourceBitmap, r, dstRect, null);

			Bundle extras = activity.getIntent().getExtras();
			if (extras != null) {
				try {
					// A file is written only if the caller passed a "data" parcelable or set
					// "return-data" true.
					if (extras.getParcelable("data") != null || extras.getBoolean("return-data")) {
						String imagePath = PathUtils.createImagePath(System.currentTimeMillis() + "_jpg");
						if (!BitmapUtils.saveBitmap(croppedImage, imagePath)) {
							// If the write fails the caller gets RESULT_CANCELED and no path.
							activity.setResult(RESULT_CANCELED);
							activity.finish();
							return;
						}

						Intent intent = new Intent("inline-data");
						intent.putExtra("image_path", imagePath);
						activity.setResult(RESULT_OK, intent);
						activity.finish();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Puts the first crop box on the picture: a centred square of 4/5 of its shorter side, in
	 * bitmap coordinates. Runs on the main thread once the picture is shown.
	 */
	static class CropInitRunnable implements Runnable {
		private final WallpaperActivity activity;

		CropInitRunnable(WallpaperActivity activity) {
			this.activity = activity;
		}

		public void run() {
			int width = activity.sourceBitmap.getWidth();
			int height = activity.sourceBitmap.getHeight();
			// The box is a centred square of 4/5 of the shorter side; a 1000x600 picture gives
			// side 480 at x=260, y=60.
			int cropSize = Math.min(width, height) * 4 / 5;
			int x = (width - cropSize) / 2;
			int y = (height - cropSize) / 2;
			CropHighlight highlight = new CropHighlight(activity.cropImageView);
			highlight.setup(activity.cropImageView.getImageMatrix(), new Rect(0, 0, width, height),
					new RectF(x, y, x + cropSize, y + cropSize), activity.maintainAspectRatio);
			activity.cropImageView.add(highlight);
			highlight.setFocus(true);
			activity.cropHighlight = highlight;
		}
	}

	/** The job behind the progress dialog: hands the box set-up to the main thread. */
	static class ProgressCallbackRunnable implements Runnable {
		private final WallpaperActivity activity;

		ProgressCallbackRunnable(WallpaperActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// Moves the box set-up onto the thread the handler was created on.
			activity.handler.post(activity.initRunnable);
		}
	}

	static class CancelClickListener2 implements View.OnClickListener {
		private final WallpaperActivity activity;

		CancelClickListener2(WallpaperActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Finishing with RESULT_CANCELED tells the caller no crop was made.
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}

	static class OkClickListener implements View.OnClickListener {
		private final WallpaperActivity activity;

		OkClickListener(WallpaperActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			onSaveClicked(activity);
		}
	}
}
