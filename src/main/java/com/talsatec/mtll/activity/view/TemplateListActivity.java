package com.talsatec.mtll.activity.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.util.ActivityHelper;

public class TemplateListActivity extends SuperActivity {

	WaterfallAdapter listAdapter;
	PullToRefreshView refreshView;
	MultiColumnListView waterfallList;
	ProgressDialog loadingDialog;
	ActivityHelper dataHelper;
	int pageSize = 2;
	int pageNumber;
	public String title;
	public String dataUrl;
	public SparseArray shareTargets;
	public int sourceType = 1;
	public Button leftButton;
	public Button rightButton;
	int loadedCount = 0;

	private TextView titleView;

	public int sharePathFrom = 0;

	public final void initViews() {
		setContentView(R.layout.activity_menu);
		loadingDialog = new ProgressDialog(this);
		// The dialog is shown first, then its window content is swapped for the custom loading
		// layout.
		loadingDialog.show();
		loadingDialog.getWindow().setContentView(
				R.layout.activity_menu_loading_dialog_layout);

		titleView = (TextView) findViewById(R.id.list_title_view);

		findViewById(R.id.back_layout).setOnClickListener(
				new ExitRowClickListener(this));

		leftButton = (Button) findViewById(R.id.left_button);
		leftButton.setOnClickListener(new LeftButtonClickListener(this));

		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setOnClickListener(new RightButtonClickListener(this));

		waterfallList = (MultiColumnListView) findViewById(R.id.list_view);
		waterfallList.setOnItemClickListener(new AvatarClickListener(this));
		waterfallList.setOnLoadMoreListener(new DownloadBroadcastReceiver(this));

		refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
		// Pull-down refresh is disabled for this list.
		refreshView.disableTopPull();
		refreshView.setRefreshListener(new RefreshListener(this));
	}

	public final void loadIntentData() {
		listAdapter = new WaterfallAdapter(this);
		dataHelper = new ActivityHelper(this);
		title = getIntent().getStringExtra("text");
		dataUrl = getIntent().getStringExtra("data_url");
		// The "text" extra is required; if it is missing, title is null and this throws. Titles
		// over five characters are cut, e.g. "abcdefg" shows "abcde…".
		titleView.setText(title.length() > 5 ? title.substring(0, 5) + "…"
				: title);
		sharePathFrom = getIntent().getIntExtra("share_path_from", 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (-1 == resultCode)
			switch (requestCode) {
			// Codes 8 and 18 both pass RESULT_OK back and close, so a child's success unwinds to
			// this screen's caller.
			case 8:
				this.setResult(-1);
				finish();
				break;
			case 18:
				this.setResult(-1);
				finish();
				break;
			default:
				break;
			}
	}

	public void onRefresh() {

	}

	public void onLoadMore() {
	}

}
