package com.talsatec.mtll.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.api.GifApi;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;

public class GifListActivity extends SuperActivity {

	public SparseArray gifItems;
	int mode;
	String title;
	private TextView titleView;
	GifListAdapter adapter;
	ActivityHelper fileHelper;
	int pageNumber = 2;

	MultiColumnListView listView;
	PullToRefreshView refreshView;

	int loadedCount = 0;
	private Button backButton;
	private Button shareButton;

	ProgressDialog progressDialog;

	public int sharePathFrom = 0;

	static void loadGifs(GifListActivity activity) {
		activity.gifItems = GifApi.search(activity, activity.title);
	}

	// 子界面返回成功时结束本界面
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 8:
				setResult(RESULT_OK);
				finish();
				break;
			case 18:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new GifListAdapter(this);

		fileHelper = new ActivityHelper(this);
		title = getIntent().getStringExtra("text");
		sharePathFrom = getIntent().getIntExtra("share_path_from", 0);
		this.setContentView(R.layout.page_gif_list);

		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.getWindow().setContentView(R.layout.dialog_progress);

		titleView = (TextView) findViewById(R.id.gif_list_title_textview);

		// 标题过长时截取显示
		titleView.setText(title.length() > 5 ? title.substring(0, 5) + "…" : title);

		findViewById(R.id.activity_selector_back_button).setOnClickListener(
				new GifListBackClickListener(this));

		backButton = (Button) findViewById(R.id.gif_main_more_button);

		backButton.setOnClickListener(new GifListMoreClickListener(this));

		shareButton = (Button) findViewById(R.id.gif_list_share_button);
		shareButton.setOnClickListener(new GifListShareClickListener(this));

		listView = (MultiColumnListView) findViewById(R.id.gif_list_main_listView);
		listView.setOnItemClickListener(new GifListItemClickListener(this));
		listView.setOnLoadMoreListener(new GifListLoadMoreListener(this));

		refreshView = (PullToRefreshView) findViewById(R.id.gif_search_refresh);
		refreshView.resetHeader();
		refreshView.setRefreshListener(new GifListRefreshListener(this));
		new LoadGifListTask(this).execute();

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

}
