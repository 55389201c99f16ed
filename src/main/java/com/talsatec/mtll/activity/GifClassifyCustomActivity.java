package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.GifPreviewView;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.data.ElementStore;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;

public class GifClassifyCustomActivity extends SuperActivity {

	ActivityHelper fileHelper;
	GifClassifyCustomAdapter adapter;
	MultiColumnListView listView;
	ProgressDialog progressDialog;
	String keyword;

	int pageSize;
	int pageNumber = 2;

	AutoCompleteTextView keywordInput;
	Button searchButton;
	PullToRefreshView refreshView;
	GifPreviewView previewView;
	SparseArray pendingItems;
	int selectedIndex = 0;

	ElementStore gifStore;

	// 按输入的关键字开始预览，关键字为空时提示输入
	static void startPreview(GifClassifyCustomActivity activity) {
		if (activity.keywordInput.getText() != null
				&& activity.keywordInput.getText().length() != 0) {
			activity.keyword = activity.keywordInput.getText().toString();
			((InputMethodManager) activity.getSystemService("input_method"))
					.hideSoftInputFromWindow(activity.keywordInput.getWindowToken(), 0);
			activity.progressDialog.show();
			activity.progressDialog.getWindow().setContentView(R.layout.dialog_progress);
			new KeywordSearchTask(activity).execute();
			StatService.trackCustomEvent(activity, "gif_classify_custom_preview_300");
		} else {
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
}
