/*
 * Shows the sub-classes of one category as tappable tags above a multi-column waterfall of
 * templates, and lets the user add the selected sub-class to an application-wide list. Tapping a
 * tag highlights it, stores it in selectedItem and starts ClassifyLoadTask, whose result replaces
 * sparseCache and resets paging. The adapter exposes only the first pendingCount cached entries,
 * and each pull at the bottom raises that count by a page. Scrolling folds the tag strip away and
 * brings it back at the top. Leaving by the back key, the title back button or a finished child
 * screen returns RESULT_OK, flagged when anything was added to app.addedList.
 */
package com.talsatec.mtll.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.PredicateLayout;
import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;
import com.talsatec.mtll.view.PullToRefresh.PullToRefreshView;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.data.model.ClassifyCategory;
import com.talsatec.mtll.data.model.ClassifyItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Properties;

public class ChildClassifyActivity extends SuperActivity {	
	
	/**
	 * Application object holding classifyList and addedList; both live for the whole process, not
	 * just this screen.
	 */
	public MTApplication app;
	ActivityHelper helper;
	
	PullToRefreshView refreshView;
	MultiColumnListView listView;
	ClassifyAdapter2 adapter;
	PredicateLayout classifyLayout;
	
	private String title;
	private int categoryIndex;
	
	private TextView titleView;
	
	/**
	 * Tag last tapped; null until a tag is first selected, which the confirm and refresh listeners
	 * check before acting.
	 */
	ClassifyItem selectedItem;
	
	ProgressDialog progressDialog;
	
	int loadState = 0;
	int columnCount = 2;
	
	/**
	 * pageIndex counts pages revealed beyond the first, and pendingCount is how many leading cache
	 * entries the adapter exposes; each finished load resets both.
	 */
	int pageIndex = 0;
	int pendingCount = 0;
	
	/**
	 * Templates of the selected sub-class as GifSearcher returns them; null until the first load
	 * finishes, and read by index through valueAt, so list order is key order.
	 */
	public SparseArray sparseCache;
	
	public int sharePathFrom = 0;
	
	private View.OnClickListener itemClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			selectClassify(v);			
		}
		
	};
	
	/**
	 * Rebuilds the tag strip for the category at categoryIndex, one inflated TextView per item,
	 * with the ClassifyItem kept as the view's tag for selectClassify to read back. Titles longer
	 * than four characters are cut, so a six-character title shows only its first four.
	 */
	private void populateTags()
	{
		classifyLayout.removeAllViews();
		List<ClassifyItem> items = (List<ClassifyItem>) ((ClassifyCategory) app.classifyList.get(categoryIndex)).items;	
		
		for(ClassifyItem item : items)
		{
			TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.app_classify_item2, null);
			textView.setText(item.title.length() > 4 ? item.title.substring(0, 4) : item.title);
			textView.setOnClickListener(itemClickListener);
			textView.setTag(item);
			classifyLayout.addView(textView);
		}
	}
	
	/**
	 * Resets every tag to the plain style before styling the tapped one, so exactly one tag stays
	 * highlighted. It then loads that sub-class behind a progress dialog and logs the choice as a
	 * custom event.
	 */
	final void selectClassify(View v)
	{
		for(int i = 0; i < classifyLayout.getChildCount(); i++)
		{
			TextView textView = (TextView) classifyLayout.getChildAt(i);
			textView.setBackgroundResource(R.drawable.app_bg_child_classify_item);
			textView.setTextColor(getResources().getColor(R.color.classify_item_fg));
		}
		
		TextView textView = (TextView) v;
		textView.setBackgroundResource(R.drawable.app_bg_child_classify_item_selected);
		textView.setTextColor(getResources().getColor(android.R.color.white));			
		
		selectedItem = (ClassifyItem) v.getTag();
		
		progressDialog.show();
		// The dialog's window exists only after show(), so its content view can be replaced only
		// at this point.
		progressDialog.getWindow().setContentView(R.layout.progress_layout);		
		new ClassifyLoadTask(this).execute();					
		
		Properties properties = new Properties();
		properties.put("classify", selectedItem.title);
		StatService.trackCustomKVEvent(this, "child_classify_300", properties);
	}
	
	// Scales the view vertically down to nothing
	static void collapseView(ChildClassifyActivity activity, View view)
	{
		// Already-hidden views are left alone; the listener sets GONE only when the 350 ms shrink
		// ends, so the animation stays visible while it runs.
		if(view.getVisibility() != View.GONE)
		{
			ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
			animation.setDuration(350L);
			animation.setAnimationListener(new CollapseAnimationListener(activity, view));
			view.startAnimation(animation);
		}
	}
	
	static String getSelectedClassifyName(ChildClassifyActivity activity)
	{
		// An empty string stands in when nothing is selected, so the load URL and the confirm
		// toast never get null.
		return activity.selectedItem != null ? activity.selectedItem.title : "";
	}
	
	// Scales the view vertically up from nothing
	static void expandView(ChildClassifyActivity activity, View view)
	{
		// The listener makes the view visible as the grow starts; a GONE view would not draw the
		// animation at all.
		if(view.getVisibility() != View.VISIBLE)
		{
			ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
			animation.setDuration(350L);
			animation.setAnimationListener(new ExpandAnimationListener(activity, view));
			view.startAnimation(animation);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_child_classify);
		
		app = (MTApplication) getApplication();
		
		// addedList is emptied on each open, so the "add" flag returned later reflects only this
		// visit.
		app.addedList.clear();
		
		categoryIndex = getIntent().getIntExtra("index", 0);
		title = getIntent().getStringExtra("title");
		
		adapter = new ClassifyAdapter2(this);
		
		helper = new ActivityHelper(this);
		
		sharePathFrom = getIntent().getIntExtra("share_path_from", 0);

		// With no categories loaded the screen closes at once, before any view or listener is set
		// up.
		if(app.classifyList.size() == 0)
		{
			finish();
			return;
		}
		
		// listeners
		findViewById(R.id.title_back).setOnClickListener(new BackButtonListener(this));
		
		titleView = (TextView) findViewById(R.id.mainTitle_textView);
		titleView.setText(title);
		findViewById(R.id.title_confirm).setOnClickListener(new ConfirmClickListener2(this));
		
		// classify layout
		classifyLayout = (PredicateLayout) findViewById(R.id.classify_layout);		
		
		// refresh, scroll & load
		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.resetHeader();
		refreshView.setRefreshListener(new RefreshListener3(this));		
		refreshView.setLoadListener(new LoadMoreListener(this));		
		
		// listView
		listView = (MultiColumnListView) findViewById(R.id.listview);		
		
		listView.setOnScrollListener(new WaterfallScrollListener(this));
		listView.setOnItemClickListener(new WaterfallItemClickListener(this));		
		
		progressDialog = new ProgressDialog(this);		
		
		populateTags();
		
		// Selecting the first tag triggers the initial load; a category with no items leaves the
		// list empty and starts no load.
		if(classifyLayout.getChildCount() > 0)
		{
			selectClassify(classifyLayout.getChildAt(0));			
		}		
	}		
	
	/**
	 * The result code is always RESULT_OK; the "add" extra is present only when addedList has
	 * entries.
	 */
	void finishWithResult()
	{
		Intent intent = new Intent();
		if(app.addedList.size() > 0)
		{
			intent.putExtra("add", true);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishWithResult();
		}		

		return super.onKeyDown(keyCode, event);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 8 and 17 ending with RESULT_OK close this screen too, passing the add flag up;
		// other results are ignored.
		if(RESULT_OK == resultCode)
		{
			switch(requestCode)
			{
				case 8:
				case 17:
					finishWithResult();
					break;
			}
		}
	}


	

	/**
	 * Templates revealed per page: a load shows up to 12, and each bottom pull up to 12 more.
	 */
	static final int PAGE = 12;

	/** The shown templates of the selected class (pendingCount of sparseCache). */
	static class ClassifyAdapter2 extends BaseAdapter {
		final ChildClassifyActivity activity;

		ClassifyAdapter2(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		/**
		 * Counting pendingCount rather than the cache size is what hides entries not yet paged in.
		 */
		public int getCount() {
			return activity.pendingCount;
		}

		public Object getItem(int position) {
			return activity.sparseCache.valueAt(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return TemplateListActivity.templateView(activity, activity.helper, (TemplateItem) getItem(position),
					convertView);
		}
	}

	/** Loads the selected class's templates in the background, then shows the first page. */
	static class ClassifyLoadTask extends AsyncTask<Void, Void, SparseArray> {
		final ChildClassifyActivity activity;

		ClassifyLoadTask(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on a background thread and builds the request from the name selected when it
		 * starts.
		 */
		protected SparseArray doInBackground(Void... params) {
			return GifSearcher.loadList(MoreClassifyListActivity.classListUrl(getSelectedClassifyName(activity)));
		}

		/**
		 * Back on the main thread: ends both progress indicators, swaps in the new cache and
		 * re-binds the adapter for its first page. For example, 30 results give pendingCount 12,
		 * and 5 results give 5.
		 */
		protected void onPostExecute(SparseArray items) {
			if (activity.progressDialog.isShowing())
				activity.progressDialog.dismiss();
			activity.refreshView.resetHeader();
			activity.sparseCache = items;
			activity.pageIndex = 0;
			activity.pendingCount = Math.min(items.size(), PAGE);
			activity.listView.setAdapter(activity.adapter);
			if (items.size() == 0)
				Toast.makeText(activity, "这个分类还没有模板", Toast.LENGTH_SHORT).show();
		}
	}

	/** Hides the view once it has shrunk away. */
	static class CollapseAnimationListener implements Animation.AnimationListener {
		final View view;

		CollapseAnimationListener(ChildClassifyActivity activity, View view) {
			this.view = view;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			view.setVisibility(View.GONE);
		}
	}

	/** Shows the view as it starts to grow. */
	static class ExpandAnimationListener implements Animation.AnimationListener {
		final View view;

		ExpandAnimationListener(ChildClassifyActivity activity, View view) {
			this.view = view;
		}

		public void onAnimationStart(Animation animation) {
			view.setVisibility(View.VISIBLE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}
	}

	static class BackButtonListener implements View.OnClickListener {
		final ChildClassifyActivity activity;

		BackButtonListener(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finishWithResult();
		}
	}

	/** Adds the selected class to the user's classes. */
	static class ConfirmClickListener2 implements View.OnClickListener {
		final ChildClassifyActivity activity;

		ConfirmClickListener2(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		/**
		 * contains keeps a sub-class from being added twice; the toast is shown either way.
		 */
		public void onClick(View v) {
			if (activity.selectedItem == null)
				return;
			if (!activity.app.addedList.contains(activity.selectedItem))
				activity.app.addedList.add(activity.selectedItem);
			Toast.makeText(activity, "已添加：" + getSelectedClassifyName(activity), Toast.LENGTH_SHORT).show();
		}
	}

	/** A pull at the top loads the class again. */
	static class RefreshListener3 implements PullToRefreshView.BackClickListener {
		final ChildClassifyActivity activity;

		RefreshListener3(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		/**
		 * Without a selection there is nothing to reload, so only the pull header is reset.
		 */
		public void onRefresh() {
			if (activity.selectedItem != null)
				new ClassifyLoadTask(activity).execute();
			else
				activity.refreshView.resetHeader();
		}
	}

	/** A pull at the bottom shows the next page of the class's templates. */
	static class LoadMoreListener implements PullToRefreshView.InitTask {
		final ChildClassifyActivity activity;

		LoadMoreListener(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		/**
		 * Reveals another page of the cache already held, without a new request. With 30 cached
		 * items pendingCount goes 12, 24, 30; a further pull shows the nothing-left toast. The
		 * footer is reset in both branches to end the pull.
		 */
		public void onLoad() {
			int size = activity.sparseCache == null ? 0 : activity.sparseCache.size();
			if (activity.pendingCount < size) {
				activity.pageIndex++;
				activity.pendingCount = Math.min(size, (activity.pageIndex + 1) * PAGE);
				activity.adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(activity, "没有更多了", Toast.LENGTH_SHORT).show();
			}
			activity.refreshView.resetFooter();
		}
	}

	/** Scrolled down, the class tags fold away; back at the top they come back. */
	static class WaterfallScrollListener implements PLA_AbsListView.OnScrollListener {
		final ChildClassifyActivity activity;

		WaterfallScrollListener(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		}

		/**
		 * Any first visible item past the top folds the tags; returning to item 0 shows them
		 * again.
		 */
		public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem > 0)
				collapseView(activity, activity.classifyLayout);
			else
				expandView(activity, activity.classifyLayout);
		}
	}

	/** A tapped template opens its detail screen (request 8). */
	static class WaterfallItemClickListener implements AdapterView.OnItemClickListener {
		final ChildClassifyActivity activity;

		WaterfallItemClickListener(ChildClassifyActivity activity) {
			this.activity = activity;
		}

		/**
		 * The same index into sparseCache as the adapter uses, so the tapped cell and the opened
		 * template match.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TemplateListActivity.openTemplate(activity, (TemplateItem) activity.sparseCache.valueAt(position),
					activity.sharePathFrom);
		}
	}
}
