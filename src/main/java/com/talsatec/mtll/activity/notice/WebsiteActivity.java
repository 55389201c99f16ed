/*
 * Shows the page whose URL arrives in the "url" extra, in a WebView with JavaScript on, caching
 * off and a script interface registered under "mtll". A chrome client copies load progress and the
 * page title into the header. A view client decides which links stay inside the WebView. The back
 * key walks back through the WebView's history before it closes the screen.
 */
package com.talsatec.mtll.activity.notice;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.GuideWebPageActivity;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.nativecode.NoticeWebsiteMethodForJS;

/**
 * 网页
 * 
 */
public class WebsiteActivity extends SuperActivity {

	/**
	 * 标题
	 */
	TextView titleText;

	/**
	 * 进度条
	 */
	ProgressBar progressBar;

	/**
	 * 显示网页的类
	 */
	private WebView webView;

	/**
	 * 返回
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置内容视图
		setContentView(R.layout.notice_website);

		// 标题
		titleText = (TextView) this.findViewById(R.id.notice_website_title_text);
		// 进度条
		progressBar = (ProgressBar) this.findViewById(R.id.notice_website_progress);
		// 取引用
		webView = (WebView) findViewById(R.id.notice_website_view);
		// 隐藏横向滚动条
		webView.setHorizontalScrollBarEnabled(false);
		// 隐藏纵向滚动条
		webView.setVerticalScrollBarEnabled(false);

		WebSettings webSettings = webView.getSettings();

		// 设置webView支持javascript脚本

		webSettings.setJavaScriptEnabled(true);

		// 缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// With multiple windows off, links that ask for a new window load in this same WebView.
		webSettings.setSupportMultipleWindows(false);

		// Page scripts can call the methods of NoticeWebsiteMethodForJS through a global object
		// named mtll.
		webView.addJavascriptInterface(new NoticeWebsiteMethodForJS(this), "mtll");

		webSettings.setDefaultTextEncodingName("UTF-8");
		// Wide viewport together with overview mode makes pages that declare a wide viewport start
		// zoomed out to fit the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new WebsiteChromeClient(this));
		webView.setWebViewClient(new WebsiteViewClient(this));

		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * 设置返回键的处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, back goes one page back. Only when no history is left
		// does the key fall through and close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Shows the load progress in the bar and the page title in the title text.
	static class WebsiteChromeClient extends WebChromeClient {
		final WebsiteActivity activity;

		WebsiteChromeClient(WebsiteActivity activity) {
			this.activity = activity;
		}

		public void onProgressChanged(WebView view, int newProgress) {
			activity.progressBar.setProgress(newProgress);
			// The bar hides once progress reaches 100 and shows again when a later load reports
			// less.
			activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
		}

		public void onReceivedTitle(WebView view, String title) {
			activity.titleText.setText(title);
		}
	}

	// Links on the page's own host open in this WebView, others in an outside app.
	static class WebsiteViewClient extends WebViewClient {
		final WebsiteActivity activity;

		WebsiteViewClient(WebsiteActivity activity) {
			this.activity = activity;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself; returning false lets
			// it load in place.
			return GuideWebPageActivity.openOnPageHost(activity, view, url);
		}
	}

}
