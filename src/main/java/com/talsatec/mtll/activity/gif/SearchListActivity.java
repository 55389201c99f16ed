package com.talsatec.mtll.activity.gif;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.AppUtil;
import com.talsatec.mtll.util.data.PageLoader;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.VoiceDialog;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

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

	LinearLayout searchLayout;

	// 异常提示
	TextView emptyView;

	Handler handler = new ShareListenerImpl(this);

	private String inputType;

	// 语音输入框
	VoiceDialog voiceDialog;

	/**
	 * 显示列表，列表为空时显示异常提示
	 */
	void showItems(List list) {
		if (columnWidth == 0) {
			if (waterfallList.getMeasuredWidth() == 0) {
				columnWidth = getWindowManager().getDefaultDisplay().getWidth() / 2 - 3;
			} else {
				columnWidth = waterfallList.getMeasuredWidth() / 2 - AppUtil.dip2px(this, 10.0F);
			}
		}
		items.clear();
		items.addAll(list);
		if (items.size() > 0) {
			emptyView.setVisibility(View.GONE);
			waterfallList.setAdapter(adapter);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			waterfallList.setAdapter(adapter);
			if (!AppUtil.isNetworkAvailable(this)) {
				Toast.makeText(this, 2131296432, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 加载列表
	 */
	public final List loadItems() {
		List items = null;
		try {
			page = 0;
			items = PageLoader.search(SearchListActivity.this, keyword, inputType, inputType, true).getItems();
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
		String text = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "您总得输入点什么.", Toast.LENGTH_SHORT).show();
		} else {
			inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			keyword = text;
			inputType = "0";
			MTApplication.getHelper().reset();
			new ReplaceTextWatcher(this, (byte) 0).execute();
		}
	}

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
		setContentView(R.layout.search_list);

		// 获取输入管理器
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// 获取上一页传来的关键字
		keyword = getIntent().getStringExtra("text");
		inputType = getIntent().getStringExtra("inputType");

		// 创建适配器引用
		adapter = new ClearClickListener(this, (byte) 0);

		MTApplication.getHelper().reset();

		searchInput = (AutoCompleteTextView) this.findViewById(R.id.searchlist_search_input);
		searchInput.addTextChangedListener(new SearchEditorActionListener(this));
		searchInput.setOnEditorActionListener(new SuggestItemClickListener(this));

		refreshView = (PullToRefreshView) this.findViewById(R.id.searchlist_pull_refresh_view);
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

		searchInput.setText(keyword);
		new ReplaceTextWatcher(this, (byte) 0).execute();
	}

	public void voice(View v) {
		searchInput.setText("");
		if (voiceDialog == null) {
			voiceDialog = new VoiceDialog(this);
		}
		voiceDialog.setResultListener(new SearchTextWatcher(this));
		voiceDialog.show();
	}
}
