/*
 * Searches GIFs for the "text" extra and shows them in a waterfall list twelve at a time, with
 * pull-to-refresh and a button that opens a new search. LoadGifListTask runs the search through
 * loadGifs on a worker thread, sets loadedCount to the first page and binds the adapter. The
 * load-more listener then raises loadedCount by PAGE until it reaches gifItems.size(). The
 * adapter's count is loadedCount, not the size of the array, and that is how paging works. When
 * the search or share screen opened from here returns RESULT_OK, this screen ends with RESULT_OK
 * too.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;

public class GifListActivity extends SuperActivity {

	/**
	 * Null until the first search finishes; read by position through valueAt.
	 */
	public SparseArray gifItems;
	int mode;
	String title;
	private TextView titleView;
	GifListAdapter adapter;
	ActivityHelper fileHelper;
	int pageNumber = 2;

	MultiColumnListView listView;
	PullToRefreshView refreshView;

	/**
	 * Number of results the list shows. Both places that set it cap it at gifItems.size().
	 */
	int loadedCount = 0;
	private Button backButton;
	private Button shareButton;

	ProgressDialog progressDialog;

	/**
	 * Read from the "share_path_from" extra, default 0, and passed unchanged to openTemplate.
	 */
	public int sharePathFrom = 0;

	static void loadGifs(GifListActivity activity) {
		// Assigned on the worker thread; onPostExecute reads it on the main thread after the
		// search returns.
		activity.gifItems = GifSearcher.search(activity, activity.title);
	}

	// 子界面返回成功时结束本界面
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			// Both requests end this screen the same way when the child screen succeeded; other
			// results leave it open.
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
		// Shown only before the first load; refreshes show no dialog, which is why LoadGifListTask
		// dismisses it only if it is still showing.
		progressDialog.show();
		progressDialog.getWindow().setContentView(R.layout.dialog_progress);

		titleView = (TextView) findViewById(R.id.gif_list_title_textview);

		// 标题过长时截取显示
		titleView.setText(title.length() > 5 ? title.substring(0, 5) + "…" : title);

		findViewById(R.id.activity_selector_back_button).setOnClickListener(
				new GifListBackClickListener(this));

		backButton = (Button) findViewById(R.id.gif_main_more_button);

		// Despite the field's name, this is the "more" button, which opens a new search.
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


	/** The shown GIF templates (loadedCount of gifItems). */
	static class GifListAdapter extends BaseAdapter {
		final GifListActivity activity;

		GifListAdapter(GifListActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.loadedCount;
		}

		public Object getItem(int position) {
			// Positions below loadedCount are read straight from gifItems.
			return activity.gifItems.valueAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return TemplateListActivity.templateView(activity, activity.fileHelper, (TemplateItem) getItem(position),
					convertView);
		}
	}

	static class GifListBackClickListener implements View.OnClickListener {
		final GifListActivity activity;

		GifListBackClickListener(GifListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** "More": a new GIF search (request 18), the title as its hint. */
	static class GifListMoreClickListener implements View.OnClickListener {
		final GifListActivity activity;

		GifListMoreClickListener(GifListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent intent = new Intent(activity, SearchActivity.class).putExtra("text", activity.title)
					.putExtra("search_mode", 3).putExtra("show_type_select", false);
			activity.startActivityForResult(intent, 18);
		}
	}

	/** The pictures shared lately (request 8). */
	static class GifListShareClickListener implements View.OnClickListener {
		final GifListActivity activity;

		GifListShareClickListener(GifListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.startActivityForResult(new Intent(activity, LatelyShareActivity.class), 8);
		}
	}

	/** A tapped GIF opens its detail screen. */
	static class GifListItemClickListener implements AdapterView.OnItemClickListener {
		final GifListActivity activity;

		GifListItemClickListener(GifListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TemplateListActivity.openTemplate(activity, (TemplateItem) activity.gifItems.valueAt(position),
					activity.sharePathFrom);
		}
	}

	/** At the end of the list the next page of the found GIFs is shown. */
	static class GifListLoadMoreListener implements MultiColumnListView.OnLoadMoreListener {
		final GifListActivity activity;

		GifListLoadMoreListener(GifListActivity activity) {
			this.activity = activity;
		}

		public void onLoadMore() {
			int size = activity.gifItems == null ? 0 : activity.gifItems.size();
			if (activity.loadedCount < size) {
				// For example, with 30 results the count goes 12, then 24, then 30; further calls
				// change nothing.
				activity.loadedCount = Math.min(size, activity.loadedCount + PAGE);
				activity.adapter.notifyDataSetChanged();
			}
		}
	}

	static class GifListRefreshListener implements PullToRefreshView.BackClickListener {
		final GifListActivity activity;

		GifListRefreshListener(GifListActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			// A refresh searches again and resets the list to its first page.
			new LoadGifListTask(activity).execute();
		}
	}

	/**
	 * Number of results added per page, and the size of the first page.
	 */
	static final int PAGE = 12;

	/** Searches the GIFs for the title in the background, then shows the first page. */
	static class LoadGifListTask extends AsyncTask<Void, Void, Void> {
		final GifListActivity activity;

		LoadGifListTask(GifListActivity activity) {
			this.activity = activity;
		}

		protected Void doInBackground(Void... params) {
			loadGifs(activity);
			return null;
		}

		protected void onPostExecute(Void result) {
			if (activity.progressDialog.isShowing())
				activity.progressDialog.dismiss();
			activity.refreshView.resetHeader();
			// Each finished search resets to the first page, e.g. 5 results show all 5 and 40 show
			// 12.
			activity.loadedCount = Math.min(activity.gifItems.size(), PAGE);
			activity.listView.setAdapter(activity.adapter);
			if (activity.gifItems.size() == 0)
				Toast.makeText(activity, "没有找到相关的动图", Toast.LENGTH_SHORT).show();
		}
	}
}
