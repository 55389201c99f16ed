/*
 * Shows the page given by the "url" extra in a WebView. JavaScript is on, the cache is off, and a
 * GuidePageWebMethodForJS object is exposed to scripts as "method_for_js". A progress dialog is
 * shown at start. After the first page finishes, GuideWebViewClient posts a delayed message and
 * GuideHandlerCallback dismisses the dialog three seconds later; firstLoad makes later page loads
 * leave the dialog alone. Links go through openOnPageHost, and Back steps through the WebView's
 * history before leaving the screen.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.nativecode.GuidePageWebMethodForJS;
import com.tencent.stat.StatService;

public class GuideWebPageActivity extends SuperActivity {

	WebView webView;
	private GuidePageWebMethodForJS jsBridge;
	ProgressDialog progressDialog;
	/**
	 * Extra time the dialog stays up after the first page has loaded: 3000 ms.
	 */
	private long delayMillis = 3 * 1000;
	boolean firstLoad = true;
	/**
	 * Created while the activity is constructed on the main thread, so the callback also runs
	 * there and may touch the dialog.
	 */
	Handler handler = new Handler(new GuideHandlerCallback(this));

	static boolean clearFirstLoad(GuideWebPageActivity activity) {
		activity.firstLoad = false;
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.page_web);

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.getWindow().setContentView(R.layout.dialog_progress);

		webView = (WebView) findViewById(R.id.webPage);
		jsBridge = new GuidePageWebMethodForJS(this);

		String urlString = getIntent().getStringExtra("url");
		boolean showScrollBar = getIntent().getBooleanExtra("showScrollBar",
				false);

		findViewById(R.id.activity_selector_back_button).setOnClickListener(
				new GuideBackClickListener(this));

		webView.setHorizontalScrollBarEnabled(showScrollBar);
		webView.setVerticalScrollBarEnabled(showScrollBar);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportMultipleWindows(false);

		// Added before the first loadUrl, so the first page already sees the interface.
		webView.addJavascriptInterface(jsBridge, "method_for_js");

		webSettings.setDefaultTextEncodingName("UTF-8");

		webView.loadUrl(urlString);

		webView.setWebViewClient(new GuideWebViewClient(this));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first and only leaves the screen once there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		com.umeng.a.a.a(this);
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		com.umeng.a.a.b(this);
	}

	// Closes the progress dialog when the delayed message arrives.
	static class GuideHandlerCallback implements Handler.Callback {
		final GuideWebPageActivity activity;

		GuideHandlerCallback(GuideWebPageActivity activity) {
			this.activity = activity;
		}

		public boolean handleMessage(Message msg) {
			// Checked so that a message arriving after the dialog is gone does nothing.
			if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
				activity.progressDialog.dismiss();
			}
			return true;
		}
	}

	static class GuideBackClickListener implements View.OnClickListener {
		final GuideWebPageActivity activity;

		GuideBackClickListener(GuideWebPageActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * A link on the host of the activity's "url" extra loads in view; any other opens in an outside
	 * app. Always true: the WebView itself loads nothing.
	 */
	public static boolean openOnPageHost(Activity activity, WebView view, String url) {
		String pageUrl = activity.getIntent().getStringExtra("url");
		// A missing extra gives a null page host, which no link can match, so every link then
		// opens outside.
		String pageHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
		String host = url == null ? null : Uri.parse(url).getHost();
		// Hosts are compared ignoring case, so a link whose host differs only in letter case still
		// loads in view. A link without a host, such as a mailto URI, never matches.
		if (host != null && host.equalsIgnoreCase(pageHost)) {
			view.loadUrl(url);
			return true;
		}
		// Uri.parse throws for a null link, and an unmatched intent throws
		// ActivityNotFoundException; both are caught and the link is dropped.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// no app can open this link
		} catch (NullPointerException e) {
			// no link given
		}
		return true;
	}

	// Pages on the guide's own host open inside the WebView, others in an outside app; after
	// the first page has loaded the progress dialog stays
	// up for delayMillis more, so the page's own start-up shows complete.
	static class GuideWebViewClient extends WebViewClient {
		final GuideWebPageActivity activity;

		GuideWebViewClient(GuideWebPageActivity activity) {
			this.activity = activity;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return openOnPageHost(activity, view, url);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the first finished page schedules the dismissal; firstLoad is cleared so later
			// pages post nothing.
			if (activity.firstLoad) {
				clearFirstLoad(activity);
				activity.handler.sendEmptyMessageDelayed(0, activity.delayMillis);
			}
		}
	}

}
