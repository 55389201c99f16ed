/*
 * Hosts the resource tab: a horizontal strip of channel tabs kept in step with a ViewPager of
 * channel pages, a menu popup, and a search popup with hot words and voice input. refreshTabs
 * rebuilds the strip from the image loader's channel list and hands an index to TabSelectTask,
 * which records lastTabIndex and selectedTabName, recolours the strip through updateTabSelection
 * and moves the pager; PageChangeListener updates the same two fields when the user swipes. Typed
 * text, tapped hot words and voice results all go through startSearch, which opens
 * SearchListActivity. A manual update check either installs a package already on disk or starts
 * DownloadService, and InstallApkReceiver installs the package when the matching broadcast
 * arrives.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talsatec.mtll.R;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.activity.MainPic.MainFragmentPagerAdapter;
import com.talsatec.mtll.activity.gallery.FavoritesActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.service.DownloadService;
import com.talsatec.mtll.service.FloatWindowService;
import com.talsatec.mtll.service.VersionCheckService;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.SearchPopupWindow;
import com.talsatec.mtll.view.VoiceDialog;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * onKeyDown forwards every key to getParent(), so key handling depends on this activity being
 * embedded in a parent activity.
 */
public class MainTabResourceActivity extends SuperFragmentActivity{
	
	LayoutInflater inflater;
	InputMethodManager inputMethodManager;

	private LinearLayout rootLayout;
	private RelativeLayout headerLayout;
	private LinearLayout searchBarLayout;
	HorizontalScrollView tabScroll;
	LinearLayout tabContainer;
	private Button mainClassesButton;
	ViewPager viewPager;
	
	private SearchPopupWindow menuPopup;
	private View menuView;
	/**
	 * Top of the visible window frame, measured on first use by menu or search and then reused by
	 * both; 0 means not measured yet, so either method measures again while it is still 0.
	 */
	private int statusBarOffset;
	
	SearchPopupWindow searchPopup;
	View searchView;
	AutoCompleteTextView searchInput;
	private GridView suggestGrid;
	VoiceDialog voiceDialog;
	
	/**
	 * Channels shown in the strip; each refreshTabs replaces the whole list, and index i here is
	 * child i of tabContainer and the index passed to the pager.
	 */
	private List tabs = new ArrayList();
	/**
	 * Name of the tab to select after the next rebuild; refreshTabs looks it up by name first, so
	 * a channel that moved to another position stays selected.
	 */
	private String selectedTabName = "推荐";
	/**
	 * Fallback position when selectedTabName is no longer in the list; for example, with 5 tabs
	 * and lastTabIndex 7, refreshTabs clamps the selection to 4.
	 */
	int lastTabIndex = 0;
	
	/**
	 * Hot words shown in the suggestion grid; refreshSearchView fills it, and SearchHintAdapter
	 * and SuggestItemClickListener read it by position.
	 */
	List searchHistory = new ArrayList();
	
	private InstallApkReceiver installApkReceiver;
	/**
	 * Sent to DownloadService as result_action, and the only action InstallApkReceiver is
	 * registered for.
	 */
	final String installApkAction = "com.talsatec.mtll.action.INSTALLAPK_MANUAL";
	
	/**
	 * Rebuilds the strip from scratch with one inflated item per channel, tagging each TextView
	 * with its ChannelInfo so updateTabSelection can read it back; highlighted channels start out
	 * orange.
	 */
	private void refreshTabs(){
		tabContainer.removeAllViews();
		tabs = MTApplication.getImageLoader().getChannelList();
		for(int i=0 ;i<tabs.size() ;i++){
			ChannelInfo channel = (ChannelInfo) tabs.get(i);
			View tabItemView = inflater.inflate(R.layout.main_tab_item, null);
			TextView tabText = (TextView)tabItemView.findViewById(R.id.tab_text);
			tabText.setTag(channel);
			tabText.setText(channel.getName());
			if(channel.isHighlighted()){
				tabText.setTextColor(getResources().getColor(R.color.orange));
			}
			tabItemView.setOnClickListener(new TabClickListener(this, i));
			tabContainer.addView(tabItemView);
		}
		// Chooses the tab to select: by name first, otherwise the old position clamped to the last
		// tab. With an empty list, lastTabIndex 0 fails the size check and the result is -1, which
		// TabSelectTask drops.
		int defaultIndex = -1;
		for(int i=0 ;i<tabs.size() ;i++){
			ChannelInfo channel = (ChannelInfo) tabs.get(i);
			if(channel.getName().equals(selectedTabName)){
				defaultIndex = i;
				break;
			}
		}
		if(defaultIndex == -1){
			if(lastTabIndex < tabs.size()){
				defaultIndex = lastTabIndex;
			}else{
				defaultIndex = tabs.size() - 1;
			}
		}
		new TabSelectTask(this).execute(defaultIndex);
	}
	
	/**
	 * Gives the tab at index the selected colour and the others orange (highlighted) or the normal
	 * colour, then scrolls the strip so the selected item is in view; it reads positions from
	 * laid-out children, so it is only meaningful after layout.
	 */
	static void updateTabSelection(MainTabResourceActivity activity, int index){
		for(int i=0 ;i<activity.tabContainer.getChildCount() ;i++){
			View tabItemView = activity.tabContainer.getChildAt(i);
			TextView tabText = (TextView)tabItemView.findViewById(R.id.tab_text);
			ChannelInfo channel = (ChannelInfo) tabText.getTag();
			if(i == index){
				tabText.setTextColor(activity.getResources().getColor(2131099657));
				// scroll so that the selected tab is fully visible
				if(tabItemView.getLeft() + tabItemView.getWidth() - activity.tabScroll.getWidth() - activity.tabScroll.getScrollX() > 0){
					activity.tabScroll.scrollTo(Math.abs(tabItemView.getLeft() - activity.tabScroll.getWidth() + tabItemView.getWidth()), 0);
				}else if(activity.tabScroll.getScrollX() - tabItemView.getLeft() > 0){
					activity.tabScroll.scrollTo(tabItemView.getLeft(), 0);
				}
			}else if(channel.isHighlighted()){
				tabText.setTextColor(activity.getResources().getColor(R.color.orange));
			}else{
				tabText.setTextColor(activity.getResources().getColor(2131099655));
			}
		}
	}
	
	/**
	 * Common entry for every search; inputType tells where the text came from ("0" typed, "1" hot
	 * word, "2" voice), and empty text only shows a toast. Request code 2 has no case in
	 * onActivityResult's switch, so only the share-finish flag is acted on for it.
	 */
	final void startSearch(String text, String inputType){
		if(TextUtils.isEmpty(text)){
			Toast.makeText(this, "不知道搜什么？可以试试我们的推荐词哦☺", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, SearchListActivity.class);
		intent.putExtra("text",text );
		intent.putExtra("inputType",inputType);
		intent.putExtra("searchType", "mt|bd");
		startActivityForResult(intent, 2);
		// Shortly after the search page starts, ShowKeyboardDelayTask hides the keyboard and
		// dismisses the search popup.
		final long delay = 50;
		new Handler().postDelayed(new ShowKeyboardDelayTask(this), delay);
		// The event records whether the settings switch was on at the time of the search.
		Properties eventProperties = new Properties();
		eventProperties.put("type", MTApplication.getSettings().isSwitchOn() ? "开" : "关");
		EventTracker.onEvent(this, "resource_search_submit", eventProperties);
	}
	
	/**
	 * Reloads the hint and hot words from settings; the comma list is split and empty entries (for
	 * example from "a,,b" or a trailing comma) are skipped. A new adapter is then set so the grid
	 * redraws. It needs the popup views, which search() creates before its first call.
	 */
	final void refreshSearchView(){
		searchInput.setHint(MTApplication.getSettings().getSearchHint());
		searchHistory.clear();
		String hotWords = MTApplication.getSettings().getHotWords();
		String[] hotWordArray = hotWords.split(",");
		if(hotWordArray != null && hotWordArray.length >0){
			for(int i=0 ;i<hotWordArray.length ;i++){
				if(hotWordArray[i].length() == 0){
					continue;
				}
				searchHistory.add(hotWordArray[i]);
			}
		}
		SearchHintAdapter adapter = new SearchHintAdapter(this);
		suggestGrid.setAdapter(adapter);
	}

	/**
	 * Searches the trimmed text in the box, or the hint when the box is empty, as input type "0",
	 * and then clears the box.
	 */
	final void doSearch(){
		String text = searchInput.getText().toString().trim();
		if(text != null && text.length() > 0 ){
		}else{
			text = searchInput.getHint().toString() ;
		}
		startSearch(text, "0");
		searchInput.setText("");
	}

	public void about(View v){
		// Dismisses the menu popup before leaving, so it relies on menu() having created it; the
		// same holds for the other menu handlers that call dismiss.
		menuPopup.dismiss();
		startActivity(new Intent(this,AboutActivity.class));
		EventTracker.onEvent(this, "resource_menu_about");
	}
	
	public void bindWeibo(View v){
		menuPopup.dismiss();
		startActivity(new Intent(this,BindWeiboActivity.class));
		EventTracker.onEvent(this, "resource_menu_bindweibo");
	}
	
	public void clear(View v){
		searchInput.setText("");
		EventTracker.onEvent(this, "resource_search_clean", null);
	}

	public void doSearch(View view){
		doSearch();
		EventTracker.onEvent(this, "resource_search_submit_btn", null);
	}

	public void favorites(View v){
		// Opened for result with code 3, which has no case in onActivityResult apart from the
		// share-finish flag.
		startActivityForResult(new Intent(this,FavoritesActivity.class), 3);
		EventTracker.onEvent(this, "resource_favorites");
	}
	
	public void feedback(View v){
		menuPopup.dismiss();
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		agent.startFeedbackActivity();
		EventTracker.onEvent(this, "resource_menu_feedback",null);
	}
	
	/**
	 * Inverts the menu toggle itself instead of reading the state a click already set, unlike
	 * floatIconToggle, which reads the button passed in; it then stores and applies the new state
	 * in the same way.
	 */
	public void floatIcon(View v){
		ToggleButton button = (ToggleButton)menuView.findViewById(R.id.float_icon_button);
		boolean enabled = !button.isChecked();
		button.setChecked(enabled);
		FloatWindowService.setFloatWindowEnabled(enabled);
		if(enabled){
			FloatWindowService.start(this);
		}else{
			FloatWindowService.showFloatWindow(this);
		}
		Properties eventProperties = new Properties();
		eventProperties.put("type", enabled ? "开" : "关");
		EventTracker.onEvent(this, "resource_menu_floaticon", eventProperties);
	}
	
	public void floatIconToggle(View v){
		// Reads the state the ToggleButton has already switched to on click.
		boolean enabled = ((ToggleButton)v).isChecked();
		FloatWindowService.setFloatWindowEnabled(enabled);
		if(enabled){
			FloatWindowService.start(this);
		}else{
			FloatWindowService.showFloatWindow(this);
		}
		Properties eventProperties = new Properties();
		eventProperties.put("type", enabled ? "开" : "关");
		EventTracker.onEvent(this, "resource_menu_floaticon", eventProperties);
	}
	
	/**
	 * Puts back the plain image on the class button before opening the class manager with request
	 * code 1; its result may rebuild the tabs in onActivityResult.
	 */
	public void mainClasses(View v){
		if(MTApplication.getSettings().hasNewClasses()){
			mainClassesButton.setBackgroundResource(R.drawable.ic_custom_no_dot);
		}
		startActivityForResult(new Intent(this,ClassesActivity.class), 1);
		MTApplication.getSettings().setClassesChanged(false);
		EventTracker.onEvent(this, "resource_classes_manage");
	}
	
	/**
	 * Creates the menu popup once and reuses it; the float toggle is synced to the stored state on
	 * every show, because floatIcon and floatIconToggle change that state.
	 */
	public void menu(View view){
		if(menuPopup == null){
			menuView = inflater.inflate(R.layout.resource_menu, null);
			menuPopup = new SearchPopupWindow(this, menuView,LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		((ToggleButton)menuView.findViewById(R.id.float_icon_button)).setChecked(FloatWindowService.isFloatWindowEnabled(this));
		// The status bar height is taken as the top of the visible frame; for example, a 50 px
		// header and a top of 25 place the menu at y 75.
		if(statusBarOffset == 0){
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarOffset = rect.top;
		}
		menuPopup.showAtLocation(rootLayout, Gravity.LEFT | Gravity.TOP, 10, headerLayout.getMeasuredHeight() + statusBarOffset);
		EventTracker.onEvent(this, "resource_menu");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A share-finish result ends an ongoing share: the callback fires once and is cleared, the
		// flag is reset, and this activity finishes. Otherwise only request code 1 (the class
		// manager) is handled, and a changed selection rebuilds the tabs, selecting the returned
		// name if there is one.
		if(Activity.RESULT_OK == resultCode){
			if(data != null && data.getBooleanExtra("is_share_finish", false)){
				if(ShareState.isSharing){
					if(ShareState.shareCallback != null){
						ShareState.shareCallback.onShareFinish();
						ShareState.shareCallback = null;
					}
					ShareState.isSharing = false;
					finish();
				}
			}else{
				switch (requestCode) {
				case 1:
					if(data.getBooleanExtra("select_change", false)){
						if(data.getStringExtra("text") != null){
							selectedTabName = data.getStringExtra("text");
						}
						refreshTabs();
					}
					break;
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_activity);
		
		// The inflater and input manager are kept for the popups that menu and search build later.
		inflater = LayoutInflater.from(this);
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		searchBarLayout = (LinearLayout)findViewById(R.id.search_layout);
		tabScroll = (HorizontalScrollView)findViewById(R.id.tab_scroll);
		tabContainer = (LinearLayout)findViewById(R.id.tab_container);
		mainClassesButton = (Button)findViewById(R.id.main_classes);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		rootLayout = (LinearLayout)findViewById(R.id.root_layout);
		headerLayout = (RelativeLayout)findViewById(R.id.header);
		
		// Shows the class button's dot image when there are new classes; mainClasses swaps it
		// back.
		if(MTApplication.getSettings().hasNewClasses()){
			mainClassesButton.setBackgroundResource(R.drawable.ic_custom);
		}
		// Must run after tabContainer and viewPager are found above, because the rebuild and
		// TabSelectTask both use them.
		refreshTabs();
		// Registered through MTApplication.registerOwnReceiver and removed again in onDestroy.
		if (installApkReceiver == null) {
			installApkReceiver = new InstallApkReceiver(this);
		}
		IntentFilter fil = new IntentFilter();
		fil.addAction(this.installApkAction);
		MTApplication.registerOwnReceiver(this, installApkReceiver, fil);
	}
	
	@Override
	protected void onDestroy() {
		if(installApkReceiver != null){
			unregisterReceiver(installApkReceiver);
			// Clearing the field keeps a second onDestroy pass from unregistering twice.
			installApkReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, goes to the parent, and its answer is returned as this
		// activity's answer.
		return getParent().onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// MTApplication.appTag names a tab to jump to; it is used once and cleared, so later
		// resumes keep the current tab.
		if(MTApplication.appTag != null){
			selectedTabName = MTApplication.appTag;
			refreshTabs();
			MTApplication.appTag = null;
		}
	}
	
	/**
	 * A single listener instance, which TabSelectTask attaches whenever it installs a new adapter.
	 */
	private OnPageChangeListener pageChangeListener = new PageChangeListener(this);

	/**
	 * Builds the search popup and wires its box and grid listeners on first use, then reuses it.
	 * Each show loads the stored hot words at once and starts a refresh from the server.
	 */
	public void search(View view){
		if(searchPopup == null){
			searchView = inflater.inflate(R.layout.resource_search, null);
			searchInput = (AutoCompleteTextView)searchView.findViewById(R.id.search_input_text);
			final TextView.OnEditorActionListener editorActionListener = new SearchEditorActionListener(this);
			searchInput.setOnEditorActionListener(editorActionListener);
			searchInput.addTextChangedListener(new SearchTextWatcher(this));
			suggestGrid = (GridView)searchView.findViewById(R.id.suggest_grid);
			suggestGrid.setOnItemClickListener(new SuggestItemClickListener(this));
			searchPopup = new SearchPopupWindow(this, searchView,LinearLayout.LayoutParams.MATCH_PARENT);
		}
		refreshSearchView();
		new LoadHotWordsTask(this).execute(new String[]{});
		final long delay = 200;
		// showAtLocation below runs before this delayed task, so the box is already in a shown
		// window when it takes focus.
		new Handler().postDelayed(new ShowKeyboardTask(this), delay);
		if(statusBarOffset == 0){
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarOffset = rect.top;
		}
		searchPopup.showAtLocation(rootLayout, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 10, statusBarOffset);
		EventTracker.onEvent(this, "resource_search_btn");
	}
	
	public void setting(View v){
		menuPopup.dismiss();
		startActivity(new Intent(this,SettingActivity.class));
		EventTracker.onEvent(this, "resource_menu_setting");
	}

	public void versionCheckManual(View v){
		menuPopup.dismiss();
		new VersionCheckTask(this).execute(new String[]{});
		EventTracker.onEvent(this, "resource_menu_version_check", null);
	}
	
	/**
	 * Clears the box and reuses one dialog, replacing its listener each time so the recognised
	 * text goes to startSearch as type "2".
	 */
	public void voice(View v){
		searchInput.setText("");
		if(voiceDialog == null){
			voiceDialog = new VoiceDialog(this);
		}
		voiceDialog.setResultListener(new VoiceResultListener(this));
		voiceDialog.show();
		EventTracker.onEvent(this, "resource_search_voice", null);
	}

	/** The channel list the pager shows; a new list from refreshTabs gets a new adapter. */
	private List pagerTabs;

	/** Search hint and hot words of the search popup. */
	static final String HOT_WORDS_URL = "http://api.example:9080/mtllhw";

	static class TabClickListener implements View.OnClickListener {
		final MainTabResourceActivity activity;
		final int index;

		/**
		 * Each tab item carries its own index, and a click takes the same deferred path as a
		 * rebuild.
		 */
		TabClickListener(MainTabResourceActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}

		public void onClick(View v) {
			new TabSelectTask(activity).execute(index);
		}
	}

	// Selects a tab once the strip has been laid out (its positions are needed for scrolling):
	// the tab is coloured, the pager shows that channel's pictures.
	static class TabSelectTask extends AsyncTask<Integer, Void, Integer> {
		final MainTabResourceActivity activity;

		TabSelectTask(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		protected Integer doInBackground(Integer... params) {
			try {
				// The 100 ms pause runs off the main thread; an interrupt only shortens it.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			return params[0];
		}

		protected void onPostExecute(Integer index) {
			// Out-of-range indexes are dropped, such as -1 from an empty list or an index that is
			// stale after the list shrank.
			if (index < 0 || index >= activity.tabs.size())
				return;
			activity.lastTabIndex = index;
			activity.selectedTabName = ((ChannelInfo) activity.tabs.get(index)).getName();
			updateTabSelection(activity, index);
			// The adapter is replaced only when the list object has changed, which happens after
			// refreshTabs; plain clicks only move the pager.
			if (activity.pagerTabs != activity.tabs) {
				activity.pagerTabs = activity.tabs;
				activity.viewPager.setAdapter(new MainFragmentPagerAdapter(activity.getSupportFragmentManager(), null, activity.tabs));
				activity.viewPager.setOnPageChangeListener(activity.pageChangeListener);
			}
			// false jumps to the page without the scroll animation.
			activity.viewPager.setCurrentItem(index, false);
		}
	}

	// A swipe to another channel page selects its tab.
	static class PageChangeListener implements OnPageChangeListener {
		final MainTabResourceActivity activity;

		PageChangeListener(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		/**
		 * The position indexes tabs directly, since the adapter was built from that same list.
		 */
		public void onPageSelected(int position) {
			activity.lastTabIndex = position;
			activity.selectedTabName = ((ChannelInfo) activity.tabs.get(position)).getName();
			updateTabSelection(activity, position);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	// After a search started: the keyboard goes and the search popup closes.
	static class ShowKeyboardDelayTask implements Runnable {
		final MainTabResourceActivity activity;

		ShowKeyboardDelayTask(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public void run() {
			if (activity.searchInput != null)
				activity.inputMethodManager.hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
			if (activity.searchPopup != null)
				activity.searchPopup.dismiss();
		}
	}

	// Opens the keyboard on the search box of the popup.
	static class ShowKeyboardTask implements Runnable {
		final MainTabResourceActivity activity;

		ShowKeyboardTask(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// Focus comes first, then the keyboard request for the focused box.
			activity.searchInput.requestFocus();
			activity.inputMethodManager.showSoftInput(activity.searchInput, 0);
		}
	}

	// The hot words under the search box.
	static class SearchHintAdapter extends BaseAdapter {
		final MainTabResourceActivity activity;

		SearchHintAdapter(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.searchHistory.size();
		}

		public Object getItem(int position) {
			return activity.searchHistory.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled TextView when one is given; padding, centring and text are set
			// again every time.
			TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
			text.setPadding(10, 16, 10, 16);
			text.setGravity(Gravity.CENTER);
			text.setText((String) getItem(position));
			return text;
		}
	}

	// The keyboard's search key searches.
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		final MainTabResourceActivity activity;

		SearchEditorActionListener(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The search and done IME actions, and Enter from a key event, all submit; returning
			// true consumes the event.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				activity.doSearch();
				return true;
			}
			return false;
		}
	}

	// The hot words show while the box is empty.
	static class SearchTextWatcher implements TextWatcher {
		final MainTabResourceActivity activity;

		SearchTextWatcher(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Typing hides the grid, and clearing the box brings it back.
			activity.suggestGrid.setVisibility(s.length() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	// A tapped hot word is searched (input type "1").
	static class SuggestItemClickListener implements AdapterView.OnItemClickListener {
		final MainTabResourceActivity activity;

		SuggestItemClickListener(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			activity.startSearch((String) activity.searchHistory.get(position), "1");
			// Clearing the box afterwards shows the grid again through SearchTextWatcher.
			activity.searchInput.setText("");
		}
	}

	// Fetches the current search hint and hot words, stores them, and shows them.
	static class LoadHotWordsTask extends AsyncTask<String, Void, Boolean> {
		final MainTabResourceActivity activity;

		LoadHotWordsTask(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		protected Boolean doInBackground(String... params) {
			try {
				// Missing keys keep the stored value through the optString defaults, so a partial
				// answer only updates what it carries. Any exception (network or JSON) returns
				// false before commit and leaves settings unchanged.
				JSONObject json = new JSONObject(HttpHelper.request(HOT_WORDS_URL, "GET", null));
				MTApplication.getSettings().getEditor()
						.putString(AppPreferences.KEY_SEARCH_HINT, json.optString("hint", MTApplication.getSettings().getSearchHint()))
						.putString(AppPreferences.KEY_HOTWORDS, json.optString("hotwords", MTApplication.getSettings().getHotWords()))
						.commit();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		protected void onPostExecute(Boolean loaded) {
			// Runs on the main thread; the popup views exist because only search() starts this
			// task.
			if (loaded)
				activity.refreshSearchView();
		}
	}

	// Manual update check: a newer version is downloaded (or installed when already here);
	// otherwise the user is told the app is current.
	static class VersionCheckTask extends AsyncTask<String, Void, JSONObject> {
		final MainTabResourceActivity activity;

		VersionCheckTask(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		protected JSONObject doInBackground(String... params) {
			try {
				// Any exception gives null, which onPostExecute reports with a toast.
				String answer = VersionCheckService.requestVersionInfo(activity, ChannelUtils.getVersionName(activity), "",
						ChannelUtils.getChannel(activity));
				return new JSONObject(answer);
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(JSONObject json) {
			if (json == null) {
				Toast.makeText(activity, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
				return;
			}
			String versionName = json.optString("aimVersionName");
			// An empty aimVersionName, or one equal to the installed version, means there is no
			// update.
			if (versionName.length() == 0 || versionName.equals(ChannelUtils.getVersionName(activity))) {
				Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
				return;
			}
			String apkPath = PathUtils.getApkPath(versionName);
			// A package already downloaded for that version is installed at once instead of being
			// fetched again.
			if (new File(apkPath).exists()) {
				FileUtils.installApk(activity, apkPath, FileUtils.getFileName(apkPath));
				return;
			}
			// The download is saved to apkPath, and result_action carries installApkAction, the
			// action InstallApkReceiver listens for.
			Intent download = new Intent("com.talsatec.mtll.action.DOWNLOADFILE");
			download.setClass(activity, DownloadService.class);
			download.putExtra("download_url", json.optString("downLoadUrl"));
			download.putExtra("download_local", apkPath);
			download.putExtra("result_action", activity.installApkAction);
			download.putExtra("installType", json.optString("installType"));
			download.putExtra("downLoadUrl", json.optString("downLoadUrl"));
			download.putExtra("message", json.optString("message"));
			download.putExtra("aimVersionName", versionName);
			activity.startService(download);
			Toast.makeText(activity, "发现新版本" + versionName + "，正在下载", Toast.LENGTH_SHORT).show();
		}
	}

	// The manually requested update has been downloaded: install it.
	static class InstallApkReceiver extends BroadcastReceiver {
		final MainTabResourceActivity activity;

		InstallApkReceiver(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
			// Rebuilds the path from aimVersionName the same way VersionCheckTask does, and does
			// nothing if the file is missing.
			String apkPath = PathUtils.getApkPath(intent.getStringExtra("aimVersionName"));
			if (new File(apkPath).exists())
				FileUtils.installApk(activity, apkPath, FileUtils.getFileName(apkPath));
		}
	}

	// A recognised phrase is searched (input type "2").
	static class VoiceResultListener implements VoiceDialog.ResultListener {
		final MainTabResourceActivity activity;

		VoiceResultListener(MainTabResourceActivity activity) {
			this.activity = activity;
		}

		public void onResult(String text) {
			// The text is shown in the box before searching; an empty result only gets
			// startSearch's toast.
			activity.searchInput.setText(text);
			activity.startSearch(text, "2");
		}
	}

}
