/*
 * Lists either the current user's liked articles or the current user's own works, picked by the
 * "ACTIVITY_TYPR" extra. onCreate shows the matching cache, then loads page 1: loadArticles feeds
 * LikesCallback from the likes source, and loadFavourites feeds ProductsCallback from the user's
 * written articles. The pull listeners and page counter work as in ComicOwnerActivity. Each row
 * opens its article with request 100, and in the likes view that result can remove an unliked
 * article.
 */
package com.talsatec.mtll.comicfair.activity;

import android.widget.AdapterView;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.adapter.ProductAdapter;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak" })
public class ComicProductsActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	public LoadingDialog progressDialog;
	PullToRefreshView refreshView;
	ProductAdapter adapter;
	// 0 selects the likes view and any other value the works view. It decides the title, adapter
	// mode, cache, loader, and whether parseArticles overrides is_zaned.
	int type = 0;
	private String writerUsername = "";
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	// Last page that returned articles; the callbacks advance it only on a non-empty page.
	int page = 1;
	private ListView listView;

	@SuppressWarnings("rawtypes")
	private List parseArticles(String json) throws JSONException {
		List articles = new ArrayList();
		JSONObject jsonObject = new JSONObject(json);
		JSONArray comments = jsonObject.getJSONArray("listData");
		for (int i = 0; i < comments.length(); i++) {
			ComicArticleVo vo = new ComicArticleVo();
			vo.setArticle_id((String) (comments.getJSONObject(i).optString(
					"article_id", "")));
			vo.setWriter_username((String) (comments.getJSONObject(i).optString(
					"writer_username", "")));
			vo.setArticle_title((String) (comments.getJSONObject(i).optString(
					"article_title", "")));
			vo.setArticle_content((String) (comments.getJSONObject(i).optString(
					"article_content", "")));
			vo.setPublish_time((String) (comments.getJSONObject(i).optString(
					"publish_time", "")));
			vo.setWriter_mlid((int) (comments.getJSONObject(i).optInt(
					"writer_mlid", 0)));
			vo.setWriter_nickname((String) (comments.getJSONObject(i).optString(
					"writer_nickname", "").replace("\n", "")));
			vo.setWriter_head_pic((String) (comments.getJSONObject(i).optString(
					"writer_head_pic", "")));
			vo.setWriter_popularity_count((int) (comments.getJSONObject(i)
					.optInt("writer_popularity_count", 0)));
			vo.setWriter_fans_count((int) (comments.getJSONObject(i).optInt(
					"writer_fans_count", 0)));
			vo.setIs_recommend((int) (comments.getJSONObject(i).optInt(
					"is_recommend", 0)));
			vo.setComment_count((int) (comments.getJSONObject(i).optInt(
					"comment_count", 0)));
			vo.setZan_count((int) (comments.getJSONObject(i).optInt(
					"zan_count", 0)));
			vo.setIs_zaned((int) (comments.getJSONObject(i).optInt("is_zaned",
					0)));
			vo.setCover_image(comments.getJSONObject(i).optString("cover_image",
					""));
			vo.setIs_focused((int) (comments.getJSONObject(i).optInt(
					"is_focused", 0)));
			JSONArray images_array = comments.getJSONObject(i).optJSONArray(
					"images");
			if (images_array == null) {
				images_array = new JSONArray();
			}
			String[] images = new String[images_array.length()];
			for (int k = 0; k < images_array.length(); k++) {
				Object image = images_array.get(k);
				images[k] = image.toString();
			}
			vo.setImages(images);
			// In the likes view, every article is marked liked whatever is_zaned the server sent,
			// and the detail page receives it that way.
			if (type == 0) {
				vo.setIs_zaned(1);
			}
			articles.add(vo);
		}
		return articles;
	}

	// Loads a page of the current user's likes; method is the page number, and 1 tells
	// LikesCallback to replace rather than append. Without a network, the pull indicators are
	// reset at once.
	private void loadArticles(int method) {
		if (DataLoader.isNetworkUnavailable(this)) {
			Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
			refreshView.resetHeader();
			refreshView.resetFooter();
		} else {
			DataLoader.loadLikes(UserSession.getInstance().getUserId(), method,
					new LikesCallback(this, method));
		}
	}

	// Loads a page of the articles written by the logged-in username, through the same loader
	// ComicOwnerActivity uses for a writer; ProductsCallback handles the answer.
	final void loadFavourites(int method) {
		if (DataLoader.isNetworkUnavailable(this)) {
			Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
			refreshView.resetHeader();
			refreshView.resetFooter();
		} else {
			DataLoader.loadWriterArticles(UserSession.getInstance().getUserId(),
					UserSession.getInstance().getUsername(), method,
					new ProductsCallback(this, method));
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		Intent intent = new Intent();
		switch (view.getId()) {
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comic_products);

		progressDialog = new LoadingDialog(this);

		// A missing extra gives 0, so the screen defaults to likes.
		type = getIntent().getIntExtra("ACTIVITY_TYPR", 0);
		writerUsername = getIntent().getStringExtra("WRITER_USERNAME");

		refreshView = (PullToRefreshView) findViewById(R.id.expert_pull_refresh_view);
		refreshView.setHeaderHint("更新于："
				+ dateFormat.format(Long.valueOf(System.currentTimeMillis())));
		listView = (ListView) findViewById(R.id.article_list);
		// The adapter gets mode 1 for likes and 0 for works.
		if (type == 0) {
			titleText.setText("喜欢");
			adapter = new ProductAdapter(this, 1);
		} else {
			adapter = new ProductAdapter(this, 0);
			titleText.setText("作品");
		}

		rightButton.setVisibility(View.INVISIBLE);
		listView.setAdapter(adapter);

		backButton.setOnClickListener(new ProductsBackListener(this));
		refreshView
				.setRefreshListener(new ProductsRefreshDownListener(this));
		refreshView.setLoadListener(
				new ProductsRefreshUpListener(this));
		listView.setOnItemClickListener(new ProductItemClickListener(this));
		// Likes are cached per user id; works are read by username through the same article cache
		// ComicOwnerActivity reads for a writer. A failing cache read is ignored, and the list
		// stays empty until the server answers.
		try {
			if (type == 0) {
				List articles = parseArticles(DataLoader.getLikeCache(UserSession
						.getInstance().getUserId()));
				adapter.setArticles(articles);
			} else {
				UserSession.getInstance().getUserId();
				List articles = parseArticles(DataLoader.getArticleCache(UserSession
						.getInstance().getUsername()));
				adapter.setArticles(articles);
			}
		} catch (Exception e) {

		}
		// The server load runs whether or not the cache was shown.
		if (type == 0) {
			loadArticles(1);
		} else {
			loadFavourites(1);
		}
		progressDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dot) {
		super.onActivityResult(requestCode, resultCode, dot);
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				if (dot != null) {
					int position = dot.getIntExtra("position", -1);
					ComicArticleVo article = (ComicArticleVo) dot
							.getSerializableExtra("article");
					// position is the adapter index sent by ProductItemClickListener, and this
					// list has no header view, so it indexes getArticles() directly.
					if (position != -1) {
						// An article that comes back with is_zaned 0 is removed at its position.
						// This applies only in the likes view (type 0).
						if (type == 0 && article.getIs_zaned() == 0) {
							adapter.getArticles().remove(position);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_OK and finishes, then still passes the key to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The title's back button. */
	static class ProductsBackListener implements View.OnClickListener {
		final ComicProductsActivity activity;

		ProductsBackListener(ComicProductsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}

	/** Pull down: page 1 of the likes or of the works again. */
	static class ProductsRefreshDownListener implements PullToRefreshView.BackClickListener {
		final ComicProductsActivity activity;

		ProductsRefreshDownListener(ComicProductsActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			// page is reset first so the next pull-up asks for page 2; type decides which source
			// reloads.
			activity.page = 1;
			if (activity.type == 0) {
				activity.loadArticles(1);
			} else {
				activity.loadFavourites(1);
			}
		}
	}

	/** Pull up: the next page. */
	static class ProductsRefreshUpListener implements PullToRefreshView.InitTask {
		final ComicProductsActivity activity;

		ProductsRefreshUpListener(ComicProductsActivity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			// Requests page+1 from the source matching type. An empty page leaves page unchanged,
			// so the same number is asked for again.
			if (activity.type == 0) {
				activity.loadArticles(activity.page + 1);
			} else {
				activity.loadFavourites(activity.page + 1);
			}
		}
	}

	/** A row opens its article; the article page reports back (request 100) whether it is still liked. */
	static class ProductItemClickListener implements AdapterView.OnItemClickListener {
		final ComicProductsActivity activity;

		ProductItemClickListener(ComicProductsActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row's article and position go to the detail page, and the position comes
			// back in the result so onActivityResult can find the row.
			ComicArticleVo article = (ComicArticleVo) activity.adapter.getItem(position);
			Intent intent = new Intent(activity, ComicDetailActivity.class);
			intent.putExtra("article_id", article.getArticle_id());
			intent.putExtra("article", article);
			intent.putExtra("position", position);
			activity.startActivityForResult(intent, 100);
		}
	}

	/** One page of articles: page 1 replaces the list, later pages are appended. */
	static class LikesCallback implements DataLoader.Callback {
		final ComicProductsActivity activity;
		final int method;

		LikesCallback(ComicProductsActivity activity, int method) {
			this.activity = activity;
			this.method = method;
		}

		public void onSuccess(String json) {
			// Indicators reset before parsing, so they stop even when the JSON throws.
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			try {
				List articles = activity.parseArticles(json);
				if (method == 1) {
					activity.adapter.setArticles(articles);
					activity.refreshView.setHeaderHint("更新于："
							+ activity.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
				} else if (articles.isEmpty()) {
					Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
				} else {
					// Later pages are appended to the adapter's own list, and the adapter is then
					// told to redraw.
					activity.adapter.getArticles().addAll(articles);
					activity.adapter.notifyDataSetChanged();
				}
				// An empty first page still clears the list but leaves page unchanged.
				if (!articles.isEmpty()) {
					activity.page = method;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	/** One page of articles: page 1 replaces the list, later pages are appended. */
	static class ProductsCallback implements DataLoader.Callback {
		final ComicProductsActivity activity;
		final int method;

		ProductsCallback(ComicProductsActivity activity, int method) {
			this.activity = activity;
			this.method = method;
		}

		/**
		 * Handles pages of the works the same way LikesCallback handles likes: the same replace or
		 * append choice, the same page rule, and the same toast on an empty later page.
		 */
		public void onSuccess(String json) {
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			try {
				List articles = activity.parseArticles(json);
				if (method == 1) {
					activity.adapter.setArticles(articles);
					activity.refreshView.setHeaderHint("更新于："
							+ activity.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
				} else if (articles.isEmpty()) {
					Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
				} else {
					activity.adapter.getArticles().addAll(articles);
					activity.adapter.notifyDataSetChanged();
				}
				if (!articles.isEmpty()) {
					activity.page = method;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}
}
