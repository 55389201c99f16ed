package com.talsatec.mtll.activity.ad;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.StatusBarUtils;
import com.talsatec.mtll.nativecode.AdWebpageMethodForJS;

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

	private ItemListener listener = new ItemListenerImpl(this);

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
			return;
		}

		runOnUiThread(new AddItemsRunnable(this));
	}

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
		StatusBarUtils.setup(this);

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
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportMultipleWindows(true);
		webView.addJavascriptInterface(jsBridge, "mtll");
		settings.setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new PageClient(this));

		(new LoadDataTask(this, (byte) 0)).execute();
	}
}
