/*
 * Shows a GIF template by wrapping its local file path in a one-image HTML page loaded into a
 * WebView. The image path comes from onPairResult, from getCaption or from the current imagePath
 * in onReset, and each route ends in onSelected, which sizes loadingLayout and loads the page. The
 * fields text, textHashCode and imagePath are shared: getFileKey builds a favorite name from them,
 * and onSave uses that name to add or remove a copy under the favorites path. onCreate starts the
 * load and preload tasks only after the intent data is read and the views exist.
 */
package com.talsatec.mtll.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.TemplateInfoActivity;
import com.talsatec.mtll.activity.view.TemplateInfoLoadTask;
import com.talsatec.mtll.activity.view.TemplateInfoPreloadTask;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.loader.TemplateCacheLoader;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class TemplateInfoGifActivity extends TemplateInfoActivity {

	// The gif is shown in a WebView through this html page
	private String htmlImgPlaceholder = "#html_img_replace#";
	/**
	 * onSelected replaces the placeholder with a file URL. The zero body margin and the 100% width
	 * and height let the gif fill the whole WebView.
	 */
	private String htmlTemplate = "<body style=\"margin: 0;\"><img src=\""
			+ htmlImgPlaceholder + "\" width=\"100%\" height=\"100%\"></body>";
	private String fileUrlPrefix = "file:///";
	private String mimeType = "text/html";
	private String encoding = "utf-8";

	@Override
	public final String getTitleText() {
		// Makes a blocking HTTP GET with templateId appended and returns the response as the title
		// text.
		return HttpHelper.request("http://files.server.example/temext/gif/" + templateId, "GET",
				null);
	}

	@Override
	public final String getFilteredText(String text) {
		// Uses the same cache loader call as getCaption's text branch, so both routes resolve a
		// given text to the same gif path.
		return TemplateCacheLoader.loadGifPath(this, templateId, text, inputMax,
				handler);
	}

	@Override
	public final void onPairResult(String textTitle, String path) {
		progressBar.setVisibility(View.GONE);
		// A null path and an empty path get different messages. Either way the method returns
		// before touching text, imagePath or the views, so the previous gif stays shown.
		if (path == null) {
			Toast.makeText(this, "存储卡已拔出，图片接收错误.", Toast.LENGTH_SHORT).show();
			return;
		} else if (path.length() == 0) {
			Toast.makeText(this, R.string.title_decode_failed,
					Toast.LENGTH_SHORT).show();
			return;
		}
		previewImage.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);

		text = textTitle;
		// The hash is stored next to the text because getFileKey builds text-specific favorite
		// names from textHashCode.
		textHashCode = text.hashCode();
		imagePath = path;
		onSelected(imagePath);
		updateFavoriteIcon();
	}

	@Override
	public final String getCaption() {
		// A path that is already resolved is reused, so later calls skip the download or render.
		if (imagePath != null && imagePath.length() > 0) {
			return imagePath;
		}

		// With no text, the plain template gif is used: the local copy if it exists, otherwise a
		// download. If the download fails, imagePath keeps its earlier null or empty value, which
		// onReset treats as a failure.
		if (text == null) {
			String path = PathUtils.getGifPath(templateId, inputMax);
			if (path != null && !new File(path).exists()) { // 本地没有大图，从服务器上下载
				String src = PathUtils.getGifUrl(templateId);
				if (FileUtils.download(src, path, handler)) { // 下载成功
					imagePath = path;
				}
			} else {
				imagePath = path;
			}
			return imagePath;
		}
		// With text set, the gif for that text comes from the cache loader and replaces imagePath.
		imagePath = TemplateCacheLoader.loadGifPath(this, templateId, text,
				inputMax, handler);
		return imagePath;
	}

	@Override
	public final void onReset() {
		progressBar.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		// A missing path shows the placeholder background in place of the WebView.
		if (imagePath == null || imagePath.length() == 0) {
			Toast.makeText(this, "图片打开失败！", Toast.LENGTH_SHORT).show();
			previewImage.setVisibility(View.VISIBLE);
			previewImage.setBackgroundResource(R.drawable.btn_select_text_img);
			return;
		}
		previewImage.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		onSelected(imagePath);
		updateFavoriteIcon();
	}

	@Override
	public final void onSelected(String path) {
		// The size is scaled toward 70% of the content width (1000 px gives 700.0f). The
		// width/height pair is written into loadingLayout's existing params in place.
		int[] wh = FileUtils.getScaledSize(path, (float) (contentLayout.getWidth() * 0.7));
		RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) loadingLayout
				.getLayoutParams();
		ll.width = wh[0];
		ll.height = wh[1];
		String imageUrl = fileUrlPrefix + path;
		String load = htmlTemplate.replace(htmlImgPlaceholder, imageUrl);
		// The base URL is null because the img src already holds an absolute file URL.
		webView.loadDataWithBaseURL(null, load, mimeType, encoding, null);
	}

	@Override
	public final void onSave() {
		String fileKey = getFileKey();
		String dest = PathUtils.getFavoritePath(fileKey);
		File destFile = new File(dest);
		// Saving toggles: an existing favorite is deleted and recorded as "2", otherwise imagePath
		// is copied and recorded as "1". extras is keyed by the destination path.
		if (destFile.exists()) {
			destFile.delete();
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
		// Reports with type "2"; the still-image activity reports "3".
		AdStats.report(this, String.valueOf(templateId), "2");
	}

	@Override
	public final String getFileKey() {
		String fileKey = FileUtils.getFileName(imagePath);
		// Names without the "gif_" prefix get a synthesized key: templateId 12 and inputMax 3 give
		// "gif_12_3_gif", or "gif_12_3_99_gif" when textHashCode is 99.
		if (!fileKey.startsWith("gif_")) {
			if (text == null) {
				fileKey = "gif_" + templateId + "_" + inputMax + "_gif";
			} else {
				fileKey = "gif_" + templateId + "_" + inputMax + "_"
						+ textHashCode + "_gif";
			}
		}
		return fileKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentData();
		initViews();
		isBusy = true;
		findViewById(R.id.previewButton).setVisibility(View.GONE);

		// When inputMax is 0, the replace and clear text buttons are disabled and show deleted
		// icons.
		if (inputMax == 0) {
			replaceTextButton.setClickable(false);
			replaceTextButton.setOnClickListener(null);
			replaceTextButton
					.setBackgroundResource(R.drawable.ic_text_replace_deleted);

			clearTextButton.setClickable(false);
			clearTextButton.setOnClickListener(null);
			clearTextButton
					.setBackgroundResource(R.drawable.ic_text_clear_deleted);
		}

		// The deal button is disabled in every case for gifs.
		dealButton.setClickable(false);
		dealButton.setOnClickListener(null);
		dealButton.setBackgroundResource(R.drawable.ic_selected_diseable_deleted);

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
		// Share and cover visibility is set before super.onResume, and depends on send or pick
		// mode.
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
