package com.talsatec.mtll.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.search.ImageLoader;
import com.talsatec.mtll.util.search.SearchApi;
import com.talsatec.mtll.util.search.SearchResponse;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.VoiceDialog;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Search result screen with two modes chosen by searchType. If it contains "data", it shows
 * already loaded results from searchData under a title, with a back button. Otherwise it shows the
 * search bar and searches by searchText.
 */
public class SearchListActivity extends SuperActivity {
	String searchText;
	String inputType;
	String searchType;
	String searchData;
	private InputMethodManager inputMethodManager;
	int columnWidth = 0;
	MultiColumnListView resultList;
	ResultAdapter resultAdapter;
	private TextView titleText;
    LinearLayout footerLayout;
	TextView emptyText;
	// 刷新加载view
	PullToRefreshView refreshView;
	// 布局变量
	private RelativeLayout searchBar;
	AutoCompleteTextView searchInput;
	Button clearButton;
	ToggleButton toggleButton;
	Button sortButton;
	Button backButton;
	Button shadeButton;
	VoiceDialog voiceDialog;
	private boolean blendEnabled = false;

	// 搜索结果
	List results = new ArrayList();
	/**
	 * Keeps the last search so a blend toggle can re-read its items through cacheKey instead of
	 * searching again.
	 */
	private SearchResponse searchResponse = new SearchResponse();
	int pageIndex = 0;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	Handler handler = new SearchHandler(this);

	/**
	 * 显示搜索结果，必要时先计算列宽
	 */
	static void updateResults(SearchListActivity activity, List list)
	{
		// columnWidth is computed once and then kept; 0 means it is not set yet.
		if (activity.columnWidth == 0)
		{
			if (activity.resultList.getMeasuredWidth() == 0)
			{
				// Before layout the list width reads 0, so half the display width minus 3 px is
				// used; e.g. a 720 px display gives 357.
				activity.columnWidth = activity.getWindowManager().getDefaultDisplay().getWidth() / 2 - 3;
			} else
			{
				// Once measured, half the list width minus 10 dp.
				activity.columnWidth = activity.resultList.getMeasuredWidth() / 2 - DensityUtil.dip2px(activity, 10.0F);
			}
		}
		// Results are replaced on every call, never appended.
		activity.results.clear();
		activity.results.addAll(list);
		if (activity.results.size() > 0)
		{
			activity.emptyText.setVisibility(View.GONE);
			activity.resultList.setAdapter(activity.resultAdapter);
		} else
		{
			// An empty list shows the empty text, and also a toast when no network is available.
			activity.emptyText.setVisibility(View.VISIBLE);
			activity.resultList.setAdapter(activity.resultAdapter);
			if (!DensityUtil.isNetworkAvailable(activity))
			{
				Toast.makeText(activity, 2131296432, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Submits the search box text. Blank or whitespace-only input only shows a toast. Otherwise it
	 * resets to a plain new search (input type "0", type "mt|bd", no data), so a screen opened in
	 * data mode switches to search mode.
	 */
	final void doSearch()
	{
		String text = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(text))
		{
			Toast.makeText(SearchListActivity.this, "您总得输入点什么.", Toast.LENGTH_SHORT).show();
		} else
		{
			// Restores the idle bar layout, as back() does.
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			toggleButton.setVisibility(View.VISIBLE);
			shadeButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			searchInput.setBackgroundResource(R.drawable.editbar_bg);
			searchText = text;
			inputType = "0";
			searchType = "mt|bd";
			searchData = "";
			MTApplication.getHelper().refresh();

			// The shade button is disabled when the text is already a favorite and re-enabled for
			// any other text.
			if(MTApplication.getImageLoader().isFavorite(text))
			{
				shadeButton.setBackgroundResource(R.drawable.shade_finished_bg);
				shadeButton.setClickable(false);
			}
			else
			{
				shadeButton.setBackgroundResource(R.drawable.shade_unfinished_bg);
				shadeButton.setClickable(true);
			}

		    Properties sp = new Properties();
			sp.put("type", MTApplication.getUserManager().isSwitchOn() ? "开" : "关");
			EventTracker.onEvent(SearchListActivity.this, "search_list_search_submit", sp);
			// The empty text is set before searching so it matches the network state if nothing
			// comes back.
			if (!isNetworkUnavailable(SearchListActivity.this))
			{
				emptyText.setText("暂无数据");
			} else
			{
				emptyText.setText("网络问题，点击重新加载！");
			}
			new SearchTask(this, (byte) 0).execute(new String[0]);
		}
	}

	/**
	 * Reads extras "text", "inputType", "searchType" and "data". searchType must be non-null,
	 * because contains() is called on it here, in loadResults and in back().
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		// 获取搜索参数
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchText = getIntent().getStringExtra("text");
		inputType = getIntent().getStringExtra("inputType");
		searchType = getIntent().getStringExtra("searchType");
		searchData = getIntent().getStringExtra("data");

		// 初始化结果页
		resultAdapter = new ResultAdapter(this, (byte) 0);
		MTApplication.getHelper().refresh();

		// 初始化布局
		searchBar = findViewById(R.id.searchBar);

		searchInput = findViewById(R.id.searchInput);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new EditorActionListener(this));
		searchInput.setOnClickListener(new SearchClickListener(this));
		searchInput.setOnFocusChangeListener(new FocusChangeListener(this));

		clearButton = findViewById(R.id.clearButton);
		sortButton = findViewById(R.id.sortButton);
		backButton = findViewById(R.id.backButton);
		titleText = findViewById(R.id.titleText);
		toggleButton = findViewById(R.id.toggleButton);
		shadeButton = findViewById(R.id.shadeButton);

		// 初始化刷新视图
		refreshView = findViewById(R.id.refresh_view);
		refreshView.setRefreshListener(new RefreshListener(this));
		refreshView.setLoadListener(new LoadListener(this));
		// Header hint shows the open time as month-day hour:minute.
		refreshView.setHeaderHint("更新于：" + dateFormat.format(System.currentTimeMillis()));

		// 初始化结果列表
		resultList = (MultiColumnListView) findViewById(R.id.ListView);
		resultList.init();
		resultList.setOnScrollListener(new ColumnScrollListener(this));
		resultList.setOnItemClickListener(new ColumnTouchListener(this));

		// 初始化空页面
		emptyText = (TextView) findViewById(R.id.emptyText);
		emptyText.setOnClickListener(new EmptyClickListener(this));

		// 初始化底部
        footerLayout=(LinearLayout)findViewById(R.id.footerLayout);
       footerLayout.setOnClickListener(new FooterClickListener(this));

		if (searchType.contains("data"))
		{
			// 已经加载过的搜索结果
			titleText.setText(searchText);
			titleText.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.GONE);
			toggleButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
		} else
		{
			// 加载新的搜索结果
			searchInput.setText(searchText);
			titleText.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);
			toggleButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);

			// The shade overlay is offered only for new searches; hideShade stores that it was
			// dismissed.
			if(MTApplication.getUserManager().shouldShowShade())
			{
				findViewById(R.id.shade).setVisibility(View.VISIBLE);
			}
		}
		toggleButton.setChecked(MTApplication.getUserManager().isSwitchOn());

		if(MTApplication.getImageLoader().isFavorite(searchText))
		{
			shadeButton.setBackgroundResource(R.drawable.shade_finished_bg);
			shadeButton.setClickable(false);
		}

		// 搜索
		refreshView.startRefresh();
	}

	/**
	 * Only checks that an active network exists, not that it is connected.
	 */
	public static boolean isNetworkUnavailable(Context context)
	{
		return (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null);
	}

	/*
	 * 加载搜索结果
	 */
	public final List loadResults()
	{
		try
		{
			pageIndex = 0;
			List items;
			if (searchType.contains("data"))
			{
				items = SearchApi.loadData(this, searchData, true);
			} else
			{
				List list1 = new ArrayList();
				List list2 = new ArrayList();

				// Searches again unless a blend toggle is pending and a cached response exists.
				// The blend flag is used up by one reuse.
				boolean searchAgain = (!blendEnabled || searchResponse.cacheKey == null);
				if (searchAgain)
				{
					searchResponse = SearchApi.search(this, searchText, inputType, inputType, true);
				}
				else
				{
					// 复用搜索结果
					blendEnabled = false;
					searchResponse.items = ImageLoader.read(this, searchResponse.cacheKey, true, false, searchText, inputType, true);
				}
				list1.addAll(searchResponse.items);
				// pageIndex++ passes 0 and leaves 1. Offsets step by 30, so page 1 would start at
				// 30.
				list2.addAll(SearchApi.loadPage(searchText, 30 * (pageIndex++)));
				items = SearchApi.merge(inputType, list1, list2);
			}
			return items;
		} catch (Exception e)
		{
		}
		return new ArrayList();
	}

	/**
	 * Stores the toggle under "list_blend" and sets blendEnabled, so the reload re-reads the
	 * cached response instead of searching. commit() writes synchronously.
	 */
	public void listBlend(View v) {
		boolean checked = ((ToggleButton) v).isChecked();
		MTApplication.getUserManager().edit().putBoolean("list_blend", checked).commit();
		blendEnabled = true;
		refreshView.startRefresh();
	}

	/**
	 * Both buttons get the dialog so either can dismiss it.
	 */
	public void add(View view)
	{
		final Dialog addDialog = new Dialog(this, R.style.dialog);
		addDialog.setContentView(R.layout.stand_layer_dialog);
		// 设置标题
		TextView notice = (TextView) addDialog.findViewById(R.id.noticeText);
		notice.setText("是否添加搜索文字到我的词条？");
		// 马上添加
		Button addButton = (Button) addDialog.findViewById(R.id.leftButton);
		addButton.setText("马上添加");
		addButton.setOnClickListener(new AddNowListener(this,addDialog));
		// 稍后添加
		Button laterButton = (Button) addDialog.findViewById(R.id.rightButton);
		laterButton.setText("稍后添加");
		laterButton.setOnClickListener(new AddLaterListener(this,addDialog));
		addDialog.show();
		EventTracker.onEvent(SearchListActivity.this, "search_list_add_btn");
	}

	public void clear(View view)
	{
		searchInput.setText("");
		EventTracker.onEvent(SearchListActivity.this, "search_list_search_clean", null);
	}

	/**
	 * 点击搜索栏内的搜索按钮进行搜索
	 *
	 * @param view
	 */
	public void doSearch(View view)
	{
		doSearch();
		EventTracker.onEvent(this, "search_list_search_submit_btn", null);
	}

	/**
	 * 点击返回按钮回到未搜索状态
	 *
	 * @param view
	 */
	public void back(View view)
	{
		//关闭详情页
		if (searchType.contains("data"))
		{
			finish();
		} else
		{
			if (toggleButton.getVisibility() != View.VISIBLE)
			{
				inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				toggleButton.setVisibility(View.VISIBLE);
				shadeButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);
				searchInput.setBackgroundResource(R.drawable.editbar_bg);
			} else {
				finish();
			}
		}
	}

	/**
	 * 清空搜索框并打开语音输入对话框
	 *
	 * @param view
	 */
	public void voice(View view)
	{
		searchInput.setText("");
		if (voiceDialog == null) {
			voiceDialog = new VoiceDialog(this);
		}
		voiceDialog.setResultListener(new VoiceResultListener(this));
		voiceDialog.show();
		EventTracker.onEvent(SearchListActivity.this, "search_list_search_voice", null);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press is handled, so holding back doesn't repeat. Every back press goes
		// through back().
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void hideShade(View v){
		findViewById(R.id.shade).setVisibility(View.GONE);
		MTApplication.getUserManager().edit().putBoolean("is_show_searchlist_shade", false).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_OK (-1) carrying is_share_finish passes the flag up and closes this screen too;
		// other results are ignored.
		if (-1 == resultCode && null != data && data.getBooleanExtra("is_share_finish", false))
		{
			Intent intent = new Intent();
			intent.putExtra("is_share_finish", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
