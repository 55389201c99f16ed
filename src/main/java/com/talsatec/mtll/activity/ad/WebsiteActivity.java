/*
 * Shows a web page in a WebView with its title and load progress, and turns apk links on the
 * page's own host into a download followed by the installer. WebsiteClient routes each link: apk
 * links go to download, which hands a cached file to ApkTask or starts UrlDownloadTask. downloadTo
 * runs on a background thread and reports through the shared handler, whose ProgressHandler drives
 * the download bar. Every client and task reaches into widgets looked up in onCreate, so onCreate
 * must run before any of them. Each download also records a tracking event with the link's id and
 * title query parameters.
 */
package com.talsatec.mtll.activity.ad;

import android.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

public class WebsiteActivity extends SuperActivity {

	private WebView webView;
	/**
	 * Built on the main thread along with the activity, so messages that downloadTo sends from a
	 * background thread are handled on the UI thread, where the progress bar may be changed.
	 */
	Handler handler = new ProgressHandler(this);
	TextView titleView;
	ProgressBar progressBar, loadingBar;

	public void back(View view) {
		finish();
	}

	public void download(String url) {
		if (!TextUtils.isEmpty(url)) {
			// The cache path comes from the URL alone, so a second click on the same link finds
			// the finished file and skips the network.
			String localFile = PathUtils.getCachePath(url);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			if (FileUtils.exists(localFile)) {
				(new ApkTask(this, localFile)).execute();
			} else {
				(new UrlDownloadTask(this, url, localFile)).execute();
			}

			// 获取URL的参数
			Map<String, String[]> params = HttpHelper.parseQuery(url);

			// A missing parameter is tracked as an empty string; a repeated one keeps only its
			// first value, so "?id=7&id=8" gives "7".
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
			EventTracker.onEvent(this,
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
		// Every visit fetches the page again instead of using the WebView's cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportMultipleWindows(false);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setWebViewClient(new WebsiteClient(this));
		webView.loadUrl("http://f.app.example/jctj/top.htm");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history; only when none is left does the key fall
		// through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Copies url into localFile through a temporary file, telling the handler 0 (length),
	// 1 (bytes so far) and 2 (finished).
	static boolean downloadTo(String url, String localFile, Handler handler) {
		// Writing into a ".tmp" sibling and renaming at the end means localFile exists only once
		// it is complete, which the exists check in download relies on.
		String tempPath = localFile + ".tmp";
		boolean result = false;
		try {
			FileUtils.makeDirs(new File(localFile).getParent());
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			// getContentLength returns -1 when the server sends no length; ProgressHandler then
			// skips percentage updates.
			handler.sendMessage(handler.obtainMessage(0, connection.getContentLength(), 0));
			FileOutputStream out = new FileOutputStream(tempPath);
			byte[] buffer = new byte[4096];
			int count = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				count += read;
				handler.sendMessage(handler.obtainMessage(1, count, 0));
			}
			out.close();
			in.close();
			connection.disconnect();
			// result stays false after any exception, yet message 2 is sent either way, so the bar
			// is hidden on failure too.
			result = FileUtils.rename(tempPath, localFile);
		} catch (Exception e) {
			e.printStackTrace();
			new File(tempPath).delete();
		}
		handler.sendEmptyMessage(2);
		return result;
	}

	// Shows a download on the progress bar; a finished download hides it.
	static class ProgressHandler extends Handler {
		final WebsiteActivity activity;
		/**
		 * Set by message 0 and kept for the following message 1s; both come from one thread
		 * through one handler, so they are handled in the order sent.
		 */
		int length;

		ProgressHandler(WebsiteActivity activity) {
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				length = msg.arg1;
				break;
			case 1:
				if (length > 0)
					activity.progressBar.setProgress((int) (msg.arg1 * 100L / length));
				break;
			case 2:
				activity.progressBar.setVisibility(View.GONE);
				break;
			}
		}
	}

	// The apk is already here: it goes straight to the installer.
	static class ApkTask extends AsyncTask<Void, Void, Boolean> {
		final WebsiteActivity activity;
		final String localFile;

		ApkTask(WebsiteActivity activity, String localFile) {
			this.activity = activity;
			this.localFile = localFile;
		}

		protected Boolean doInBackground(Void... params) {
			// Checks again on a background thread, since download's check ran before the task
			// started.
			return FileUtils.exists(localFile);
		}

		protected void onPostExecute(Boolean exists) {
			activity.progressBar.setProgress(100);
			activity.progressBar.setVisibility(View.GONE);
			if (exists)
				FileUtils.installApk(activity, localFile, FileUtils.getFileName(localFile));
		}
	}

	// Downloads the apk with progress, then opens the installer.
	static class UrlDownloadTask extends AsyncTask<Void, Void, Boolean> {
		final WebsiteActivity activity;
		final String url;
		final String localFile;

		UrlDownloadTask(WebsiteActivity activity, String url, String localFile) {
			this.activity = activity;
			this.url = url;
			this.localFile = localFile;
		}

		protected Boolean doInBackground(Void... params) {
			// Blocks this background thread for the whole transfer; progress reaches the UI only
			// through the handler's messages.
			return downloadTo(url, localFile, activity.handler);
		}

		protected void onPostExecute(Boolean done) {
			if (done) {
				FileUtils.installApk(activity, localFile, FileUtils.getFileName(localFile));
			} else {
				Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Page load progress on the loading bar, the page title in the title view.
	static class ProgressChromeClient extends WebChromeClient {
		final WebsiteActivity activity;

		ProgressChromeClient(WebsiteActivity activity) {
			this.activity = activity;
		}

		public void onProgressChanged(WebView view, int newProgress) {
			activity.loadingBar.setProgress(newProgress);
			// The bar stays visible until the page reports 100.
			activity.loadingBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
		}

		public void onReceivedTitle(WebView view, String title) {
			activity.titleView.setText(title);
		}
	}

	// Links to apk files on the page's own host are downloaded and installed; other links open in the page.
	static class WebsiteClient extends WebViewClient {
		final WebsiteActivity activity;

		WebsiteClient(WebsiteActivity activity) {
			this.activity = activity;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matches ".apk" anywhere in the URL, query included. The host check ignores case, and
			// a URL with no host gives null, which equalsIgnoreCase treats as no match.
			if (url.toLowerCase().contains(".apk")) {
				if ("f.app.example".equalsIgnoreCase(Uri.parse(url).getHost()))
					activity.download(url);
			} else {
				view.loadUrl(url);
			}
			// Returning true means the WebView never navigates on its own; non-apk links are
			// loaded explicitly through loadUrl above.
			return true;
		}
	}
}
