/*
 * Lets the user type a keyword, preview the GIFs that GifSearcher finds for it in a waterfall
 * list, and hand the keyword back to the caller as "title". startPreview is reached from the
 * search button or the keyboard action. It hides the keyboard, shows a progress dialog and runs
 * KeywordSearchTask, whose onPostExecute stores the results in pendingItems and binds the adapter
 * that reads them. Every listener is a static nested class holding the activity and works through
 * its fields, so keyword and pendingItems are the shared state. The tips view can only return a
 * keyword after a preview has set one.
 */
package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.GifPreviewView;
import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;

public class GifClassifyCustomActivity extends SuperActivity {

	/**
	 * Handed to TemplateListActivity.templateView for every row the adapter draws.
	 */
	ActivityHelper fileHelper;
	GifClassifyCustomAdapter adapter;
	MultiColumnListView listView;
	ProgressDialog progressDialog;
	/**
	 * Set only by startPreview, so it holds the last previewed text, not what the input shows now;
	 * null means no preview has run.
	 */
	String keyword;

	int pageSize;
	int pageNumber = 2;

	AutoCompleteTextView keywordInput;
	Button searchButton;
	PullToRefreshView refreshView;
	GifPreviewView previewView;
	/**
	 * Null until the first search finishes. It is read by position through valueAt, so only the
	 * order of the SparseArray counts, not its keys.
	 */
	SparseArray pendingItems;
	int selectedIndex = 0;

	ElementStore gifStore;

	// 按输入的关键字开始预览，关键字为空时提示输入
	static void startPreview(GifClassifyCustomActivity activity) {
		// Null or empty text shows a toast instead; keyword and the shown results stay as they
		// were.
		if (activity.keywordInput.getText() != null
				&& activity.keywordInput.getText().length() != 0) {
			// Copied before the task starts, because doInBackground reads it on the worker thread.
			activity.keyword = activity.keywordInput.getText().toString();
			((InputMethodManager) activity.getSystemService("input_method"))
					.hideSoftInputFromWindow(activity.keywordInput.getWindowToken(), 0);
			activity.progressDialog.show();
			// Set after show() so that the dialog's own layout, applied when it is first shown,
			// does not replace the custom one.
			activity.progressDialog.getWindow().setContentView(R.layout.dialog_progress);
			new KeywordSearchTask(activity).execute();
			StatService.trackCustomEvent(activity, "gif_classify_custom_preview_300");
		} else {
			// The duration 0 is the value of Toast.LENGTH_SHORT.
			Toast.makeText(activity, "\u8bf7\u8f93\u5165\u5173\u952e\u5b57.", 0).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.page_gif_classify_custom);
		gifStore = new ElementStore(this);

		adapter = new GifClassifyCustomAdapter(this);

		fileHelper = new ActivityHelper(this);
		progressDialog = new ProgressDialog(this);

		findViewById(R.id.activity_selector_back_button).setOnClickListener(
				new CustomBackClickListener(this));

		findViewById(R.id.favorite_tips_view).setOnClickListener(
				new CustomTipsClickListener(this));

		keywordInput = (AutoCompleteTextView) findViewById(R.id.keywordInput);
		keywordInput.setOnEditorActionListener(new CustomEditorActionListener(this));

		findViewById(R.id.clearKeywordButton).setOnClickListener(
				new CustomClearClickListener(this));

		searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new CustomSearchClickListener(this));

		listView = (MultiColumnListView) findViewById(R.id.gif_list_main_listView);

		listView.setOnItemClickListener(new CustomListItemClickListener(this));

		refreshView = (PullToRefreshView) findViewById(R.id.gif_search_refresh);
		refreshView.resetHeader();
		refreshView.setRefreshListener(new CustomRefreshListener(this));

		Handler handler = new Handler();
		// Runs CustomDelayedRunnable 200 ms later instead of inside onCreate, so focus and the
		// keyboard are requested on a screen that is already showing.
		handler.postDelayed(new CustomDelayedRunnable(this), 200);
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

	/** The GIFs found for the keyword. */
	static class GifClassifyCustomAdapter extends BaseAdapter {
		final GifClassifyCustomActivity activity;

		GifClassifyCustomAdapter(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			// Zero while no search has finished, so an early layout pass draws no rows.
			return activity.pendingItems == null ? 0 : activity.pendingItems.size();
		}

		public Object getItem(int position) {
			return activity.pendingItems.valueAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The recycled convertView is passed on, so TemplateListActivity.templateView can
			// reuse it rather than inflate a new row.
			return TemplateListActivity.templateView(activity, activity.fileHelper, (TemplateItem) getItem(position),
					convertView);
		}
	}

	/** Searches the GIFs for the keyword in the background, then shows them. */
	static class KeywordSearchTask extends AsyncTask<Void, Void, SparseArray> {
		final GifClassifyCustomActivity activity;

		KeywordSearchTask(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		protected SparseArray doInBackground(Void... params) {
			// Runs the search off the main thread; its result reaches onPostExecute on the main
			// thread.
			return GifSearcher.search(activity, activity.keyword);
		}

		protected void onPostExecute(SparseArray items) {
			// Runs for both a typed search and a pull refresh, so it both dismisses the dialog and
			// resets the pull header.
			activity.progressDialog.dismiss();
			activity.refreshView.resetHeader();
			activity.pendingItems = items;
			// The adapter is set again on each result instead of notified; it reads the new
			// pendingItems directly.
			activity.listView.setAdapter(activity.adapter);
			if (items.size() == 0)
				Toast.makeText(activity, "没有找到相关的动图", Toast.LENGTH_SHORT).show();
		}
	}

	static class CustomBackClickListener implements View.OnClickListener {
		final GifClassifyCustomActivity activity;

		CustomBackClickListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Finishes without setting a result, so the caller sees no keyword.
			activity.finish();
		}
	}

	/** Adds the previewed keyword as an own item: it goes back to the classify list as "title". */
	static class CustomTipsClickListener implements View.OnClickListener {
		final GifClassifyCustomActivity activity;

		CustomTipsClickListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// A null keyword means nothing has been previewed yet; text that was typed but not
			// searched is not returned.
			if (activity.keyword == null) {
				Toast.makeText(activity, "请先输入关键字预览", Toast.LENGTH_SHORT).show();
				return;
			}
			// The caller reads the keyword from the "title" extra; GifClassifyListActivity handles
			// this under request 31.
			activity.setResult(RESULT_OK, new Intent().putExtra("title", activity.keyword));
			activity.finish();
		}
	}

	static class CustomClearClickListener implements View.OnClickListener {
		final GifClassifyCustomActivity activity;

		CustomClearClickListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Clears only the input; the last keyword and its results stay on screen.
			activity.keywordInput.setText("");
		}
	}

	static class CustomSearchClickListener implements View.OnClickListener {
		final GifClassifyCustomActivity activity;

		CustomSearchClickListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			startPreview(activity);
		}
	}

	static class CustomEditorActionListener implements TextView.OnEditorActionListener {
		final GifClassifyCustomActivity activity;

		CustomEditorActionListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action starts a preview. Returning true marks the event as handled.
			startPreview(activity);
			return true;
		}
	}

	/** A tapped GIF opens its detail screen. */
	static class CustomListItemClickListener implements AdapterView.OnItemClickListener {
		final GifClassifyCustomActivity activity;

		CustomListItemClickListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped position indexes pendingItems directly, matching the adapter's order.
			TemplateListActivity.openTemplate(activity, (TemplateItem) activity.pendingItems.valueAt(position), 4);
		}
	}

	/** A pull at the top searches the keyword again. */
	static class CustomRefreshListener implements PullToRefreshView.BackClickListener {
		final GifClassifyCustomActivity activity;

		CustomRefreshListener(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			// Without a keyword there is nothing to search again, so only the pull header is
			// reset; a refresh shows no progress dialog.
			if (activity.keyword != null)
				new KeywordSearchTask(activity).execute();
			else
				activity.refreshView.resetHeader();
		}
	}

	/** Puts the cursor in the input and opens the keyboard. */
	static class CustomDelayedRunnable implements Runnable {
		final GifClassifyCustomActivity activity;

		CustomDelayedRunnable(GifClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.keywordInput.requestFocus();
			((InputMethodManager) activity.getSystemService("input_method")).showSoftInput(activity.keywordInput, 0);
		}
	}
}
