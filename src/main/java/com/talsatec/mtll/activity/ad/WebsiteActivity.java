package com.talsatec.mtll.activity.ad;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperActivity;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpUtils;
import com.talsatec.mtll.util.PathUtils;

import java.util.Map;
import java.util.Properties;

public class WebsiteActivity extends SuperActivity {

	private WebView webView;
	Handler handler = new ProgressHandler(this);
	TextView titleView;
	ProgressBar progressBar, loadingBar;

	public void back(View view) {
		finish();
	}

	public void download(String url) {
		if (!TextUtils.isEmpty(url)) {
			String localFile = PathUtils.getLocalPath(url);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			if (FileUtils.exists(localFile)) {
				(new ApkTask(this, localFile)).execute();
			} else {
				(new UrlDownloadTask(this, url, localFile)).execute();
			}

			// 获取URL的参数
			Map<String, String[]> params = HttpUtils.parseQuery(url);

			String id = "", title = "";
			if (params.containsKey("id")) {
				id = params.get("id")[0];
			}

			if (params.containsKey("title")) {
				title = params.get("title")[0];
			}

			Properties props = new Properties();

			props.put("id", id);
			props.put("title", title);
			EventTracker.trackEvent(this,
					"ad_main_tab_more_download_btn", props);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_website);

		titleView = (TextView) findViewById(R.id.ad_browser_title_view);
		loadingBar = (ProgressBar) findViewById(R.id.ad_browser_loading_progress);
		progressBar = (ProgressBar) findViewById(R.id.ad_apk_download_progress);
		webView = (WebView) findViewById(R.id.ad_browser_content_view);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportMultipleWindows(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setWebViewClient(new WebsiteClient(this));
		webView.loadUrl("http://f.app.example/jctj/top.htm");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
