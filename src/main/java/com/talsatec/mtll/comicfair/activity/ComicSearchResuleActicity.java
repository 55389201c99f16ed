/*
 * Shows the search results passed in by ComicSearchActicity, then pages through the same keyword
 * with pull-to-refresh. Pull down reloads page 1 through resetPage and pull up asks for page + 1.
 * ResultPageCallback replaces or appends the rows and advances page only when a page brings
 * results. onResume reloads page 1 when the login state has changed since the last check.
 * onActivityResult takes back an edited article under request 100, and under request 13 replays a
 * follow of pendingKeyword; the follow's callback marks the rows as followed and clears the
 * keyword.
 */
package com.talsatec.mtll.comicfair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.comicfair.adapter.ComicArticleAdapter;
import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 搜索画面的搜索记录画面
 * 
 */

public class ComicSearchResuleActicity extends BaseActivity implements
		OnClickListener {

	ListView listView;
	PullToRefreshView refreshView;
	ComicArticleAdapter adapter;
	/**
	 * Format of the "updated at" header hint, month-day hour:minute.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Last page that returned results; pull up requests one more than this.
	 */
	int page = 1;// 页面数据索引
	String keyword = "";
	boolean lastLoginStatus = false; // 最后保存的登陆状态
	/**
	 * Read when a request-13 result arrives, and cleared to "" by either outcome of the follow.
	 */
	public String pendingKeyword = ""; // 关键词

	// 页面数据索引重置为第一页
	static int resetPage(ComicSearchResuleActicity activity) {
		// Sets and returns 1 so a caller can reset and pass the page in one expression.
		activity.page = 1;
		return 1;
	}

	// 解析文章列表json
	static List parseComicAkrticleVO(String jsonText)
			throws JSONException {
		List articles = new ArrayList();
		// Same mapping as the search screen: a missing listData throws JSONException, and missing
		// fields default to "" or 0.
		JSONArray arr = new JSONObject(jsonText).getJSONArray("listData");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject item = arr.getJSONObject(i);
			ComicArticleVo article = new ComicArticleVo();
			article.setArticle_id(item.optString("article_id", ""));
			article.setWriter_username(item.optString("writer_username", ""));
			article.setArticle_title(item.optString("article_title", ""));
			article.setArticle_content(item.optString("article_content", ""));
			article.setPublish_time(item.optString("publish_time", ""));
			article.setWriter_mlid(item.optInt("writer_mlid", 0));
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
			if (images == null) {
				images = new JSONArray();
			}
			String[] imageUrls = new String[images.length()];
			for (int j = 0; j < images.length(); j++) {
				imageUrls[j] = images.get(j).toString();
			}
			article.setImages(imageUrls);
			articles.add(article);
		}
		return articles;
	}

	// 根据页面数据索引、刷新/详细登陆状态、关键词，加载列表表示
	final void loadList(String searchKeyword, int pageIndex) {
		// Header and footer are reset even without a request so the pull animations stop.
		if (DataLoader.isNetworkUnavailable(this)) {
			Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
			refreshView.resetHeader();
			refreshView.resetFooter();
		} else {
			// pageIndex goes in the page slot; the callback keeps it to decide between replacing
			// and appending.
			DataLoader.searchArticles(UserSession
					.getInstance().getToken(), null, searchKeyword, -1, pageIndex,
					new ResultPageCallback(this, pageIndex));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				if (data != null) {
					// A missing position extra gives -1, and then nothing is replaced.
					int position = data.getIntExtra("position", -1);
					ComicArticleVo vo = (ComicArticleVo) data
							.getSerializableExtra("article");
					if (position != -1) {
						// position indexes the adapter's list, so it must still be in range when
						// the result returns.
						adapter.getList().set(position, vo);
						adapter.notifyDataSetChanged();
					}
				}
			}
			// key is read before the network check, and without network pendingKeyword stays set.
			if (requestCode == 13 && !TextUtils.isEmpty(pendingKeyword)) {
				final String key = pendingKeyword;
				if (DataLoader
						.isNetworkUnavailable(ComicSearchResuleActicity.this)) {
					Toast.makeText(ComicSearchResuleActicity.this, "请检测网络",
							Toast.LENGTH_SHORT).show();
				} else {
					// The flag is set before the request, whatever its outcome.
					MTApplication.dataChanged = true;
					DataLoader.focusWriter(UserSession
							.getInstance().getToken(), key, 2,
							new ResultKeywordCallback(this));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		v.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_search_result_activity);

		ActivityStack.add(this);
		// Baseline for onResume; the first onResume sees no change, so the first page comes from
		// the intent rather than from a request.
		lastLoginStatus = UserSession.isLoggedIn();
		adapter = new ComicArticleAdapter(this, 3);
		titleRightButton.setVisibility(View.INVISIBLE);
		titleText.setText("搜索");
		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.resetHeader();
		refreshView.setHeaderHint("更新于：" + dateFormat.format(Long
				.valueOf(System.currentTimeMillis())));
		listView = (ListView) findViewById(R.id.main_lsitview);
		listView.setAdapter(adapter);
		titleBackButton.setOnClickListener(new ResultBackClickListener(this));
		refreshView.setRefreshListener(new ResultRefreshListener(this)); // 刷新动作

		refreshView.setLoadListener(new ResultLoadMoreListener(this)); // 加载详细动作
		// Keys match those written by ComicSearchActicity's callback; without the list extra the
		// adapter keeps its initial contents.
		List articles = (List) getIntent().getSerializableExtra(
				"ComicArticleVo");
		keyword = getIntent().getStringExtra("SearchContent");
		// 画面列表表示
		if (articles != null) {
			adapter.setList(articles);
		}

	}

	// 登录状态变化时重新加载第一页
	@Override
	public void onResume() {
		super.onResume();
		// Example: logged out at creation and logged in on return, so page resets to 1 and page 1
		// is fetched again with the new token.
		if (lastLoginStatus != UserSession.isLoggedIn()) {
			lastLoginStatus = UserSession.isLoggedIn();
			page = 1;
			loadList(keyword, 1);
		}
	}

	/** The title's back button. */
	static class ResultBackClickListener implements OnClickListener {
		final ComicSearchResuleActicity activity;

		ResultBackClickListener(ComicSearchResuleActicity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Pull down: page 1 of the same search again. */
	static class ResultRefreshListener implements PullToRefreshView.BackClickListener {
		final ComicSearchResuleActicity activity;

		ResultRefreshListener(ComicSearchResuleActicity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			activity.loadList(activity.keyword, resetPage(activity));
		}
	}

	/** Pull up: the next page of results. */
	static class ResultLoadMoreListener implements PullToRefreshView.InitTask {
		final ComicSearchResuleActicity activity;

		ResultLoadMoreListener(ComicSearchResuleActicity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			// Reads page without changing it; only the callback moves it.
			activity.loadList(activity.keyword, activity.page + 1);
		}
	}

	/** One page of results: page 1 replaces the list, later pages are appended. */
	static class ResultPageCallback implements DataLoader.Callback {
		final ComicSearchResuleActicity activity;
		final int pageIndex;

		ResultPageCallback(ComicSearchResuleActicity activity, int pageIndex) {
			this.activity = activity;
			this.pageIndex = pageIndex;
		}

		public void onSuccess(String json) {
			// Both pull indicators are reset first so they stop whatever the payload.
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			try {
				List articles = parseComicAkrticleVO(json);
				// Page 1 replaces the list even when it is empty, so a refresh that finds nothing
				// clears the list.
				if (pageIndex == 1) {
					activity.adapter.setList(articles);
					activity.refreshView.setHeaderHint("更新于："
							+ activity.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
				} else if (articles.isEmpty()) {
					Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
				} else {
					activity.adapter.addList(articles);
				}
				// Example: page is 2 and a pull up asks for 3 and gets nothing, so a toast shows
				// and page stays 2; the next pull asks for 3 again.
				if (!articles.isEmpty()) {
					activity.page = pageIndex;
				}
			} catch (JSONException e) {
				// A malformed response is only printed; the list is left as it was.
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** The follow replayed after the login: marks the writer's rows followed. */
	static class ResultKeywordCallback implements DataLoader.Callback {
		final ComicSearchResuleActicity activity;

		ResultKeywordCallback(ComicSearchResuleActicity activity) {
			this.activity = activity;
		}

		public void onSuccess(String json) {
			// Reads pendingKeyword at callback time, so it must not change between the request and
			// the reply.
			activity.adapter.markFocused(activity.pendingKeyword);
			activity.pendingKeyword = "";
		}

		public void onFailure(String message) {
			activity.pendingKeyword = "";
			Toast.makeText(activity, "关注失败", Toast.LENGTH_SHORT).show();
		}
	}
}
