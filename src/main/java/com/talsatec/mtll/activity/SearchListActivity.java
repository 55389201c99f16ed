/*
 * Shows image search results in a two-column waterfall list, with a search bar, pull-to-refresh
 * and paged loading. SearchTask loads the first page by running loadResults off the main thread,
 * then hands the list to updateResults. Later pages come from loadNextPage, whose worker thread
 * posts them to SearchHandler to be appended. These steps share the results list, pageIndex (which
 * sets the 30-item offset of the next page) and columnWidth (which the adapter reads). When
 * searchType contains "data" the screen shows already loaded data without a search bar; otherwise
 * it searches searchText and lets the user edit and search again.
 */
package com.talsatec.mtll.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.data.ItemCache;
import com.talsatec.mtll.util.data.PageLoader;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.VoiceDialog;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SearchListActivity extends SuperActivity {
	/**
	 * The search parameters come from the launching intent in onCreate, and doSearch overwrites
	 * them. Many methods call contains on searchType to choose the mode, so it must be non-null
	 * once onCreate has read it.
	 */
	String searchText;
	String inputType;
	String searchType;
	String searchData;
	private InputMethodManager inputMethodManager;
	/**
	 * Width of one column in pixels. The value 0 means not yet computed, and updateResults fills
	 * it in once, before the adapter needs it.
	 */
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
	/**
	 * Set by listBlend so that the next loadResults may reuse the stored search response instead
	 * of searching again. The search branch of loadResults resets it to false on every run.
	 */
	private boolean blendEnabled = false;

	// 搜索结果
	List results = new ArrayList();
	/**
	 * The last response of PageLoader.search. It is kept so a blend reload can rebuild the items
	 * from its extra through ItemCache instead of searching again.
	 */
	private ItemHolder searchResponse = new ItemHolder();
	/**
	 * Page counter for the 30-item pages. loadResults resets it to 0 and takes offset 0; each
	 * loadNextPage then takes the next offset, for example 30, then 60.
	 */
	int pageIndex = 0;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Created while the activity is constructed on the main thread, so the handler is bound to the
	 * main looper. Its messages, including those posted by loadNextPage's worker thread, are
	 * therefore handled on the main thread.
	 */
	Handler handler = new SearchHandler(this);

	/**
	 * 显示搜索结果，必要时先计算列宽
	 */
	static void updateResults(SearchListActivity activity, List list)
	{
		// The column width is computed only once. If the list has not been measured yet, it falls
		// back to half the screen width minus 3 pixels, so a 1080-pixel screen gives 537.
		// Otherwise it uses half the measured width minus 10dp converted to pixels.
		if (activity.columnWidth == 0)
		{
			if (activity.resultList.getMeasuredWidth() == 0)
			{
				activity.columnWidth = activity.getWindowManager().getDefaultDisplay().getWidth() / 2 - 3;
			} else
			{
				activity.columnWidth = activity.resultList.getMeasuredWidth() / 2 - DensityUtil.dip2px(activity, 10.0F);
			}
		}
		// The new list replaces the old one rather than extending it, because this path serves a
		// fresh search or refresh. Appending pages is SearchHandler's job.
		activity.results.clear();
		activity.results.addAll(list);
		if (activity.results.size() > 0)
		{
			activity.emptyText.setVisibility(View.GONE);
			// The adapter is set again in both branches so the list rebuilds from the replaced
			// results, whether they are empty or not.
			activity.resultList.setAdapter(activity.resultAdapter);
		} else
		{
			activity.emptyText.setVisibility(View.VISIBLE);
			activity.resultList.setAdapter(activity.resultAdapter);
			// An empty result also raises a short toast when DensityUtil.isNetworkAvailable
			// reports false.
			if (!DensityUtil.isNetworkAvailable(activity))
			{
				Toast.makeText(activity, 2131296432, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs a typed search. Blank or whitespace-only input only shows a toast. Otherwise it hides
	 * the keyboard, takes the bar out of its editing state, and resets the parameters to a plain
	 * "mt|bd" search, so later loadResults and loadNextPage calls use the search branch even if
	 * the screen was opened in data mode.
	 */
	final void doSearch()
	{
		String text = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(text))
		{
			Toast.makeText(SearchListActivity.this, "您总得输入点什么.", Toast.LENGTH_SHORT).show();
		} else
		{
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			toggleButton.setVisibility(View.VISIBLE);
			shadeButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			searchInput.setBackgroundResource(R.drawable.editbar_bg);
			searchText = text;
			inputType = "0";
			searchType = "mt|bd";
			searchData = "";
			MTApplication.getHelper().clear();

			// The add button is disabled when the text is already saved and re-enabled for new
			// text, because an earlier search may have left it disabled.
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
			// The empty text is chosen before the search runs, so if the task returns nothing, the
			// message already distinguishes a network problem from a plain lack of results.
			if (!isNetworkUnavailable(SearchListActivity.this))
			{
				emptyText.setText("暂无数据");
			} else
			{
				emptyText.setText("网络问题，点击重新加载！");
			}
			// Reloads elsewhere in this class go through refreshView.startRefresh; this call
			// starts SearchTask directly instead.
			new SearchTask(this, (byte) 0).execute(new String[0]);
		}
	}

	/**
	 * Reads the parameters, wires every listener, then triggers the first load. The launching
	 * intent must supply searchType, because the mode check below calls contains on it.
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
		MTApplication.getHelper().clear();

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
		// The header hint shows when the list was last updated, formatted as month-day
		// hour:minute. SearchTask rewrites it after each load.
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

		// Data mode shows the text as a fixed title with only a back button. Search mode puts the
		// text into the editable bar and may show the first-use shade overlay.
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

			if(MTApplication.getUserManager().shouldShowShade())
			{
				findViewById(R.id.shade).setVisibility(View.VISIBLE);
			}
		}
		toggleButton.setChecked(MTApplication.getUserManager().isSwitchOn());

		// Only the disabled state is applied here. If the text is not saved, the button keeps its
		// layout default.
		if(MTApplication.getImageLoader().isFavorite(searchText))
		{
			shadeButton.setBackgroundResource(R.drawable.shade_finished_bg);
			shadeButton.setClickable(false);
		}

		// 搜索
		refreshView.startRefresh();
	}

	/**
	 * Returns true only when the system reports no active network at all. It does not check
	 * whether the active network is actually connected.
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
		// Runs on SearchTask's background thread. Any exception produces an empty list, which
		// updateResults then shows as the empty state.
		try
		{
			// A reload restarts paging, so the next loadNextPage asks for offset 30.
			pageIndex = 0;
			List items;
			if (searchType.contains("data"))
			{
				items = PageLoader.loadData(this, searchData, true);
			} else
			{
				List list1 = new ArrayList();
				List list2 = new ArrayList();

				// A fresh search is made unless listBlend requested this load and the previous
				// response carries an extra. For example, after a blend toggle with an extra
				// present, the items are reloaded from ItemCache for that extra. A pull-to-refresh
				// always searches again, because the flag is false then.
				boolean searchAgain = (!blendEnabled || searchResponse.getExtra() == null);
				if (searchAgain)
				{
					blendEnabled = false;
					searchResponse = PageLoader.search(this, searchText, inputType, inputType, true);
				}
				else
				{
					// 复用搜索结果
					blendEnabled = false;
					searchResponse.setItems(ItemCache.loadCached(this, searchResponse.getExtra(), inputType).getItems());
				}
				// The first source is the search response. The second is the page at offset 0 from
				// PageLoader.fetchPage, which leaves pageIndex at 1. PageLoader.merge combines the
				// two according to inputType.
				list1.addAll(searchResponse.getItems());
				list2.addAll(PageLoader.fetchPage(searchText, 30 * (pageIndex++)));
				items = PageLoader.merge(inputType, list1, list2);
			}
			return items;
		} catch (Exception e)
		{
		}
		return new ArrayList();
	}

	/**
	 * Saves the toggle state under "list_blend", marks the next load as a blend reload, and starts
	 * that load through the refresh view.
	 */
	public void listBlend(View v) {
		boolean checked = ((ToggleButton) v).isChecked();
		MTApplication.getUserManager().getEditor().putBoolean("list_blend", checked).commit();
		blendEnabled = true;
		refreshView.startRefresh();
	}

	/**
	 * Asks in a dialog whether to save the search text. AddNowListener saves it; AddLaterListener
	 * only closes the dialog.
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

	/**
	 * Empties the box, after which SearchTextWatcher hides the clear button.
	 */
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
		// Does the same as the keyboard search action, and also logs an event for the button.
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
			// Data mode has no editing state, so back always closes the screen there.
			finish();
		} else
		{
			// A hidden toggle means showEditingBar is in effect. The first back press leaves
			// editing and restores the bar; a second press closes the screen.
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
		// The dialog is created once and reused. Its result listener is set again before each
		// show.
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
		// Only the first event of a back key press is routed to back() and consumed. Repeats while
		// the key is held fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hides the first-use overlay and saves a preference so it is not shown again.
	 */
	public void hideShade(View v){
		findViewById(R.id.shade).setVisibility(View.GONE);
		MTApplication.getUserManager().getEditor().putBoolean("is_show_searchlist_shade", false).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the detail screen reports a finished share with RESULT_OK, this screen passes the
		// same flag back to its own caller and closes, so the chain of screens unwinds.
		if (-1 == resultCode && null != data && data.getBooleanExtra("is_share_finish", false))
		{
			Intent intent = new Intent();
			intent.putExtra("is_share_finish", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	// The results as pictures one column wide, each as tall as its own proportions ask.
	static class ResultAdapter extends BaseAdapter {
		/**
		 * Reads results and columnWidth directly from the activity, so counts and items always
		 * match the current list.
		 */
		final SearchListActivity activity;

		ResultAdapter(SearchListActivity activity, byte unused) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.results.size();
		}

		public Object getItem(int position) {
			return activity.results.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageItem item = (ImageItem) getItem(position);
			// A recycled view is reused only when it is an ImageView; otherwise a new one is
			// created.
			ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
			int width = activity.columnWidth;
			// The height keeps the image's proportions at the column width. For example, a width
			// of 537 and a 400x600 image give 537*600/400 = 805 pixels. Items whose width is not
			// positive get a square cell instead of a division by zero.
			int height = item.getWidth() > 0 ? width * item.getHeight() / item.getWidth() : width;
			imageView.setLayoutParams(new PLA_AbsListView.LayoutParams(width, height));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(3, 3, 3, 3);
			Glide.with(activity).load(item.getPath()).into(imageView);
			return imageView;
		}
	}

	// Loads the first page of results and shows it.
	static class SearchTask extends AsyncTask<String, Void, List> {
		/**
		 * doInBackground calls loadResults off the main thread. onPostExecute runs on the main
		 * thread, where it replaces the results and resets the pull header with a new update time.
		 */
		final SearchListActivity activity;

		SearchTask(SearchListActivity activity, byte unused) {
			this.activity = activity;
		}

		protected List doInBackground(String... params) {
			return activity.loadResults();
		}

		protected void onPostExecute(List list) {
			updateResults(activity, list);
			activity.refreshView.resetHeader();
			activity.refreshView.setHeaderHint("更新于：" + activity.dateFormat.format(System.currentTimeMillis()));
		}
	}

	// A further page arrived (msg.obj): it is appended.
	static class SearchHandler extends Handler {
		final SearchListActivity activity;

		SearchHandler(SearchListActivity activity) {
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			List more = (List) msg.obj;
			// A null or empty page means there is nothing more. Either way, the footer is hidden
			// and the pull footer reset, so the loading state always ends.
			if (more != null && more.size() > 0) {
				activity.results.addAll(more);
				activity.resultAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
			}
			activity.footerLayout.setVisibility(View.GONE);
			activity.refreshView.resetFooter();
		}
	}

	// Loads the next page off the main thread; data mode has no further pages.
	static void loadNextPage(final SearchListActivity activity) {
		// Data mode has no further pages, so it posts an empty page at once, which SearchHandler
		// reports as "no more".
		if (activity.searchType.contains("data")) {
			activity.handler.sendMessage(activity.handler.obtainMessage(0, new ArrayList()));
			return;
		}
		activity.footerLayout.setVisibility(View.VISIBLE);
		// The offset is taken and pageIndex advanced on the main thread before the worker starts.
		// That way, two quick requests ask for different pages, for example 30 and then 60.
		final int offset = 30 * (activity.pageIndex++);
		new Thread(new Runnable() {
			public void run() {
				List more = new ArrayList();
				// A failed fetch still posts an empty list, so the handler ends the loading state.
				try {
					more.addAll(PageLoader.fetchPage(activity.searchText, offset));
				} catch (Exception e) {
				}
				activity.handler.sendMessage(activity.handler.obtainMessage(0, more));
			}
		}).start();
	}

	// The clear button only shows while there is text.
	static class SearchTextWatcher implements TextWatcher {
		final SearchListActivity activity;

		SearchTextWatcher(SearchListActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			activity.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	static class EditorActionListener implements TextView.OnEditorActionListener {
		final SearchListActivity activity;

		EditorActionListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Searches on the keyboard's search or done action, or on an Enter key event, and
			// consumes them. Any other action returns false and gets the default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				activity.doSearch();
				return true;
			}
			return false;
		}
	}

	// Editing the text: the bar shows the back button instead of the toggle and the add button
	// (back() restores them).
	static void showEditingBar(SearchListActivity activity) {
		activity.toggleButton.setVisibility(View.GONE);
		activity.shadeButton.setVisibility(View.GONE);
		activity.backButton.setVisibility(View.VISIBLE);
	}

	static class SearchClickListener implements View.OnClickListener {
		final SearchListActivity activity;

		SearchClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			showEditingBar(activity);
		}
	}

	static class FocusChangeListener implements View.OnFocusChangeListener {
		final SearchListActivity activity;

		FocusChangeListener(SearchListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Both gaining focus and a click on the field enter the editing bar, so it appears however
		 * the field becomes active.
		 */
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
				showEditingBar(activity);
		}
	}

	// Pull down: search again.
	static class RefreshListener implements PullToRefreshView.BackClickListener {
		final SearchListActivity activity;

		RefreshListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			new SearchTask(activity, (byte) 0).execute(new String[0]);
		}
	}

	// Pull up: the next page.
	static class LoadListener implements PullToRefreshView.InitTask {
		final SearchListActivity activity;

		LoadListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			loadNextPage(activity);
		}
	}

	// At the end of the list the "more" footer shows.
	static class ColumnScrollListener implements PLA_AbsListView.OnScrollListener {
		final SearchListActivity activity;

		ColumnScrollListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The footer shows only while the last item is on screen. For example, with 5 items
			// visible from position 25 out of 30, it shows. An empty list never shows it.
			boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
			activity.footerLayout.setVisibility(atEnd ? View.VISIBLE : View.GONE);
		}
	}

	// A picture opens in the template screen with the whole result list.
	static class ColumnTouchListener implements AdapterView.OnItemClickListener {
		final SearchListActivity activity;

		ColumnTouchListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A copy is handed over, so later refreshes or appended pages here do not change the
			// list the detail screen is using. The share result comes back in onActivityResult.
			MTApplication.getInfoManager().setImageList(new ArrayList(activity.results));
			Intent intent = new Intent(activity, TemplateInfoActivity.class);
			intent.putExtra("position", position);
			activity.startActivityForResult(intent, 1);
			EventTracker.onEvent(activity, "search_list_item_click");
		}
	}

	// The empty text (no data, or a network problem) reloads.
	static class EmptyClickListener implements View.OnClickListener {
		final SearchListActivity activity;

		EmptyClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Clicking the empty text repeats the load through the refresh view, whether it
			// reported no data or a network problem.
			activity.refreshView.startRefresh();
		}
	}

	static class FooterClickListener implements View.OnClickListener {
		final SearchListActivity activity;

		FooterClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Tapping the footer loads the next page, just like pulling up.
			loadNextPage(activity);
		}
	}

	// Adds the searched text to the user's channels at once.
	static class AddNowListener implements View.OnClickListener {
		final SearchListActivity activity;
		final Dialog dialog;

		AddNowListener(SearchListActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
			// The channel is inserted only if the text is not already saved, so repeated adds
			// create no duplicates. The button is marked done and the toast shown in either case.
			if (!MTApplication.getImageLoader().isFavorite(activity.searchText)) {
				ChannelInfo channel = new ChannelInfo();
				channel.setName(activity.searchText);
				channel.setSelected(true);
				channel.setType(2);
				// This is the same source value that doSearch sets as searchType.
				channel.setSource("mt|bd");
				List list = new ArrayList();
				list.add(channel);
				MTApplication.getImageLoader().insertClasses(list);
				MTApplication.getImageLoader().refresh();
				MTApplication.getSettings().setClassesChanged(true);
			}
			activity.shadeButton.setBackgroundResource(R.drawable.shade_finished_bg);
			activity.shadeButton.setClickable(false);
			Toast.makeText(activity, "已添加到我的词条", Toast.LENGTH_SHORT).show();
			EventTracker.onEvent(activity, "search_list_add_now");
		}
	}

	static class AddLaterListener implements View.OnClickListener {
		final SearchListActivity activity;
		final Dialog dialog;

		AddLaterListener(SearchListActivity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	// A recognised phrase goes into the box and is searched.
	static class VoiceResultListener implements VoiceDialog.ResultListener {
		final SearchListActivity activity;

		VoiceResultListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onResult(String text) {
			// Filling the box and calling doSearch makes a voice result behave exactly like typed
			// input, including the blank-text check.
			activity.searchInput.setText(text);
			activity.doSearch();
		}
	}
}
