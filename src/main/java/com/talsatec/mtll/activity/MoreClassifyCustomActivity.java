package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.ContentHolder;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

/**
 * Keyword search screen with a two-column result list. Pull-down refresh is disabled, so only the
 * refresh listener drives loading.
 */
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
	String keyword;
	SparseArray resultCache;
	ContentHolder dataLoader;

	/**
	 * An empty or null keyword only shows a toast. Otherwise it stores the keyword, hides the
	 * keyboard, shows progress and starts CustomPreviewTask.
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
			// The content view is replaced after show(), because the dialog sets its own content
			// while showing and would overwrite an earlier replacement.
			activity.progressDialog.getWindow().setContentView(2130903062);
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
		// CustomStartRunnable runs 200 ms after onCreate, once the views above are wired.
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

}
