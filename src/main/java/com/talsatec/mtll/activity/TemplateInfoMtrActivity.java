/*
 * Shows a still-image template as a Bitmap in previewImage, scaled to the full content width.
 * getCaption resolves the image to a local path and downloads it when missing; onPathChanged and
 * onReset then pass that path to onSelected, which decodes and lays it out. onSave toggles a
 * favorite copy under a name from getFileKey, and onCreate disables both text buttons before
 * starting the load tasks.
 */
package com.talsatec.mtll.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.TemplateInfoActivity;
import com.talsatec.mtll.activity.view.TemplateInfoLoadTask;
import com.talsatec.mtll.activity.view.TemplateInfoPreloadTask;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class TemplateInfoMtrActivity extends TemplateInfoActivity {

	@Override
	public final String getTitleText() {
		return HttpHelper.request("http://files.server.example/temext/mtr/" + templateId, "GET",
				null);
	}

	@Override
	public final String getCaption() {
		if (imagePath != null && imagePath.length() > 0) {
			return imagePath;
		}
		imagePath = PathUtils.getMtrPath(templateId);
		// A download is tried only when the local file is missing. The path is returned whether or
		// not the download succeeded; onReset checks that the file exists before showing it.
		if (imagePath != null && !new File(imagePath).exists()) { // 本地没有大图，从服务器上下载
			String src = PathUtils.getMtrUrl(templateId);
			if (FileUtils.download(src, imagePath, handler)) { // 下载成功
				return imagePath;
			}
		}
		return imagePath;
	}

	@Override
	public final void onPathChanged(String path) {
		// Null or empty paths are ignored, so the current image and favorite icon stay as they
		// are.
		if (path == null || path.length() == 0) {
			return;
		}
		imagePath = path;
		onSelected(imagePath);
		updateFavoriteIcon();
	}

	@Override
	public final void onReset() {
		progressBar.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		previewImage.setVisibility(View.VISIBLE);
		// Both a missing path and a missing file lead to the same message and placeholder
		// background.
		if (imagePath == null || imagePath.length() == 0) {
			Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
			previewImage.setBackgroundResource(R.drawable.btn_select_text_img);
			return;
		}
		File file = new File(imagePath);
		if (file.exists()) {
			onSelected(imagePath);
			updateFavoriteIcon();
		} else {
			Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
			previewImage.setBackgroundResource(R.drawable.btn_select_text_img);
		}
	}

	@Override
	public final void onSelected(String path) {
		Bitmap bmp = BitmapUtils.decodeFile(path);
		// If decoding gives no bitmap, the placeholder is shown and the layout is left unchanged.
		if (bmp == null) {
			Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
			previewImage.setBackgroundResource(R.drawable.btn_select_text_img);
			return;
		}
		// The height keeps the aspect ratio at full content width: a 400x300 bitmap in an 800 px
		// layout gives 300*800/400 = 600. The multiplication comes before the integer division.
		int bmpHeight = bmp.getHeight() * contentLayout.getWidth()
				/ bmp.getWidth();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				contentLayout.getWidth(), bmpHeight);
		loadingLayout.setLayoutParams(layoutParams);
		// The background is cleared so the placeholder does not show behind the bitmap.
		previewImage.setBackgroundDrawable(null);
		previewImage.setImageBitmap(bmp);
	}

	@Override
	public final void onSave() {
		String fileKey = getFileKey();
		String dest = PathUtils.getFavoritePath(fileKey);
		File destFile = new File(dest);
		if (destFile.exists()) {
			destFile.delete();
			// Existing favorites are removed and recorded as "2"; new ones are copied and recorded
			// as "1".
			extras.put(dest, "2");
			favoriteButton
					.setBackgroundResource(R.drawable.ic_favorite_before_saving);
			Toast.makeText(this, R.string.text_save_success_2,
					Toast.LENGTH_SHORT).show();
		} else {
			FileUtils.copyFile(imagePath, dest);
			extras.put(dest, "1");
			favoriteButton
					.setBackgroundResource(R.drawable.ic_favorite_after_saving);
			Toast.makeText(this, R.string.text_save_success_1,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onEffect() {
		AdStats.report(this, String.valueOf(templateId), "3");
	}

	@Override
	public final String getFileKey() {
		String fileKey = FileUtils.getFileName(imagePath);
		// Names starting with "local_" or "mtr_" are kept; any other name becomes a key such as
		// "mtr_7_jpg" for templateId 7.
		if (!fileKey.startsWith("local_") && !fileKey.startsWith("mtr_"))
			fileKey = "mtr_" + templateId + "_jpg";
		return fileKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentData();
		initViews();
		// Text replacement does not apply here, so both text buttons are always disabled.
		replaceTextButton.setClickable(false);
		replaceTextButton.setOnClickListener(null);
		replaceTextButton
				.setBackgroundResource(R.drawable.ic_text_replace_deleted);

		clearTextButton.setClickable(false);
		clearTextButton.setOnClickListener(null);
		clearTextButton.setBackgroundResource(R.drawable.ic_text_clear_deleted);

		new TemplateInfoLoadTask(this).execute();
		new TemplateInfoPreloadTask(this).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		if (ActivityStack.isSendMode() || ActivityStack.isPickMode()) {
			shareButton.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_template_info_cover).setVisibility(
					View.GONE);
		} else {
			shareButton.setVisibility(View.GONE);
			findViewById(R.id.layout_template_info_cover).setVisibility(
					View.VISIBLE);
		}

		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
}
