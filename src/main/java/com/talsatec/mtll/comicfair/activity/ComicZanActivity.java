/*
 * Lists the users who liked one article, named by the article_id extra. onCreate first shows the
 * cached list from DataLoader, then requests page 1. Pull down reloads page 1 and pull up asks for
 * page + 1. ZanPageCallback replaces the list on page 1, appends later pages and advances page
 * only when a page brings users. Both the title back button and the hardware back key finish with
 * RESULT_OK.
 */
package com.talsatec.mtll.comicfair.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.adapter.ComicZanAdapter;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.ZanDetailVo;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 喜欢过的用户
 */
@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak" })
public class ComicZanActivity extends BaseActivity implements OnClickListener {

	ComicZanAdapter adapter;
	private ListView listView;
	PullToRefreshView refreshView;
	public LoadingDialog loadingDialog;

	// Sent with every page request and used to look up the cache.
	private String articleId = "";
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	// Last page that returned users; pull up requests page + 1.
	int page = 1;// 页面数据索引

	// 页面数据索引重置为第一页
	static int resetPage(ComicZanActivity activity) {
		// Sets and returns 1 so the refresh listener can reset and request in one call.
		activity.page = 1;
		return 1;
	}

	// 页面加载
	private void loadPage(final int pageIndex) {
		// Without network the indicators are reset so the pull animations stop.
		if (DataLoader.isNetworkUnavailable(this)) {
			Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
			refreshView.resetHeader();
			refreshView.resetFooter();
		} else {
			DataLoader.loadZanList(UserSession.getInstance()
					.getToken(), articleId, pageIndex,
					new ZanPageCallback(this, pageIndex));
		}
	}

	// 加载指定页面
	static void requestPage(ComicZanActivity activity, int pageIndex) {
		// Forwards to loadPage for the nested listeners.
		activity.loadPage(pageIndex);
	}

	static List parseZanList(String zanString) throws JSONException {
		List vo = new ArrayList();
		// Throws JSONException when there is no listData array; each user's fields default to 0 or
		// "", and newlines are removed from the nickname.
		JSONArray array = new JSONObject(zanString).getJSONArray("listData");
		for (int i = 0; i < array.length(); i++) {
			ZanDetailVo zan = new ZanDetailVo();
			zan.setMlid(array.getJSONObject(i).optInt("mlid", 0));
			zan.setNickname(array.getJSONObject(i).optString("nickname", "")
					.replace("\n", ""));
			zan.setHead_pic(array.getJSONObject(i)
					.optString("head_pic", ""));
			vo.add(zan);
		}
		return vo;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs only for RESULT_OK results; any other result stops here.
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:// 返回上一页
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_zan);
		// 加载进度条
		loadingDialog = new LoadingDialog(this);
		articleId = getIntent().getStringExtra("article_id");
		titleRightButton.setVisibility(View.INVISIBLE);
		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.setHeaderHint("更新于："
				+ dateFormat.format(Long.valueOf(System
						.currentTimeMillis())));
		listView = (ListView) findViewById(R.id.main_lsitview);
		// 适配器连接
		adapter = new ComicZanAdapter(this);
		listView.setAdapter(adapter);
		titleText.setText("喜欢过的用户");
		titleBackButton.setOnClickListener(new ZanBackClickListener(this));
		// 刷新动作
		refreshView.setRefreshListener(new ZanRefreshListener(this));
		// 加载详细动作
		refreshView.setLoadListener(new ZanLoadMoreListener(this));
		// If the cache is missing or fails to parse, the exception is printed and the list stays
		// empty until page 1 arrives.
		try {
			// 从缓冲文件中读取数据
			List zans = parseZanList(DataLoader
					.getCachedZanList(articleId));
			adapter.setList(zans);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When page 1 arrives it replaces the cached rows.
		loadPage(1);
		loadingDialog.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// RESULT_OK is set before finishing, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The title's back button: back to the article. */
	static class ZanBackClickListener implements OnClickListener {
		final ComicZanActivity activity;

		ZanBackClickListener(ComicZanActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Same result as the back key, so the caller sees RESULT_OK either way.
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}

	/** Pull down: page 1 again. */
	static class ZanRefreshListener implements PullToRefreshView.BackClickListener {
		final ComicZanActivity activity;

		ZanRefreshListener(ComicZanActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			requestPage(activity, resetPage(activity));
		}
	}

	/** Pull up: the next page. */
	static class ZanLoadMoreListener implements PullToRefreshView.InitTask {
		final ComicZanActivity activity;

		ZanLoadMoreListener(ComicZanActivity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			requestPage(activity, activity.page + 1);
		}
	}

	/** One page of likers: page 1 replaces the list, later pages are appended. */
	static class ZanPageCallback implements DataLoader.Callback {
		final ComicZanActivity activity;
		final int pageIndex;

		ZanPageCallback(ComicZanActivity activity, int pageIndex) {
			this.activity = activity;
			this.pageIndex = pageIndex;
		}

		public void onSuccess(String json) {
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			try {
				List zans = parseZanList(json);
				// Page 1 replaces the list even when it is empty, which clears the cached rows.
				if (pageIndex == 1) {
					activity.adapter.setList(zans);
					activity.refreshView.setHeaderHint("更新于：" + activity.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
				} else if (zans.isEmpty()) {
					Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
				} else {
					// Later pages are added straight into the adapter's list, and then the view is
					// told to redraw.
					activity.adapter.getList().addAll(zans);
					activity.adapter.notifyDataSetChanged();
				}
				// Example: page is 1 and a pull up asks for 2 and gets three users, so they are
				// appended and page becomes 2; an empty page 2 leaves page at 1.
				if (!zans.isEmpty()) {
					activity.page = pageIndex;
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
