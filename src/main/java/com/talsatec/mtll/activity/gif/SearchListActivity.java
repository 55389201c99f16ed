/*
 * Shows GIF search results for a keyword in a two-column waterfall list, and lets the user search
 * again by typing, by the keyboard's action key or by voice. The ReplaceTextWatcher task fetches
 * the first page through loadItems, and showItems shows it in place of the old items. Pulling up
 * calls loadNextPage; its worker thread posts the next page to the ShareListenerImpl handler,
 * which appends it. The page counter, hasMore, keyword and inputType are shared by all of these
 * and decide which request and page number come next. Tapping a result hands the whole current
 * list to InfoActivity, and a finished share there closes this screen as well.
 */
package com.talsatec.mtll.activity.gif;

import android.content.Intent;
import android.net.Uri;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.GifPreviewView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.VoiceDialog;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表activity
 * 
 */
public class SearchListActivity extends SuperActivity {

	// 输入法管理器
	private InputMethodManager inputMethodManager;

	// 瀑布流宽度
	int columnWidth = 0;

	// 核心列表
	MultiColumnListView waterfallList;

	// 当前页码
	int page = 0;

	// 还有下一页
	boolean hasMore;

	// 关键字
	String keyword;

	// 列表数组
	List items = new ArrayList();

	// 列表适配器
	ClearClickListener adapter;

	// 下拉刷新控件
	PullToRefreshView refreshView;

	// 时间格式化
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	// 搜索栏
	AutoCompleteTextView searchInput;

	// 清空按钮
	Button clearButton;

	// 搜索按钮
	Button searchButton;

	/**
	 * Container of the search bar. A tap anywhere on it focuses the input and raises the keyboard.
	 */
	LinearLayout searchLayout;

	// 异常提示
	TextView emptyView;

	/**
	 * Receives next-page results from the worker thread in loadNextPage, so the list is changed on
	 * the main thread.
	 */
	Handler handler = new ShareListenerImpl(this);

	/**
	 * Sent with the keyword in every request and to the detail screen. It comes from the launching
	 * intent at first and becomes "0" after any search started on this screen.
	 */
	private String inputType;

	// 语音输入框
	VoiceDialog voiceDialog;

	/**
	 * 显示列表，列表为空时显示异常提示
	 */
	void showItems(List list) {
		// The column width is worked out once, on the first result set, and the adapter reuses it
		// for every cell. If the list has not been measured yet, it is half the screen width minus
		// 3: for example, 720 px gives 357. Otherwise it is half the list width minus 10dp: a 720
		// px list with 10dp = 20 px gives 340.
		if (columnWidth == 0) {
			if (waterfallList.getMeasuredWidth() == 0) {
				columnWidth = getWindowManager().getDefaultDisplay().getWidth() / 2 - 3;
			} else {
				columnWidth = waterfallList.getMeasuredWidth() / 2 - DensityUtil.dip2px(this, 10.0F);
			}
		}
		// The items are replaced, not appended. In this class only the first-page task calls
		// showItems.
		items.clear();
		items.addAll(list);
		if (items.size() > 0) {
			emptyView.setVisibility(View.GONE);
			// Both branches set the adapter, so the list is bound to the new items whether or not
			// the search found anything.
			waterfallList.setAdapter(adapter);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			waterfallList.setAdapter(adapter);
			// When the result is empty and DensityUtil reports no network, a toast is shown in
			// addition to the empty tip.
			if (!DensityUtil.isNetworkAvailable(this)) {
				Toast.makeText(this, 2131296432, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 加载列表
	 */
	public final List loadItems() {
		// Runs on the AsyncTask's background thread. Resetting page to 0 here makes every refresh
		// or new search restart paging. Any exception becomes an empty list, which showItems
		// treats as no results.
		List items = null;
		try {
			page = 0;
			// The keyword is URI-encoded so that spaces and non-ASCII characters survive in the
			// query string. The page number is passed to requestGifs separately.
			items = FragmentPullRefreshView.requestGifs(SEARCH_URL + Uri.encode(keyword) + "&type=" + inputType, page);
		} catch (Exception e) {
			items = new ArrayList();
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * 点击返回
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 点击清空
	 */
	public void clear(View view) {
		searchInput.setText("");
	}

	/**
	 * 点击搜索
	 */
	public void doSearch(View view) {
		// Surrounding spaces are trimmed, so input made only of spaces counts as empty and is
		// refused with a toast.
		String text = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "您总得输入点什么.", Toast.LENGTH_SHORT).show();
		} else {
			// keyword and inputType must be set before the task starts, because loadItems reads
			// them on its background thread.
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			keyword = text;
			inputType = "0";
			MTApplication.getHelper().clear();
			// A new task is created for every search, because an AsyncTask instance can be
			// executed only once.
			new ReplaceTextWatcher(this, (byte) 0).execute();
		}
	}

	/**
	 * Only the share-finished flag is checked, not the request code. When the flag is set, it is
	 * passed back to this screen's own caller and this screen closes, so a completed share unwinds
	 * both screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// 如果分享完毕
		if (RESULT_OK == responseCode && null != data && data.getBooleanExtra("is_share_finish", false)) {
			Intent intent = new Intent();
			intent.putExtra("is_share_finish", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 入口函数
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gif_search_list);

		// 获取输入管理器
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// 获取上一页传来的关键字
		keyword = getIntent().getStringExtra("text");
		inputType = getIntent().getStringExtra("inputType");

		// 创建适配器引用
		adapter = new ClearClickListener(this, (byte) 0);

		// Cleared before the first search, just as doSearch clears it before each new one.
		MTApplication.getHelper().clear();

		searchInput = (AutoCompleteTextView) this.findViewById(R.id.searchlist_search_input);
		searchInput.addTextChangedListener(new SearchEditorActionListener(this));
		searchInput.setOnEditorActionListener(new SuggestItemClickListener(this));

		refreshView = (PullToRefreshView) this.findViewById(R.id.searchlist_pull_refresh_view);
		// Pulling down reruns the first-page search, and pulling up fetches the next page.
		refreshView.setRefreshListener(new LoadHotWordsTask(this));
		refreshView.setLoadListener(new InstallApkReceiver(this));
		refreshView
				.setHeaderHint("更新于：" + dateFormat.format(Long.valueOf(System.currentTimeMillis())));

		// 绑定核心列表
		waterfallList = (MultiColumnListView) this.findViewById(R.id.searchlist_waterfall_list);
		waterfallList.init();
		// 绑定点击事件
		waterfallList.setOnItemClickListener(new WaterfallItemClickListener(this));
		// 绑定滚动监听器
		waterfallList.setOnScrollListener(new WaterfallScrollListener(this));

		// 绑定异常提示
		emptyView = (TextView) this.findViewById(R.id.searchlist_empty_tips);
		emptyView.setOnClickListener(new EmptyViewClickListener(this));

		clearButton = (Button) this.findViewById(R.id.searchlist_clear_button);
		searchButton = (Button) this.findViewById(R.id.searchlist_search_button);

		searchLayout = (LinearLayout) this.findViewById(R.id.search_bar_layout);
		searchLayout.setOnClickListener(new SearchLayoutClickListener(this));

		// The keyword from the intent is put in the input and searched at once. setText also fires
		// the text watcher, which shows the clear button if the keyword is non-empty.
		searchInput.setText(keyword);
		new ReplaceTextWatcher(this, (byte) 0).execute();
	}

	public void voice(View v) {
		// The input is emptied before voice input opens. The recognised text then goes through
		// doSearch, just like typed text.
		searchInput.setText("");
		// The dialog is created once and reused, but its listener is set again each time it opens.
		if (voiceDialog == null) {
			voiceDialog = new VoiceDialog(this);
		}
		voiceDialog.setResultListener(new SearchTextWatcher(this));
		voiceDialog.show();
	}

	/** GIFs whose category or title holds the keyword, page by page (?keyword=..&type=..&page=..&rn=..). */
	static final String SEARCH_URL = "http://f.picchat.example/gif/search?keyword=";

	/**
	 * 加载下一页（后台线程）；不足一页即为最后一页，之后不再请求
	 */
	static void loadNextPage(final SearchListActivity activity) {
		// hasMore is false after any page shorter than PAGE_SIZE, so no request is sent. The
		// footer is still reset, as on every path that ends a pull-up.
		if (!activity.hasMore) {
			Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
			activity.refreshView.resetFooter();
			return;
		}
		// page only advances when the handler receives a non-empty page, so after a failed request
		// the next pull asks for the same page again.
		final int next = activity.page + 1;
		// The request is built on the main thread from the current keyword and inputType, so a
		// later search cannot change a request that is already running.
		final String url = SEARCH_URL + Uri.encode(activity.keyword) + "&type=" + activity.inputType;
		new Thread(new Runnable() {
			public void run() {
				List more = new ArrayList();
				try {
					more.addAll(FragmentPullRefreshView.requestGifs(url, next));
				} catch (Exception e) {
					e.printStackTrace();
					// null tells the handler that the request failed, while an empty list means
					// there are no more results.
					more = null;
				}
				// The page number travels in msg.what and the list in msg.obj.
				activity.handler.sendMessage(activity.handler.obtainMessage(next, more));
			}
		}).start();
	}

	/** 列表适配器：两列，按比例显示动图 */
	static class ClearClickListener extends BaseAdapter {
		final SearchListActivity activity;

		ClearClickListener(SearchListActivity activity, byte unused) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.items.size();
		}

		public Object getItem(int position) {
			return activity.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only if it is a GifPreviewView; otherwise a new cell is
			// created.
			ImageItem item = (ImageItem) getItem(position);
			GifPreviewView imageView = convertView instanceof GifPreviewView ? (GifPreviewView) convertView
					: new GifPreviewView(activity);
			int width = activity.columnWidth;
			// The cell keeps the image's aspect ratio at the column width: a 200×300 item in a 340
			// px column gets 340*300/200 = 510 px. A width of 0 or less gives a square cell and
			// also avoids dividing by zero.
			int height = item.getWidth() > 0 ? width * item.getHeight() / item.getWidth() : width;
			imageView.setLayoutParams(new PLA_AbsListView.LayoutParams(width, height));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(3, 3, 3, 3);
			// Glide loads the image at item.getPath into the cell asynchronously.
			Glide.with(activity).load(item.getPath()).into(imageView);
			return imageView;
		}
	}

	/** 下一页到达（msg.what 页码，msg.obj 动图），追加到列表 */
	static class ShareListenerImpl extends Handler {
		final SearchListActivity activity;

		ShareListenerImpl(SearchListActivity activity) {
			this.activity = activity;
		}

		public void handleMessage(Message msg) {
			List more = (List) msg.obj;
			// null means the request threw an exception. The page counter and the items stay
			// unchanged.
			if (more == null) {
				Toast.makeText(activity, 2131296432, Toast.LENGTH_SHORT).show();
				activity.refreshView.resetFooter();
				return;
			}
			if (more.size() > 0) {
				// page moves to the number of the page just received, but only when that page had
				// items.
				activity.page = msg.what;
				activity.items.addAll(more);
				activity.adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
			}
			// A page shorter than PAGE_SIZE ends paging. Bottom pull stays off until a later
			// first-page load turns it back on.
			activity.hasMore = more.size() >= FragmentPullRefreshView.PAGE_SIZE;
			if (!activity.hasMore) {
				activity.refreshView.disableBottomPull();
			}
			activity.refreshView.resetFooter();
		}
	}

	/** 加载第一页并显示 */
	static class ReplaceTextWatcher extends AsyncTask<Void, Void, List> {
		final SearchListActivity activity;

		ReplaceTextWatcher(SearchListActivity activity, byte unused) {
			this.activity = activity;
		}

		protected List doInBackground(Void... params) {
			return activity.loadItems();
		}

		protected void onPostExecute(List list) {
			activity.showItems(list);
			// The same rule applies as for later pages: a full first page means more may follow,
			// so bottom pull is enabled, while an empty or short page disables it.
			activity.hasMore = list.size() >= FragmentPullRefreshView.PAGE_SIZE;
			if (activity.hasMore) {
				activity.refreshView.enableBottomPull();
			} else {
				activity.refreshView.disableBottomPull();
			}
			// The header is reset and its time hint updated after every first-page load, whether
			// it came from onCreate, a search or a pull-down.
			activity.refreshView.resetHeader();
			activity.refreshView.setHeaderHint("更新于：" + activity.dateFormat.format(Long.valueOf(System.currentTimeMillis())));
		}
	}

	/** 下拉：重新搜索 */
	static class LoadHotWordsTask implements PullToRefreshView.BackClickListener {
		final SearchListActivity activity;

		LoadHotWordsTask(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onRefresh() {
			new ReplaceTextWatcher(activity, (byte) 0).execute();
		}
	}

	/** 上拉：下一页 */
	static class InstallApkReceiver implements PullToRefreshView.InitTask {
		final SearchListActivity activity;

		InstallApkReceiver(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onLoad() {
			loadNextPage(activity);
		}
	}

	/** 有文字时才显示清空按钮 */
	static class SearchEditorActionListener implements TextWatcher {
		final SearchListActivity activity;

		SearchEditorActionListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// The watcher is attached in onCreate before clearButton is assigned, so the button is
			// checked for null.
			if (activity.clearButton != null) {
				activity.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** 键盘上的搜索键 */
	static class SuggestItemClickListener implements TextView.OnEditorActionListener {
		final SearchListActivity activity;

		SuggestItemClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Every editor action runs doSearch and is reported as handled, whatever its actionId or
		 * key event.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			activity.doSearch(v);
			return true;
		}
	}

	/** 语音识别结果：填入并搜索 */
	static class SearchTextWatcher implements VoiceDialog.ResultListener {
		final SearchListActivity activity;

		SearchTextWatcher(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onResult(String text) {
			activity.searchInput.setText(text);
			// doSearch receives a null view. It does not use its view argument.
			activity.doSearch(null);
		}
	}

	/** 点击动图：详情页翻看整个结果列表 */
	static class WaterfallItemClickListener implements AdapterView.OnItemClickListener {
		final SearchListActivity activity;

		WaterfallItemClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The info manager gets a new list with the current results, so later appends on this
			// screen do not change the list the detail screen pages through.
			MTApplication.getInfoManager().setItems(new ArrayList(activity.items));
			Intent intent = new Intent(activity, InfoActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("sys_classes", activity.keyword);
			intent.putExtra("tp", activity.inputType);
			intent.putExtra("no", ((ImageItem) activity.items.get(position)).getNo());
			intent.putExtra("list_mode", 1);
			// Uses request code 1. onActivityResult reacts to the share-finished flag whatever the
			// code is.
			activity.startActivityForResult(intent, 1);
		}
	}

	/** 滑动列表时收起键盘 */
	static class WaterfallScrollListener implements PLA_AbsListView.OnScrollListener {
		final SearchListActivity activity;

		WaterfallScrollListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
			// Any change in scroll state, including the start of a drag, hides the keyboard.
			activity.inputMethodManager.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
		}

		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/** 点击异常提示：重新加载 */
	static class EmptyViewClickListener implements View.OnClickListener {
		final SearchListActivity activity;

		EmptyViewClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.refreshView.startRefresh();
		}
	}

	/** 点击搜索栏：输入框获得焦点并弹出键盘 */
	static class SearchLayoutClickListener implements View.OnClickListener {
		final SearchListActivity activity;

		SearchLayoutClickListener(SearchListActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.searchInput.requestFocus();
			activity.inputMethodManager.showSoftInput(activity.searchInput, 0);
		}
	}
}
