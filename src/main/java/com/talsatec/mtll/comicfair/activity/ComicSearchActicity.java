/*
 * Lets the user type a keyword or tap a past one, runs page 1 of an article search, and on results
 * opens ComicSearchResuleActicity with the parsed list and the word. The history is stored as a
 * JSON array file. onCreate reads it, HistoryLoadTask reads it again off the main thread, and
 * saveHistory rewrites it after each successful response. historyList is the one list shared by
 * the grid adapter, the listeners and saveHistory, and showHistory has to follow each change so
 * the grid and the empty picture swap. The nested listeners and callbacks hold the activity and
 * work through its fields.
 */
package com.talsatec.mtll.comicfair.activity;

import java.util.Date;
import java.text.SimpleDateFormat;
import android.widget.BaseAdapter;
import android.widget.AdapterView;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.text.TextWatcher;
import android.text.Editable;
import android.os.AsyncTask;
import android.content.Intent;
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

	/**
	 * Set false when the history task finishes or a search response arrives, and set back to true
	 * when a search finds no network.
	 */
	boolean loading = true;
	SearchHistoryAdapter historyAdapter;
	/**
	 * Holds ComicSearchDataVo entries, newest first after saveHistory; only writer_nickname is
	 * shown and searched as the keyword, and grid position i is list index i.
	 */
	List historyList = new ArrayList();
	LayoutInflater inflater;
	/**
	 * Last keyword searched from the button or from a history cell.
	 */
	String keyword = "";

	private WebView webView;
	private InputMethodManager inputMethodManager;

	/**
	 * Token in htmlTemplate that is swapped for an image URL before loading, so the picture fills
	 * the WebView's whole area.
	 */
	private String imagePlaceholder = "#html_img_replace#";
	private String htmlTemplate = "<body style=\"margin: 0;\"><img src=\""
			+ imagePlaceholder
			+ "\" width=\"100%\" height=\"100%\"></body>";
	/**
	 * Picture the WebView shows when there is no history, loaded from the app's assets.
	 */
	private String noDataImageUrl = "file:///android_asset/nodata.gif";
	private String mimeType = "text/html";
	private String encoding = "utf-8";
	private TextView backButton;
	private TextView searchButton;

	// 解析文章列表
	static List parseArticleList(String content) throws JSONException {
		List articles = new ArrayList();
		// Throws JSONException when the response is not an object or has no listData array;
		// SearchResultCallback turns that into a failure toast.
		JSONArray array = new JSONObject(content).getJSONArray("listData");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			ComicArticleVo article = new ComicArticleVo();
			// Each field falls back to "" or 0 when missing, so a sparse item still yields an
			// article.
			article.setArticle_id(item.optString("article_id", ""));
			article.setWriter_username(item.optString("writer_username", ""));
			article.setArticle_title(item.optString("article_title", ""));
			article.setArticle_content(item.optString("article_content", ""));
			article.setPublish_time(item.optString("publish_time", ""));
			article.setWriter_mlid(item.optInt("writer_mlid", 0));
			// Newlines are stripped, so a nickname sent on two lines shows on one.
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
			// A missing images key gives an empty array; each element becomes its text, so
			// ["a.jpg", 5] gives {"a.jpg", "5"}.
			JSONArray images = item.optJSONArray("images") == null ? new JSONArray() : item.optJSONArray("images");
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
		// Focus is cleared first, then the box's window token is used to ask the input method to
		// hide the keyboard.
		searchInput.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(
				searchInput.getWindowToken(), 0);
	}

	// 检索
	final void doSearch(String str) {
		// Without network no request is made and only a toast shows.
		if (DataLoader
				.isNetworkUnavailable(ComicSearchActicity.this)) {
			loading = true;
			Toast.makeText(ComicSearchActicity.this, "请检测网络",
					Toast.LENGTH_SHORT).show();
		} else {
			// Requests page 1, in the slot where ComicSearchResuleActicity passes its page index;
			// the callback keeps the word so it can be saved to history.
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
			// Any failure, such as content that is not an array, ends parsing and returns the
			// entries read so far, possibly none, so the screen still opens.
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
			// The trimmed text is the keyword, so "  cat " searches "cat", while a blank box only
			// shows a toast and the history grid.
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

		// Makes the keyboard's action key a search key, which SearchEditorActionListener handles.
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		WebSettings settings = this.webView.getSettings();
		// 2 is WebSettings.LOAD_NO_CACHE, so the page is not served from the WebView cache.
		settings.setCacheMode(2);
		settings.setSupportMultipleWindows(false);
		settings.setDefaultTextEncodingName("UTF-8");

		// Transparent colour and background let the screen behind show around the picture.
		webView.setBackgroundColor(0);
		webView.getBackground().setAlpha(0);

		// Loads the template with the no-data picture; showHistory decides whether the WebView is
		// visible.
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
		// The list was filled synchronously just above, so the first getCount already sees the
		// saved words; the task below replaces it and switches the views.
		historyGrid.setAdapter(historyAdapter);
		// 搜索历史记录
		HistoryLoadTask loadTask = new HistoryLoadTask(this);
		// onPostExecute replaces historyList and calls showHistory on the main thread.
		loadTask.execute(new String[0]);
	}

	/** The search history grid: one searched word a cell. */
	static class SearchHistoryAdapter extends BaseAdapter {
		final ComicSearchActicity activity;

		SearchHistoryAdapter(ComicSearchActicity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.historyList.size();
		}

		public Object getItem(int position) {
			return activity.historyList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView; the item layout's root must be a TextView, because the view is
		 * cast to one.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.inflater.inflate(R.layout.comic_search_history_item, parent, false);
			}
			((TextView) convertView).setText(((ComicSearchDataVo) getItem(position)).getWriter_nickname());
			return convertView;
		}
	}

	/** The keyboard's search key searches like the search button. */
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		final ComicSearchActicity activity;

		SearchEditorActionListener(ComicSearchActicity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// Goes through onClick with the search button so the empty check and keyboard
				// hiding are shared; returning true consumes the action.
				activity.onClick(activity.searchButton);
				return true;
			}
			return false;
		}
	}

	/** A history cell searches its word again. */
	static class HistoryItemClickListener implements AdapterView.OnItemClickListener {
		final ComicSearchActicity activity;

		HistoryItemClickListener(ComicSearchActicity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String word = ((ComicSearchDataVo) activity.historyList.get(position)).getWriter_nickname();
			// setText also fires SearchTextWatcher, which only acts on blank text; the selection
			// puts the cursor after the word.
			activity.searchInput.setText(word);
			activity.searchInput.setSelection(word.length());
			activity.keyword = word;
			activity.doSearch(word);
			activity.hideKeyboard();
		}
	}

	/** Emptying the box shows the history again. */
	static class SearchTextWatcher implements TextWatcher {
		final ComicSearchActicity activity;

		SearchTextWatcher(ComicSearchActicity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Only blank text triggers it, so typing "a" and then deleting it shows the history
			// again; other edits leave the views as they are.
			if (s.toString().trim().length() == 0) {
				showHistory(activity);
			}
		}
	}

	/** Deletes the history file and empties the grid. */
	static class ClearHistoryListener implements OnClickListener {
		final ComicSearchActicity activity;

		ClearHistoryListener(ComicSearchActicity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The file is deleted before the list is emptied; showHistory then hides the grid and
			// shows the empty picture.
			FileUtils.delete(PathUtils.getSearchHistoryPath());
			activity.historyList.clear();
			showHistory(activity);
		}
	}

	/** Shows the history grid, or the empty view (the no-data picture) when there is none. */
	static void showHistory(ComicSearchActicity activity) {
		// Notifies first so the grid's item count matches historyList before the views are
		// switched.
		activity.historyAdapter.notifyDataSetChanged();
		// With no entries the container and grid are hidden and the empty text and WebView picture
		// show; with one or more it is the other way round.
		boolean none = activity.historyList.isEmpty();
		activity.historyContainer.setVisibility(none ? View.GONE : View.VISIBLE);
		activity.historyGrid.setVisibility(none ? View.GONE : View.VISIBLE);
		activity.emptyView.setVisibility(none ? View.VISIBLE : View.GONE);
		activity.webView.setVisibility(none ? View.VISIBLE : View.GONE);
	}

	/** Reads the history file off the main thread, then shows it. */
	static class HistoryLoadTask extends AsyncTask<String, Void, List> {
		final ComicSearchActicity activity;

		HistoryLoadTask(ComicSearchActicity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on a worker thread and touches no views; the result reaches onPostExecute on the
		 * main thread.
		 */
		protected List doInBackground(String... params) {
			return parseSearchHistory(FileUtils.readString(PathUtils.getSearchHistoryPath()));
		}

		protected void onPostExecute(List history) {
			// Replaces the list object the adapter reads through the activity, so the notify in
			// showHistory picks it up.
			activity.historyList = history;
			activity.loading = false;
			showHistory(activity);
		}
	}

	/**
	 * Page 1 of a search: the word goes to the front of the history file, and the results open in
	 * ComicSearchResuleActicity (which pages on by itself); nothing found leaves a toast.
	 */
	static class SearchResultCallback implements DataLoader.Callback {
		final ComicSearchActicity activity;
		final String word;

		SearchResultCallback(ComicSearchActicity activity, String word) {
			this.activity = activity;
			this.word = word;
		}

		public void onSuccess(String json) {
			activity.loading = false;
			// Saved before parsing, so the word enters history even when nothing is found or
			// parsing fails.
			saveHistory(activity, word);
			try {
				List articles = parseArticleList(json);
				if (articles.isEmpty()) {
					Toast.makeText(activity, "没有找到相关作品", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(activity, ComicSearchResuleActicity.class);
				// Copied into an ArrayList so the Serializable overload of putExtra is used; the
				// result screen reads it back with getSerializableExtra under the same key.
				intent.putExtra("ComicArticleVo", new ArrayList(articles));
				intent.putExtra("SearchContent", word);
				activity.startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(activity, "搜索失败", Toast.LENGTH_SHORT).show();
			}
		}

		public void onFailure(String message) {
			activity.loading = false;
			Toast.makeText(activity, "搜索失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** Puts the word first in the history (once), keeping the newest 12, and writes the file. */
	static void saveHistory(ComicSearchActicity activity, String word) {
		// Walks backward so removing index i does not shift an entry not yet checked; every entry
		// with the same word is removed.
		for (int i = activity.historyList.size() - 1; i >= 0; i--) {
			if (word.equals(((ComicSearchDataVo) activity.historyList.get(i)).getWriter_nickname())) {
				activity.historyList.remove(i);
			}
		}
		ComicSearchDataVo entry = new ComicSearchDataVo();
		entry.setWriter_nickname(word);
		entry.setWriter_username("");
		// The day fields keep the first ten characters, the yyyy-MM-dd part of the stamp.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		entry.setBeginDate(now);
		entry.setBeginDateInDay(now.substring(0, 10));
		entry.setEndDate(now);
		entry.setEndDateInDay(now.substring(0, 10));
		// With 12 entries and a new word the list reaches 13 and the loop drops the oldest from
		// the end; re-searching a saved word removes it first, so 12 stays 12.
		activity.historyList.add(0, entry);
		while (activity.historyList.size() > 12) {
			activity.historyList.remove(activity.historyList.size() - 1);
		}
		JSONArray array = new JSONArray();
		try {
			for (Object item : activity.historyList) {
				ComicSearchDataVo data = (ComicSearchDataVo) item;
				array.put(new JSONObject().put("writer_nickname", data.getWriter_nickname())
						.put("writer_username", data.getWriter_username()).put("beginDate", data.getBeginDate())
						.put("beginDateInDay", data.getBeginDateInDay()).put("endDate", data.getEndDate())
						.put("endDateInDay", data.getEndDateInDay()));
			}
			// Write failures are printed and ignored, so the in-memory list can differ from the
			// file until the next save.
			FileUtils.writeBytes(array.toString().getBytes("UTF-8"), PathUtils.getSearchHistoryPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Refreshes the grid even when writing failed.
		showHistory(activity);
	}
}
