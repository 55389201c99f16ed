/*
 * Crops a region from the picture named by the intent's "image_path" and returns the cropped image
 * as a saved file. onCreate decodes the picture, or closes the screen if decoding fails. It then
 * runs a job under a progress dialog that posts CropTimeoutRunnable to the main thread, which
 * places the first crop box. The confirm button calls saveCrop, which copies the box's pixels into
 * a new bitmap, saves it and returns its path. The cancel button returns RESULT_CANCELED.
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
import android.widget.Toast;

import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.crop.CropHighlight;
import com.talsatec.mtll.view.crop.CropImageView;
import com.talsatec.mtll.view.crop.LoadingUtils;
import com.talsatec.mtll.view.crop.MonitoredActivity;

/**
 * The activity can crop specific region of interest from an image.
 */
public class CropActivity extends MonitoredActivity {

	final Handler handler = new Handler();
	/**
	 * Selects the crop bitmap's format: ARGB_8888 when true, RGB_565 with no alpha channel when
	 * false, which is the starting value.
	 */
	boolean highQuality = false;

	boolean maintainAspectRatio = false;

	/**
	 * Null until CropTimeoutRunnable adds the box; saveCrop does nothing before then.
	 */
	CropHighlight cropRectProvider;
	CropImageView cropImageView;
	/**
	 * Set on the first confirm, so repeated taps cannot start a second save.
	 */
	public boolean saving;
	Bitmap sourceBitmap;
	boolean loadSucceeded = true;
	Runnable loadTimeoutRunnable = new CropTimeoutRunnable(this);

	static void saveCrop(CropActivity activity) {
		if (!activity.loadSucceeded) {
			Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		// The box gives the rectangle in bitmap pixels, and the copy is one to one. For example, a
		// box of (100, 50, 500, 450) yields a 400 by 400 bitmap.
		if (!activity.saving && activity.cropRectProvider != null) {
			activity.saving = true;
			Rect cropRect = activity.cropRectProvider.getCropRect();
			int width = cropRect.width();
			int height = cropRect.height();
			Bitmap croppedBitmap = Bitmap.createBitmap(width, height,
					activity.highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(croppedBitmap);
			Rect destRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(activity.sourceBitmap, cropRect, destRect, null);
			Bundle extras = activity.getIntent().getExtras();
			// A result is written only when the caller's extras hold a "data" parcelable or a true
			// "return-data".
			if (extras != null && (extras.getParcelable("data") != null || extras.getBoolean("return-data"))) {
				String path = PathUtils.createImagePath(System.currentTimeMillis() + "_jpg");
				if (!BitmapUtils.saveBitmap(croppedBitmap, path)) {
					activity.setResult(RESULT_CANCELED);
					activity.finish();
					return;
				}
				Intent intent = new Intent("inline-data");
				intent.putExtra("image_path", path);
				// -1 is RESULT_OK; the cropped file's path is carried under "image_path".
				activity.setResult(-1, intent);
				activity.finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(2130903115);

		cropImageView = (CropImageView) findViewById(2131231267);

		final Intent intent = getIntent();
		final String path = intent.getStringExtra("image_path");
		sourceBitmap = BitmapUtils.decodeFile(path);
		if (sourceBitmap == null) {
			loadSucceeded = false;
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			maintainAspectRatio = intent.getBooleanExtra(
					"maintain_aspect_ratio", false);

			getWindow().addFlags(1024);
			findViewById(2131231268)
					.setOnClickListener(new CropCancelListener(this));

			findViewById(2131231269).setOnClickListener(
					new CropConfirmListener(this));

			// The bitmap is shown before the box set-up is queued, because the box reads the
			// view's image matrix.
			cropImageView.setBitmapResetBase(sourceBitmap);

			LoadingUtils.runWithProgress(this, "请稍候...", new CropLoadCallback(this),
					handler);
		}
	}


	/**
	 * Puts the first crop box on the picture: a centred square of 4/5 of its shorter side, in
	 * bitmap coordinates. Runs on the main thread once the picture is shown.
	 */
	static class CropTimeoutRunnable implements Runnable {
		private final CropActivity activity;

		CropTimeoutRunnable(CropActivity activity) {
			this.activity = activity;
		}

		/**
		 * Integer arithmetic. For example, a 1000 by 600 picture gives cropSize 480, x 260 and y
		 * 60, so the box is (260, 60, 740, 540).
		 */
		public void run() {
			int width = activity.sourceBitmap.getWidth();
			int height = activity.sourceBitmap.getHeight();
			int cropSize = Math.min(width, height) * 4 / 5;
			int x = (width - cropSize) / 2;
			int y = (height - cropSize) / 2;
			CropHighlight highlight = new CropHighlight(activity.cropImageView);
			highlight.setup(activity.cropImageView.getImageMatrix(), new Rect(0, 0, width, height),
					new RectF(x, y, x + cropSize, y + cropSize), activity.maintainAspectRatio);
			activity.cropImageView.add(highlight);
			highlight.setFocus(true);
			activity.cropRectProvider = highlight;
		}
	}

	/** The job behind the progress dialog: hands the box set-up to the main thread. */
	static class CropLoadCallback implements Runnable {
		private final CropActivity activity;

		CropLoadCallback(CropActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// handler was created with the activity on the main thread, so the box is built there
			// whatever thread runs this job.
			activity.handler.post(activity.loadTimeoutRunnable);
		}
	}

	static class CropCancelListener implements View.OnClickListener {
		private final CropActivity activity;

		CropCancelListener(CropActivity activity) {
			this.activity = activity;
		}

		/**
		 * No file is written and no path is returned.
		 */
		public void onClick(View v) {
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}

	static class CropConfirmListener implements View.OnClickListener {
		private final CropActivity activity;

		CropConfirmListener(CropActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			saveCrop(activity);
		}
	}
}
