package com.talsatec.mtll.activity.stress;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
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
		if (!activity.cropped && activity.cropHighlight != null) {
			activity.cropped = true;
			Rect cropRect = activity.cropHighlight.getCropRect();
			int width = cropRect.width();
			int height = cropRect.height();
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					activity.circleCrop ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Rect destRect = new Rect(0, 0, width, height);
			canvas.drawBitmap(activity.sourceBitmap, cropRect, destRect, null);
			Bundle extras = activity.getIntent().getExtras();
			if (extras != null && (extras.getParcelable("data") != null || extras.getBoolean("return-data"))) {
				String path = PathUtils.createImagePath(null);
				try {
					FileOutputStream stream = new FileOutputStream(path);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.flush();
					stream.close();
				} catch (Exception e) {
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
		maintainAspectRatio = getIntent().getBooleanExtra("maintain_aspect_ratio", true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.cancelButton).setOnClickListener(new CancelCropListener(this));
		findViewById(R.id.cropButton).setOnClickListener(new ConfirmCropListener(this));

		cropView.setBitmap(sourceBitmap);
		final Runnable runnable = new CropTask(this);
		LoadingUtils.runWithProgress(this, "请稍候...", runnable, handler);

	}

	Runnable cropRunnable = new CropRunnable(this);

}
