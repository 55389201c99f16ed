/*
 * Lets the user type a keyword, previews the templates listed for it as a class in a multi-column
 * list, and returns the keyword to the caller as "title" once confirmed. A search hides the
 * keyboard, shows a progress dialog and starts CustomPreviewTask. That task fetches the list off
 * the UI thread, stores it in resultCache and sets the shared adapter. keyword holds the last
 * keyword searched, not the current input, and it is what the confirm button returns. Both the
 * adapter and the item-click listener read positions from resultCache.
 */
package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.talsatec.mtll.activity.view.ContentHolder;
import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class MoreClassifyCustomActivity extends SuperActivity {
	ActivityHelper dataHelper;
	AutoCompleteTextView keywordInput;
	Button searchButton, clearButton;
	ProgressDialog progressDialog;
	ElementStore templateStore;
	int columnCount = 2, currentPage = 0, pageNumber;
	CustomSearchTask resultAdapter;
	MultiColumnListView listView;
	PullToRefreshView refreshView;
	/**
	 * Null until the first non-empty search. Editing the input afterwards does not change it until
	 * the next search.
	 */
	String keyword;
	/**
	 * Null before any result; the adapter then reports zero rows.
	 */
	SparseArray resultCache;
	ContentHolder dataLoader;

	/**
	 * An empty or missing input only shows a toast and leaves keyword unchanged.
	 */
	static void search(MoreClassifyCustomActivity activity) {
		if (activity.keywordInput.getText() != null
				&& activity.keywordInput.getText().length() != 0) {
			activity.keyword = activity.keywordInput.getText().toString();
			((InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							activity.keywordInput.getWindowToken(), 0);
			activity.progressDialog.show();
			// The custom layout is set after show(), since the dialog's first show builds its
			// default content and would replace it.
			activity.progressDialog.getWindow().setContentView(R.layout.dialog_progress);
			// A new task per search; each result replaces resultCache.
			new CustomPreviewTask(activity).execute(new String[0]);
			StatService.trackCustomEvent(activity,
					"more_classify_custom_preview_300");
		} else {
			Toast.makeText(activity, "请输入关键字.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adt_templete_list_main);

		templateStore = new ElementStore(this);
		// Created once and set on the list again by every result, which redraws it.
		resultAdapter = new CustomSearchTask(this);
		dataHelper = new ActivityHelper(this);
		progressDialog = new ProgressDialog(this);

		View backButton = findViewById(R.id.id_back_btn);
		backButton.setOnClickListener(new CustomBackClickListener(this));

		findViewById(R.id.id_search).setOnClickListener(
				new CustomSearchClickListener(this));

		keywordInput = (AutoCompleteTextView) this
				.findViewById(R.id.id_keyword_input);
		keywordInput.addTextChangedListener(new CustomKeywordWatcher(this));

		searchButton = (Button) findViewById(R.id.id_search_btn);
		searchButton.setOnClickListener(new CustomSearchButtonListener(this));
		keywordInput.setOnEditorActionListener(new CustomEditorActionListener(
				this));
		findViewById(R.id.id_relativelayout_searchclear_btn2)
				.setOnClickListener(new CustomClearLayoutListener(this));
		clearButton = (Button) findViewById(R.id.id_searchclear_btn);
		clearButton.setOnClickListener(new CustomClearButtonListener(this));

		listView = (MultiColumnListView) this.findViewById(R.id.main_list);
		listView.setOnItemClickListener(new CustomListListener(this));

		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.disableTopPull();
		refreshView.setRefreshListener(new CustomRefreshListener(this));

		Handler handler = new Handler();
		// Focus and keyboard are requested 200 ms later rather than inside onCreate.
		handler.postDelayed(new CustomStartRunnable(this), 200);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}


	/** The list's adapter: the templates found for the keyword. */
	static class CustomSearchTask extends BaseAdapter {
		final MoreClassifyCustomActivity activity;

		CustomSearchTask(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			// Null-safe, so the list stays empty until a search result arrives.
			return activity.resultCache == null ? 0 : activity.resultCache.size();
		}

		public Object getItem(int position) {
			// SparseArray values are returned in ascending key order, so a position maps to the
			// n-th key.
			return activity.resultCache.valueAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return TemplateListActivity.templateView(activity, activity.dataHelper, (TemplateItem) getItem(position),
					convertView);
		}
	}

	/** Lists the templates of the keyword (as a class) in the background, then shows them. */
	static class CustomPreviewTask extends AsyncTask<String, Void, SparseArray> {
		final MoreClassifyCustomActivity activity;

		CustomPreviewTask(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		protected SparseArray doInBackground(String... params) {
			// Runs off the UI thread and reads only keyword, which was set before the task
			// started.
			return GifSearcher.loadList(MoreClassifyListActivity.classListUrl(activity.keyword));
		}

		protected void onPostExecute(SparseArray items) {
			// Also runs for pull refreshes, where the dialog was never shown. resetHeader ends the
			// pull indicator.
			activity.progressDialog.dismiss();
			activity.refreshView.resetHeader();
			activity.resultCache = items;
			activity.listView.setAdapter(activity.resultAdapter);
			// An empty result still replaces the list, clearing it, and adds a toast.
			if (items.size() == 0)
				Toast.makeText(activity, "没有找到相关的模板", Toast.LENGTH_SHORT).show();
		}
	}

	static class CustomBackClickListener implements View.OnClickListener {
		final MoreClassifyCustomActivity activity;

		CustomBackClickListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Adds the previewed keyword as an own item: it goes back to the classify list as "title". */
	static class CustomSearchClickListener implements View.OnClickListener {
		final MoreClassifyCustomActivity activity;

		CustomSearchClickListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Confirming needs a previewed keyword; input that was typed but never searched does
			// not count.
			if (activity.keyword == null) {
				Toast.makeText(activity, "请先输入关键字预览", Toast.LENGTH_SHORT).show();
				return;
			}
			// MoreClassifyListActivity reads "title" under request 13 and turns it into an own
			// item.
			activity.setResult(RESULT_OK, new Intent().putExtra("title", activity.keyword));
			activity.finish();
		}
	}

	/** The clear button shows only while there is input. */
	static class CustomKeywordWatcher implements TextWatcher {
		final MoreClassifyCustomActivity activity;

		CustomKeywordWatcher(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Setting the text to "" through a clear listener lands here and hides the button.
			activity.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	static class CustomSearchButtonListener implements View.OnClickListener {
		final MoreClassifyCustomActivity activity;

		CustomSearchButtonListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			search(activity);
		}
	}

	static class CustomEditorActionListener implements TextView.OnEditorActionListener {
		final MoreClassifyCustomActivity activity;

		CustomEditorActionListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		/**
		 * Every editor action searches and is consumed, whatever the actionId.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			search(activity);
			return true;
		}
	}

	static class CustomClearButtonListener implements View.OnClickListener {
		final MoreClassifyCustomActivity activity;

		CustomClearButtonListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Clearing the input leaves keyword and the shown results in place.
			activity.keywordInput.setText("");
		}
	}

	/**
	 * Gives a second view the same clearing behaviour.
	 */
	static class CustomClearLayoutListener extends CustomClearButtonListener {
		CustomClearLayoutListener(MoreClassifyCustomActivity activity) {
			super(activity);
		}
	}

	/** A tapped template opens its detail screen. */
	static class CustomListListener implements AdapterView.OnItemClickListener {
		final MoreClassifyCustomActivity activity;

		CustomListListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the same resultCache the adapter draws from, so positions match.
			TemplateListActivity.openTemplate(activity, (TemplateItem) activity.resultCache.valueAt(position), 0);
		}
	}

	/** The list loads the keyword again. */
	static class CustomRefreshListener implements PullToRefreshView.BackClickListener {
		final MoreClassifyCustomActivity activity;

		CustomRefreshListener(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			// Without a keyword there is nothing to reload, so only the pull header is reset.
			if (activity.keyword != null)
				new CustomPreviewTask(activity).execute();
			else
				activity.refreshView.resetHeader();
		}
	}

	/** Puts the cursor in the input and opens the keyboard. */
	static class CustomStartRunnable implements Runnable {
		final MoreClassifyCustomActivity activity;

		CustomStartRunnable(MoreClassifyCustomActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.keywordInput.requestFocus();
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(activity.keywordInput, 0);
		}
	}
}
