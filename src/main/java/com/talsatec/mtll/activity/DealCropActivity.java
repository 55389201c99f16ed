/*
 * Lets the user place a crop box on the current bitmap and saves the chosen region as a JPEG whose
 * registered index is returned. onCreate loads the bitmap into the crop view and, behind a
 * progress message, adds one focused crop box through CropLoadRunnable. The confirm button runs
 * SaveCropRunnable, which copies the box's pixels into a new bitmap and writes it to a file.
 * cropStarted guards against a second save, and the activity-package CropImageView reads it to
 * ignore touches while it is set. Without a bitmap the screen shows an error and closes.
 */
package com.talsatec.mtll.activity;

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
import com.talsatec.mtll.view.crop.CropHighlight;
import com.talsatec.mtll.view.crop.CropImageView;
import com.talsatec.mtll.view.crop.LoadingUtils;
import com.talsatec.mtll.view.crop.MonitoredActivity;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.FileOutputStream;

public class DealCropActivity extends MonitoredActivity {
	
	final Handler handler = new Handler();
	Bitmap sourceBitmap;
	
	boolean imageLoaded = true;
	boolean cropStarted;
	
	/**
	 * Chooses ARGB_8888 over RGB_565 for the cut bitmap; it defaults to false, which gives
	 * RGB_565.
	 */
	boolean highQuality = false;	
	
	CropImageView cropView;
	CropHighlight cropArea;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		
		cropView = (CropImageView) findViewById(R.id.crop_image_view);
		
		sourceBitmap = BitmapUtils.getCurrentBitmap();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		findViewById(R.id.crop_cancel_button).setOnClickListener(new CancelClickListener(this));
		
		findViewById(R.id.crop_confirm_button).setOnClickListener(new OkClickListener(this));
		
		if (sourceBitmap != null) {					
			cropView.setBitmapResetBase(sourceBitmap);			
			LoadingUtils.runWithProgress(this, "请稍候...", new CropLoadRunnable(this), handler);
		} else {
			imageLoaded = false;
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}	
	
	/**
	 * The confirm button calls run() directly, so the save happens on the main thread.
	 */
	Runnable cropRunnable = new SaveCropRunnable(this);
	
	static void saveCroppedImage(DealCropActivity activity) {
		if (!activity.imageLoaded) {
			Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
		// Proceeds only once a crop box exists and no save is under way.
		if (!activity.cropStarted && activity.cropArea != null) {
			activity.cropStarted = true;
			CropHighlight area = activity.cropArea;
			// Float edges are truncated: a box from 260.7 to 740.9 becomes 260 to 740, a cut 480
			// pixels wide.
			Rect srcRect = new Rect((int) area.cropRect.left, (int) area.cropRect.top, (int) area.cropRect.right, (int) area.cropRect.bottom);
			int width = srcRect.width();
			int height = srcRect.height();
			Bitmap croppedBitmap = Bitmap.createBitmap(width, height,
					activity.highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(croppedBitmap);
			Rect dstRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(activity.sourceBitmap, srcRect, dstRect, null);
			Bundle extras = activity.getIntent().getExtras();
			// The file is written and returned only when the caller passes a "data" parcelable or
			// a true "return-data" flag.
			if (extras != null && (extras.getParcelable("data") != null || extras.getBoolean("return-data"))) {
				Bundle result = new Bundle();
				String path = PathUtils.createImagePath(System.currentTimeMillis() + "_jpg");
				boolean saved;
				try {
					FileOutputStream stream = new FileOutputStream(path);
					saved = croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.flush();
					stream.close();
				} catch (Exception e) {
					// write errors leave the screen open so the crop can be tried again
					saved = false;
				}
				if (!saved) {
					// Clearing the flag lets the user press confirm again.
					activity.cropStarted = false;
					Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// The path is registered only after the file was written.
				result.putInt("curIndex", BitmapUtils.addImage(path, null));
				// The caller receives the index that BitmapUtils.addImage gave the new file, under
				// "curIndex".
				activity.setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(result));
				activity.finish();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}	

	/** Puts the first crop box on the picture: a centred square of 4/5 of its shorter side. */
	static class CropLoadRunnable implements Runnable {
		private final DealCropActivity activity;

		CropLoadRunnable(DealCropActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// Posting to the handler created with the activity keeps the view changes on the main
			// thread.
			activity.handler.post(new Runnable() {
				public void run() {
					int width = activity.sourceBitmap.getWidth();
					int height = activity.sourceBitmap.getHeight();
					// For example, a 1000x600 bitmap gives size 480 and a box from (260, 60) to
					// (740, 540).
					int size = Math.min(width, height) * 4 / 5;
					int x = (width - size) / 2;
					int y = (height - size) / 2;
					CropHighlight area = new CropHighlight(activity.cropView);
					area.setup(activity.cropView.getImageMatrix(), new Rect(0, 0, width, height),
							new RectF(x, y, x + size, y + size), false);
					activity.cropView.add(area);
					area.setFocus(true);
					activity.cropArea = area;
				}
			});
		}
	}

	static class SaveCropRunnable implements Runnable {
		private final DealCropActivity activity;

		SaveCropRunnable(DealCropActivity activity) {
			this.activity = activity;
		}

		public void run() {
			saveCroppedImage(activity);
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final DealCropActivity activity;

		CancelClickListener(DealCropActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Leaves without writing anything.
			activity.setResult(RESULT_CANCELED);
			activity.finish();
		}
	}

	static class OkClickListener implements View.OnClickListener {
		private final DealCropActivity activity;

		OkClickListener(DealCropActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.cropRunnable.run();
		}
	}
}
