package com.talsatec.mtll.comicfair.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.nativecode.ComicSearchDataVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索漫画
 * 
 */
public class ComicSearchActicity extends BaseActivity implements OnClickListener {

	TextView emptyView;// 搜索记录为空时显示
	TextView clearHistoryView;// 删除搜索记录
	AutoCompleteTextView searchInput;// 搜索

	GridView historyGrid;// 搜索记录
	LinearLayout historyContainer;
	private LoadingDialog loadingDialog;

	boolean loading = true;
	SearchHistoryAdapter historyAdapter;
	List historyList = new ArrayList();
	LayoutInflater inflater;
	String keyword = "";

	private WebView webView;
	private InputMethodManager inputMethodManager;

	/**
	 * Every occurrence of this marker in htmlTemplate is replaced by an image URL, so the marker
	 * must not appear anywhere else in the template.
	 */
	private String imagePlaceholder = "#html_img_replace#";
	/**
	 * The body has no margin and the image is 100% wide and high, so the WebView shows only that
	 * one picture.
	 */
	private String htmlTemplate = "<body style=\"margin: 0;\"><img src=\""
			+ imagePlaceholder
			+ "\" width=\"100%\" height=\"100%\"></body>";
	private String noDataImageUrl = "file:///android_asset/nodata.gif";
	private String mimeType = "text/html";
	private String encoding = "utf-8";
	private TextView backButton;
	private TextView searchButton;

	// 解析文章列表
	static List parseArticleList(String content) throws JSONException {
		List articles = new ArrayList();
		JSONArray array = new JSONObject(content).getJSONArray("listData");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			ComicArticleVo article = new ComicArticleVo();
			article.setArticle_id(item.optString("article_id", ""));
			article.setWriter_username(item.optString("writer_username", ""));
			article.setArticle_title(item.optString("article_title", ""));
			article.setArticle_content(item.optString("article_content", ""));
			article.setPublish_time(item.optString("publish_time", ""));
			article.setWriter_mlid(item.optInt("writer_mlid", 0));
			// Line breaks are removed from the nickname.
			article.setWriter_nickname(item.optString("writer_nickname", "")
					.replace("\n", ""));
			article.setWriter_head_pic(item.optString("writer_head_pic", ""));
			article.setWriter_popularity_count(item.optInt(
					"writer_popularity_count", 0));
			article.setWriter_fans_count(item.optInt("writer_fans_count", 0));
			article.setIs_recommend(item.optInt("is_recommend", 0));
			article.setComment_count(item.optInt("comment_count", 0));
			article.setZan_count(item.optInt("zan_count", 0));
			article.setIs_zaned(item.optInt("is_zaned", 0));
			article.setIs_focused(item.optInt("is_focused", 0));
			article.setCover_image(item.optString("cover_image", ""));
			JSONArray images = item.optJSONArray("images");
			String[] imageUrls = new String[images.length()];
			for (int j = 0; j < images.length(); j++) {
				imageUrls[j] = images.get(j).toString();
			}
			article.setImages(imageUrls);
			articles.add(article);
		}
		return articles;
	}

	// 隐藏键盘
	final void hideKeyboard() {
		searchInput.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(
				searchInput.getWindowToken(), 0);
	}

	// 检索
	final void doSearch(String str) {
		// With no network, only a toast is shown and loading is set to true; no request is sent.
		if (DataLoader
				.isNetworkUnavailable(ComicSearchActicity.this)) {
			loading = true;
			Toast.makeText(ComicSearchActicity.this, "请检测网络",
					Toast.LENGTH_SHORT).show();
		} else {
			// A new search always asks for page 1. The keyword is passed to SearchResultCallback
			// with the request.
			DataLoader.searchArticles(
					UserSession.getInstance().getToken(), null,
					str, -1, 1,
					new SearchResultCallback(this, str));
		}
	}

	// 读入历史记录
	static List parseSearchHistory(String content) {
		List vo = new ArrayList();
		try {
			JSONArray array = new JSONArray(content);
			for (int i = 0; i < array.length(); i++) {
				ComicSearchDataVo data = new ComicSearchDataVo();
				data.setWriter_nickname(array.getJSONObject(i).optString(
						"writer_nickname", ""));
				data.setWriter_username(array.getJSONObject(i).optString(
						"writer_username", ""));
				data.setBeginDate(array.getJSONObject(i).optString("beginDate",
						""));
				data.setBeginDateInDay(array.getJSONObject(i).optString(
						"beginDateInDay", ""));
				data.setEndDate(array.getJSONObject(i).optString("endDate", ""));
				data.setEndDateInDay(array.getJSONObject(i).optString(
						"endDateInDay", ""));
				vo.add(data);
			}
		} catch (Exception e) {
		}
		return vo;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.tv_return_title:// 返回上一页
			finish();
			break;

		case R.id.tv_search_title:// 搜索发表
			// The input is trimmed, so whitespace-only text counts as empty. In that case the
			// history grid is shown again.
			if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
				keyword = searchInput.getText().toString().trim();
				doSearch(keyword);
				hideKeyboard();
			} else {
				Toast.makeText(ComicSearchActicity.this, "请输入搜索内容",
						Toast.LENGTH_SHORT).show();
				historyGrid.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is assigned before super.onCreate runs, so the base class setup already sees false.
		showTitleBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_search_activity);
		loadingDialog = new LoadingDialog(ComicSearchActicity.this);
		inflater = LayoutInflater.from(ComicSearchActicity.this);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		historyAdapter = new SearchHistoryAdapter(ComicSearchActicity.this);

		backButton = (TextView) findViewById(R.id.tv_return_title);
		searchInput = (AutoCompleteTextView) findViewById(R.id.search_input);
		clearHistoryView = (TextView) findViewById(R.id.clear_history_view);
		searchButton = (TextView) findViewById(R.id.tv_search_title);

		historyGrid = (GridView) findViewById(R.id.history_grid);
		emptyView = (TextView) findViewById(R.id.empty_view);
		historyContainer = (LinearLayout) findViewById(R.id.history_container);

		webView = ((WebView) findViewById(R.id.web_view));

		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		WebSettings settings = this.webView.getSettings();
		// 2 is WebSettings.LOAD_NO_CACHE, so content is never taken from the cache.
		settings.setCacheMode(2);
		settings.setSupportMultipleWindows(true);
		settings.setDefaultTextEncodingName("UTF-8");

		// A transparent color plus zero background alpha lets the layout behind the WebView show
		// through.
		webView.setBackgroundColor(0);
		webView.getBackground().setAlpha(0);

		// The no-data asset image is put into the template and loaded with a null base URL.
		webView.loadDataWithBaseURL(null, htmlTemplate.replace(
				imagePlaceholder, noDataImageUrl), mimeType, encoding, null);

		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchInput
				.setOnEditorActionListener(new SearchEditorActionListener(this));
		historyGrid.setOnItemClickListener(new HistoryItemClickListener(this));
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		clearHistoryView.setOnClickListener(new ClearHistoryListener(this));

		// 读入搜索记录
		historyList = parseSearchHistory(FileUtils
				.readString(PathUtils.getSearchHistoryPath()));
		historyGrid.setAdapter(historyAdapter);
		// 搜索历史记录
		HistoryLoadTask loadTask = new HistoryLoadTask(this);
		loadTask.execute(new String[0]);
	}

}
