/*
 * Shows an ad's web page together with a share menu that the page fills. onCreate reads the ad id
 * and timestamp, configures a WebView with JavaScript and no cache, and exposes an
 * AdWebpageMethodForJS bridge under the name "mtll". It then starts LoadDataTask, which fetches
 * the ad's title and page address and loads that page. Share entries reach ItemAdapter through
 * parseParams or addEntries, after which the action button appears. Pressing it opens a dialog
 * list, and the chosen entry goes to ItemListenerImpl for sharing through ShareSDK, while
 * PageClient keeps only the ad's own address inside the WebView.
 */
package com.talsatec.mtll.activity.ad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.nativecode.AdWebpageMethodForJS;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebpageActivity extends SuperActivity {

	TextView titleView;
	ProgressBar progressBar;
	ItemAdapter adapter;
	Button actionButton;
	WebView webView;
	String title, url;
	public long timestamp;
	int adId;
	private AdWebpageMethodForJS jsBridge;

	/**
	 * Built as a field, so it already exists when onCreate hands it to the adapter.
	 */
	private ItemListener listener = new ItemListenerImpl(this);

	/**
	 * Expects an object whose "params" key holds an array of entries. Fields an entry lacks become
	 * empty strings.
	 */
	public final void parseParams(String params) {
		try {
			JSONObject json = new JSONObject(params);
			JSONArray items = json.optJSONArray("params");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				ResultItem rItem = new ResultItem();
				rItem.platform = item.optString("platform", "");
				rItem.title = item.optString("title", "");
				rItem.content = item.optString("content", "");
				rItem.url = item.optString("url", "");
				adapter.addItem(rItem);
			}
		} catch (Exception exp) {
			// A missing "params" array or a malformed entry ends parsing here. Entries read before
			// it stay in the adapter, but no refresh is posted, so they appear only after a later
			// update.
			return;
		}

		// The adapter and button are touched only on the UI thread, so this method can be called
		// from any thread.
		runOnUiThread(new AddItemsRunnable(this));
	}

	/**
	 * Adds one entry per platform name in data, all sharing the same title, content and url. An
	 * empty array adds nothing but still posts a refresh.
	 */
	public final void addEntries(String[] data, String title, String content,
			String url) {
		for (int i = 0; i < data.length; i++) {
			ResultItem item = new ResultItem();
			item.platform = data[i];
			item.title = title;
			item.content = content;
			item.url = url;
			adapter.addItem(item);
		}

		runOnUiThread(new UpdateListRunnable(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_webpage);
		StatusBarUtils.init(this);

		adId = getIntent().getIntExtra("ad_id", 0);
		timestamp = getIntent().getLongExtra("timestamp", 0L);

		findViewById(R.id.ad_apk_back_btn).setOnClickListener(
				new ReturnClickListener(this));

		titleView = (TextView) findViewById(R.id.ad_wp_title_view);
		progressBar = (ProgressBar) findViewById(R.id.ad_wp_progressbar);
		actionButton = (Button) findViewById(R.id.ad_wp_action_btn);
		adapter = new ItemAdapter(this);
		adapter.setListener(listener);

		actionButton.setOnClickListener(new ButtonClickListener(this));

		webView = (WebView) findViewById(R.id.ad_wp_content_view);
		jsBridge = new AdWebpageMethodForJS(this);

		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		WebSettings settings = webView.getSettings();
		// JavaScript has to be on for the "mtll" bridge registered below to be reachable from
		// pages.
		settings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE fetches every page from the network, so the ad page is never shown stale.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportMultipleWindows(false);
		webView.addJavascriptInterface(jsBridge, "mtll");
		settings.setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new PageClient(this));

		(new LoadDataTask(this, (byte) 0)).execute();
	}

	// The ad's description on the ad server.
	static final String AD_INFO_URL = "http://f.app.example/jctj/ad";

	// One share entry the page hands over through the JS bridge.
	static class ResultItem {
		String platform;
		String title;
		String content;
		String url;
	}

	interface ItemListener {
		void onItemSelected(ResultItem item);
	}

	// The share entries, shown as a list when the action button is pressed.
	static class ItemAdapter extends BaseAdapter {
		final WebpageActivity activity;
		/**
		 * Holds ResultItem objects in the order they were added, and that order is what dialog
		 * positions refer to.
		 */
		final List items = new ArrayList();
		ItemListener listener;

		ItemAdapter(WebpageActivity activity) {
			this.activity = activity;
		}

		/**
		 * Synchronized because parseParams and addEntries may add entries from any thread.
		 */
		synchronized void addItem(ResultItem item) {
			items.add(item);
		}

		void setListener(ItemListener listener) {
			this.listener = listener;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The id is the position itself, so it changes if items are ever inserted earlier in
			// the list.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when it is a TextView and otherwise builds a plain one.
			// Padding is set again either way, and the row shows only the platform name.
			TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
			text.setPadding(30, 30, 30, 30);
			text.setText(((ResultItem) getItem(position)).platform);
			return text;
		}
	}

	// Shares the page to the chosen platform.
	static class ItemListenerImpl implements ItemListener {
		final WebpageActivity activity;

		ItemListenerImpl(WebpageActivity activity) {
			this.activity = activity;
		}

		public void onItemSelected(ResultItem item) {
			// Looks up the platform by the entry's name. An unknown name gives null and the pick
			// is ignored.
			Platform platform = ShareSDK.getPlatform(activity, item.platform);
			if (platform == null)
				return;
			Platform.ShareParams params = new Platform.ShareParams();
			// Joins title, content and address with single spaces, so empty parts leave doubled
			// spaces: title "A", empty content and url "u" give "A  u".
			params.text = item.title + " " + item.content + " " + item.url;
			platform.share(params);
		}
	}

	// After the page handed entries over: the action button shows when there is something to share.
	static class AddItemsRunnable implements Runnable {
		final WebpageActivity activity;

		AddItemsRunnable(WebpageActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.adapter.notifyDataSetChanged();
			// Hides the button when the adapter is empty, for example after an empty "params"
			// array.
			activity.actionButton.setVisibility(activity.adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	static class UpdateListRunnable implements Runnable {
		final WebpageActivity activity;

		UpdateListRunnable(WebpageActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.adapter.notifyDataSetChanged();
			activity.actionButton.setVisibility(activity.adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	static class ReturnClickListener implements View.OnClickListener {
		final WebpageActivity activity;

		ReturnClickListener(WebpageActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	// The action button lists the share entries; a pick goes to the item listener.
	static class ButtonClickListener implements View.OnClickListener {
		final WebpageActivity activity;

		ButtonClickListener(WebpageActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			new AlertDialog.Builder(activity).setAdapter(activity.adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's position, which maps straight onto the adapter's
					// insertion order.
					activity.adapter.listener.onItemSelected((ResultItem) activity.adapter.getItem(which));
				}
			}).show();
		}
	}

	// The ad page opens in place, other links in the browser; the bar runs while a page loads.
	static class PageClient extends WebViewClient {
		final WebpageActivity activity;

		PageClient(WebpageActivity activity) {
			this.activity = activity;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the exact address LoadDataTask stored loads in place. Until that task finishes,
			// url is null and every link goes out. Returning true in both branches stops the
			// WebView from navigating by itself.
			if (url.equals(activity.url)) {
				view.loadUrl(url);
				return true;
			}
			try {
				// Other links go to whatever app handles ACTION_VIEW. If none does, the exception
				// is swallowed and the tap does nothing.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}

		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			// Shown for every page load and hidden when it finishes, including the first load that
			// LoadDataTask starts.
			activity.progressBar.setVisibility(View.VISIBLE);
		}

		public void onPageFinished(WebView view, String url) {
			activity.progressBar.setVisibility(View.GONE);
		}
	}

	// Reads the ad's title and page address, then opens the page.
	static class LoadDataTask extends AsyncTask<Void, Void, JSONObject> {
		final WebpageActivity activity;

		LoadDataTask(WebpageActivity activity, byte unused) {
			this.activity = activity;
		}

		/**
		 * Fetches the same ad description that ApkDownloadActivity reads, keyed by the ad id. Any
		 * network or JSON failure returns null.
		 */
		protected JSONObject doInBackground(Void... params) {
			try {
				Bundle query = new Bundle();
				query.putString("id", String.valueOf(activity.adId));
				return new JSONObject(HttpHelper.request(AD_INFO_URL, "GET", query));
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(JSONObject json) {
			// Without data the title stays blank and no page is loaded.
			if (json == null)
				return;
			activity.title = json.optString("title");
			activity.url = json.optString("url");
			activity.titleView.setText(activity.title);
			// activity.url is stored before loading so that PageClient keeps links back to this
			// page inside the WebView.
			activity.webView.loadUrl(activity.url);
		}
	}
}
