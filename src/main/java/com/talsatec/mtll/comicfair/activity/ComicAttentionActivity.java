/*
 * Shows a paged, pull-to-refresh list of followed writers. It first fills the list from the cached
 * JSON and then requests page 1 from the network. Pull down reloads page 1, and pull up requests
 * page + 1. AttentionRequestCallback parses each response: page 1 replaces the adapter's data and
 * later pages are appended. The field page records the last page that returned rows.
 */
package com.talsatec.mtll.comicfair.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.adapter.AttentionAdapter;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.dialog.LoadingDialog;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.AttentionVo;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak" })
public class ComicAttentionActivity extends BaseActivity implements View.OnClickListener{
	PullToRefreshView refreshView;
	private ListView listView;
	AttentionAdapter adapter;
	// This formatter produces the "更新于" header hint, for example "03-07 14:05".
	private SimpleDateFormat dateFormat =  new SimpleDateFormat("MM-dd HH:mm");
	// This is the highest page that has returned data so far, and load-more adds 1 to it.
	int page = 1;
	public LoadingDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention_list);
		loadingDialog = new LoadingDialog(this);
		refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_listview_attention);
		refreshView.setHeaderHint("更新于：" + dateFormat.format(System.currentTimeMillis()));
		listView = (ListView) findViewById(R.id.listview_attention);
		adapter = new AttentionAdapter(this);
		listView.setAdapter(adapter);
		titleText.setText("关注");
		rightButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new BackClickListener(this));
		refreshView.setRefreshListener(new RefreshListener(this));
		refreshView.setLoadListener(new LoadMoreListener(this));
		// The cache may be missing or malformed. The catch below absorbs any parse failure and
		// leaves the list empty until the network responds.
		String sysMessageList = DataLoader.getCachedAttentionList(UserSession.getInstance().getUserId());
		try {
			List<AttentionVo> attentions = parseAttentionList(sysMessageList);
			adapter.setData(attentions);
		}catch (Exception e) {
			e.printStackTrace();
		}
		loadAttentionList(1);
		// The dialog is dismissed right after it is created, before the request completes, so it
		// is never left showing.
		loadingDialog.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the title back button and returns RESULT_OK. The super call still runs
		// after finish().
		if(keyCode==KeyEvent.KEYCODE_BACK ){
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadAttentionList(int curPage){
		// Both indicators are reset here because no callback will arrive to stop them.
		if(DataLoader.isNetworkUnavailable(this)){
			Toast.makeText(this, "请检测网络", Toast.LENGTH_SHORT).show();
			refreshView.resetHeader();
			refreshView.resetFooter();
			return;
		}else{
			DataLoader.requestAttentionList(UserSession.getInstance().getUserId(), curPage, new AttentionRequestCallback(this, curPage));
		}
	}

	// This method throws JSONException if "listData" is absent. Missing fields default to "" or 0,
	// and newlines are stripped from nicknames.
	static List<AttentionVo> parseAttentionList(String jsonData) throws JSONException {
		List<AttentionVo> dataList = new ArrayList<AttentionVo>();
		JSONObject jsonObject = new JSONObject(jsonData);
		JSONArray jsonArray = jsonObject.getJSONArray("listData");
		for (int i = 0; i < jsonArray.length(); i++) {
			AttentionVo messageListVo = new AttentionVo();
			messageListVo.setWriter_username(jsonArray.getJSONObject(i).optString("writer_username", ""));
			messageListVo.setWriter_nickname((jsonArray.getJSONObject(i).optString("writer_nickname", "")).replace("\n", ""));
			messageListVo.setWriter_head_pic(jsonArray.getJSONObject(i).optString("writer_head_pic", ""));
			messageListVo.setNew_article_count(jsonArray.getJSONObject(i).optInt("new_article_count", 0));
			dataList.add(messageListVo);
		}
		return dataList;
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			// Only a RESULT_OK from request 103 that carries isChange=true resets the paging and
			// reloads page 1.
			if (requestCode==103) {
				if(data!=null){
					if (data.getBooleanExtra("isChange", false)) {
						page=1;
						loadAttentionList(1);
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/** The title's back button: RESULT_OK tells the caller to refresh. */
	static class BackClickListener implements View.OnClickListener {
		final ComicAttentionActivity activity;

		BackClickListener(ComicAttentionActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.setResult(RESULT_OK);
			activity.finish();
		}
	}

	/** Pull down: page 1 again. */
	static class RefreshListener implements PullToRefreshView.BackClickListener {
		final ComicAttentionActivity activity;

		RefreshListener(ComicAttentionActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			// The counter is reset before the request so that a later load-more asks for page 2.
			activity.page = 1;
			activity.loadAttentionList(1);
		}
	}

	/** Pull up: the next page. */
	static class LoadMoreListener implements PullToRefreshView.InitTask {
		final ComicAttentionActivity activity;

		LoadMoreListener(ComicAttentionActivity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			// This does not advance page. The response does that, and only when it returns rows.
			activity.loadAttentionList(activity.page + 1);
		}
	}

	/** One page of followed writers: page 1 replaces the list, later pages are appended. */
	static class AttentionRequestCallback implements DataLoader.Callback {
		final ComicAttentionActivity activity;
		final int curPage;

		AttentionRequestCallback(ComicAttentionActivity activity, int curPage) {
			this.activity = activity;
			this.curPage = curPage;
		}

		public void onSuccess(String json) {
			// Both indicators are reset first, so a parse error cannot leave them spinning.
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			try {
				List<AttentionVo> attentions = parseAttentionList(json);
				if (curPage == 1) {
					activity.adapter.setData(attentions);
					activity.refreshView.setHeaderHint("更新于：" + activity.dateFormat.format(System.currentTimeMillis()));
				} else if (attentions.isEmpty()) {
					Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
				} else {
					activity.adapter.getData().addAll(attentions);
					activity.adapter.notifyDataSetChanged();
				}
				// An empty page 1 still clears the list through setData, but it leaves page
				// unchanged.
				if (!attentions.isEmpty()) {
					activity.page = curPage;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * A failure leaves the list and the page counter as they were.
		 */
		public void onFailure(String message) {
			activity.refreshView.resetHeader();
			activity.refreshView.resetFooter();
			Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}
}
