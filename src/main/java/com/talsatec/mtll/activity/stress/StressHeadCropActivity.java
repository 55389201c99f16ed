/*
 * Lets the user pick a square region of an image file and saves it as a JPEG whose path is
 * returned to the caller. onCreate decodes image_path and finishes at once if that fails;
 * otherwise it runs CropTask behind a progress dialog, and CropTask posts CropRunnable to the
 * main-thread handler, which places the first crop box. The crop button calls onSaveClicked, which
 * copies the boxed area out of sourceBitmap and, when the caller asked for data, writes it and
 * returns image_path with RESULT_OK. The cropped flag makes saving happen only once.
 */
package com.talsatec.mtll.activity.stress;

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

import java.io.FileOutputStream;

public class StressHeadCropActivity extends MonitoredActivity {

	Bitmap sourceBitmap;
	CropHighlight cropHighlight;
	CropImageView cropView;

	final Handler handler = new Handler();
	private String imagePath;
	boolean circleCrop = false;
	boolean loadSuccess = true;
	boolean maintainAspectRatio = false;
	public boolean cropped;

	// Draws the highlighted area into a new bitmap, saves it and returns its path
	static void onSaveClicked(StressHeadCropActivity activity) {
		if (!activity.loadSuccess) {
			Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		// cropped stops a second tap from saving twice; cropHighlight stays null until
		// CropRunnable has run, so an earlier tap does nothing.
		if (!activity.cropped && activity.cropHighlight != null) {
			activity.cropped = true;
			Rect cropRect = activity.cropHighlight.getCropRect();
			int width = cropRect.width();
			int height = cropRect.height();
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					activity.circleCrop ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Rect destRect = new Rect(0, 0, width, height);
			// Source and destination have the same size, so the pixels are copied one to one.
			canvas.drawBitmap(activity.sourceBitmap, cropRect, destRect, null);
			Bundle extras = activity.getIntent().getExtras();
			// The file is written only when the caller passed data or return-data; without them
			// nothing is saved or returned.
			if (extras != null && (extras.getParcelable("data") != null || extras.getBoolean("return-data"))) {
				String path = PathUtils.createImagePath(null);
				boolean saved = false;
				try {
					FileOutputStream stream = new FileOutputStream(path);
					// Quality 100; a failed compress or any stream exception cancels with a toast.
					saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.flush();
					stream.close();
				} catch (Exception e) {
					saved = false;
				}
				if (!saved) {
					Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show();
					activity.setResult(RESULT_CANCELED);
					activity.finish();
					return;
				}
				Intent intent = new Intent("inline-data");
				intent.putExtra("image_path", path);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stress_head_crop_activity_view);
		cropView = (CropImageView) findViewById(R.id.cropView);
		imagePath = getIntent().getStringExtra("image_path");
		sourceBitmap = BitmapUtils.decodeFile(imagePath);

		if (sourceBitmap == null) {
			loadSuccess = false;
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		circleCrop = getIntent().getBooleanExtra("circle_crop", false);
		// Defaults to true when the extra is missing, unlike the field's own starting value.
		maintainAspectRatio = getIntent().getBooleanExtra("maintain_aspect_ratio", true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.cancelButton).setOnClickListener(new CancelCropListener(this));
		findViewById(R.id.cropButton).setOnClickListener(new ConfirmCropListener(this));

		// The bitmap must be set before CropRunnable runs, because the box is placed using
		// cropView's image matrix.
		cropView.setBitmapResetBase(sourceBitmap);
		final Runnable runnable = new CropTask(this);
		LoadingUtils.runWithProgress(this, "请稍候...", runnable, handler);

	}

	/**
	 * Created with the instance, so it already exists when CropTask posts it.
	 */
	Runnable cropRunnable = new CropRunnable(this);


	/** The job behind the progress dialog: hands the crop box set-up to the main thread. */
	static class CropTask implements Runnable {
		final StressHeadCropActivity activity;

		CropTask(StressHeadCropActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.handler.post(activity.cropRunnable);
		}
	}

	/**
	 * Puts the first crop box on the picture: a centred square of 4/5 of its shorter side (the head
	 * is square), in bitmap coordinates.
	 */
	static class CropRunnable implements Runnable {
		final StressHeadCropActivity activity;

		CropRunnable(StressHeadCropActivity activity) {
			this.activity = activity;
		}

		public void run() {
			int width = activity.sourceBitmap.getWidth();
			int height = activity.sourceBitmap.getHeight();
			// Example: a 1000×600 picture gives cropSize 480, x 260 and y 60.
			int cropSize = Math.min(width, height) * 4 / 5;
			int x = (width - cropSize) / 2;
			int y = (height - cropSize) / 2;
			CropHighlight highlight = new CropHighlight(activity.cropView);
			highlight.setup(activity.cropView.getImageMatrix(), new Rect(0, 0, width, height),
					new RectF(x, y, x + cropSize, y + cropSize), activity.maintainAspectRatio);
			activity.cropView.add(highlight);
			highlight.setFocus(true);
			activity.cropHighlight = highlight;
		}
	}

	static class CancelCropListener implements View.OnClickListener {
		final StressHeadCropActivity activity;

		CancelCropListener(StressHeadCropActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}

	static class ConfirmCropListener implements View.OnClickListener {
		final StressHeadCropActivity activity;

		ConfirmCropListener(StressHeadCropActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			onSaveClicked(activity);
		}
	}
}
