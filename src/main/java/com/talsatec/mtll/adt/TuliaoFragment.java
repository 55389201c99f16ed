/*
 * Runs a search page with a text box, a scrollable row of hot words and a ViewPager holding one
 * page per hot word, built by MainFragmentPagerAdapter from the same list. refresh reads the hint
 * and the comma-separated hot words from preferences, rebuilds the row and the adapter, and
 * selects the previously chosen word or a default through ViewPagerTask. HotwordsTask fetches
 * fresh values from the server, stores them, and calls refresh again only when the hot words
 * changed. Selecting a page, by swiping or by tapping a word, records selectedWord and highlights
 * and scrolls to the matching word; submitting text hands a keyword to searchListener.
 * onActivityCreated runs refresh and then fetchHotwords, after onCreateView has bound the views.
 */
package com.talsatec.mtll.adt;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.ShareSource;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.HttpHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * In list mode, TemplateInfoFragment.hide calls refreshParent on this fragment.
 */
public class TuliaoFragment extends SuperFragment {
	
	MainActivity activity;
	
	private View rootView;
	ImageButton submitButton;	//点击搜索按钮
	EditText searchInput;		//搜索输入框
	ImageButton clearButton;	// 清空输入按钮
	HorizontalScrollView hotwordScroll;
	LinearLayout hotwordLayout;		//热词的推荐区域
	ViewPager viewPager;
	private PullRefreshViewFragment refreshFragment;

	/**
	 * ShareSource entries in row order; the row's children, the pager's pages and this list share
	 * one index.
	 */
	private List hotwords = new ArrayList();
	int defaultIndex = 0;				// 初始时落到第一项
	private LayoutInflater inflater;
	/**
	 * Name of the last selected page; refresh selects it again when it is still in the list.
	 */
	private String selectedWord = "";
	
	/**
	 * Set from outside; when it is null, a valid search only clears the box and hides the
	 * keyboard.
	 */
	public OnSearchListener searchListener;
	ItemListener itemListener;
	String hintText = "";
	/**
	 * Comma-separated hot words as last read from preferences.
	 */
	String hotwordsRaw = "";
	/**
	 * Must be set before search runs; SearchSubmitClickListener does so.
	 */
	String keyword;
	
	/**
	 * ViewPagerTask also calls it directly after a refresh.
	 */
	private ViewPager.OnPageChangeListener pageListener = new HotwordPageChangeListener(this);

	/**
	 * 高亮选中的热词，并把它滚动到可见区域
	 */
	static void highlightHotword(TuliaoFragment fragment, int position) {
		// Each child's name view carries its ShareSource as a tag, set in refresh.
		for (int i = 0; i < fragment.hotwordLayout.getChildCount(); i++) {
			View child = fragment.hotwordLayout.getChildAt(i);
			TextView nameView = (TextView) child.findViewById(ResourceHelper.getInstance(fragment.activity)
					.getId("mtll_hotwords_item_name"));
			ShareSource hotwordInfo = (ShareSource) nameView.getTag();
			if (i == position) {
				nameView.setTextColor(-36547);
				nameView.setTextSize(20.0F);
				// Scrolls when the word is cut off. If its right edge passes the visible right
				// edge, the row scrolls so that the two edges line up; else, if its left edge is
				// left of the scroll position, the row scrolls to it. Example: a row 300 wide at
				// scrollX 0 and a word at left 350 and 100 wide give 150 > 0, offset 50, and
				// scrollTo(150) shows 150 to 450.
				if (child.getLeft() + child.getWidth() - fragment.hotwordScroll.getWidth() - fragment.hotwordScroll.getScrollX() > 0) {
					int offset = child.getLeft() - fragment.hotwordScroll.getWidth();
					fragment.hotwordScroll.scrollTo(Math.abs(child.getWidth() + offset), 0);
				} else if (fragment.hotwordScroll.getScrollX() - child.getLeft() > 0) {
					fragment.hotwordScroll.scrollTo(child.getLeft(), 0);
				}
				// Only type "1" words send events, and the event number is the token index plus
				// one, not the row position. Example: "a,,b" gives b index 2 at position 1, so
				// selecting it sends "im_hot_3".
				if ("1".equals(hotwordInfo.getType())) {
					EventTracker.onEvent(fragment.activity, "im_hot_" + (hotwordInfo.getIndex() + 1));
					EventTracker.onEvent(fragment.activity, "hot_im");
				}
			} else {
				nameView.setTextSize(16.0F);
				nameView.setTextColor(-11053225);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		this.inflater = inflater;
		rootView =  inflater.inflate(ResourceHelper.getInstance(activity).getLayout("mtll_adt_tuliao_fragment"), container,	false);
		
		submitButton = (ImageButton) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_submit"));
		submitButton.setOnClickListener(new SearchSubmitClickListener(this));

		searchInput = (EditText) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_btn_input"));
		// The first hint shown comes from preferences; refresh reads it again.
		searchInput.setHint(MTApplication.getUserManager().getSearchHint());
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		clearButton = (ImageButton) rootView.findViewById(
				ResourceHelper.getInstance(activity).getId("mtll_id_search_clear"));
		clearButton.setOnClickListener(new SearchClearClickListener(this));
		
		hotwordScroll = (HorizontalScrollView) 
				rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_hotword_horizontalscrollview"));
		hotwordLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_hotword_layout"));
		
		viewPager = (ViewPager) rootView.findViewById(ResourceHelper.getInstance(activity).getId("mtll_view_pager"));
		
		rootView.setOnClickListener(new TuliaoRootClickListener(this));
		
		return rootView;
	}
	
	/**
	 * 刷新创作页面的列表
	 */
	public final void refreshParent() {
		if(refreshFragment != null){
			refreshFragment.updateUi();
		}
	}
	
	/**
	 * 设置用于刷新的fragment，仅在本页面已添加时生效
	 */
	public final void setPullRefreshFragment(PullRefreshViewFragment fragment) {
		if(isAdded()){
			refreshFragment = fragment;
		}
	}

	/**
	 * Must run after onCreateView, since it uses the row, the box, the pager and the inflater
	 * saved there.
	 */
	void refresh(){
		hotwordLayout.removeAllViews();	
		// Any exception in this block is swallowed, keeping whatever hotwords holds at that point.
		try {
			hintText = MTApplication.getUserManager().getSearchHint();
			searchInput.setHint(hintText);
			hotwords.clear();
			hotwordsRaw = MTApplication.getUserManager().getHotWords();
			String[] tokens = hotwordsRaw.split(",");
			if (tokens != null && tokens.length > 0) {
				for (int i = 0; i < tokens.length; i++) {
					// Empty tokens are skipped but i still advances, so stored indexes can have
					// gaps.
					if(tokens[i].length() == 0) continue;
					ShareSource hotwordInfo = new ShareSource();
					hotwordInfo.setName(tokens[i]);
					hotwordInfo.setType("1");
					hotwordInfo.setIndex(i);
					hotwords.add(hotwordInfo);
				}
			}
		} catch (Exception e) {
		}

		for (int i = 0; i < hotwords.size(); i++) {
			final ShareSource hotwordInfo = (ShareSource) hotwords.get(i);
			final View view = inflater.inflate(ResourceHelper.getInstance(activity)
					.getLayout("mtll_hotwords_item"), null);

			final TextView nameView = (TextView) view.findViewById(ResourceHelper
					.getInstance(activity).getId("mtll_hotwords_item_name"));
			// The tag is what highlightHotword reads back.
			nameView.setTag(hotwordInfo);
			nameView.setText(hotwordInfo.getName());

			view.setOnClickListener(new HotwordClickListener(this, i));
			hotwordLayout.addView(view);
		}

		// A new adapter is made on every refresh, from the same list instance.
		MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(
				getChildFragmentManager(), this, hotwords);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(pageListener);
		// Example: words a, b and c with selectedWord "b" give 1; with selectedWord no longer
		// listed and defaultIndex 0 they give 0; an empty list gives -1, which ViewPagerTask
		// ignores.
		int index = -1;
		for (int i = 0; i < hotwords.size(); i++) {
			if (((ShareSource)hotwords.get(i)).getName().equals(selectedWord)) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			if (defaultIndex < hotwords.size()) {
				index = defaultIndex;
			} else {
				index = hotwords.size() - 1;
			}
		}
		// The selection is applied in the task's onPostExecute, after this method has returned.
		new ViewPagerTask(this).execute(new Integer[]{Integer.valueOf(index)});
	}
	
	final void search(){
		// Keywords over 30 characters only get a toast and keep the box text; otherwise the box is
		// cleared and the keyboard hidden before searchListener gets the keyword.
		if (keyword.length() > 30) {
			Toast.makeText(activity, "最多允许输入30个字符", Toast.LENGTH_SHORT)
					.show();
		} else {
			searchInput.setText("");
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activity.getWindow()
					.getDecorView().getWindowToken(), 0);
			
			if (searchListener != null) {
				searchListener.onSearch(keyword);
			}
		}
	}
	
	public final void fetchHotwords(){
		new HotwordsTask(this).execute(new String[0]);
	}
	
	public final void hideKeyboard(){
		searchInput.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		// Cached values show first; the fetch may replace them through a second refresh.
		super.onActivityCreated(arg0);
		refresh();
		fetchHotwords();
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		if(rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		ViewRecycler.recycle(rootView);
		super.onDestroy();
	}
	

	/** After a picture of a page was handed on, the keyboard goes away. */
	void afterItemClick() {
		hideKeyboard();
	}

	public interface OnSearchListener {
		void onSearch(String keyword);
	}

	/** A picture clicked in a page: its index in the page's list, kept under key. */
	public interface ItemListener {
		void onItemClick(int index, String key, int type, String from, int pos);
	}

	static class HotwordPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final TuliaoFragment fragment;

		HotwordPageChangeListener(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onPageSelected(int position) {
			// selectedWord is recorded so that a later refresh lands on the same word.
			fragment.selectedWord = ((ShareSource) fragment.hotwords.get(position)).getName();
			highlightHotword(fragment, position);
		}
	}

	/** The typed text, or the hint when nothing was typed, is searched. */
	static class SearchSubmitClickListener implements View.OnClickListener {
		private final TuliaoFragment fragment;

		SearchSubmitClickListener(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			String text = fragment.searchInput.getText().toString().trim();
			fragment.keyword = text.length() > 0 ? text : fragment.searchInput.getHint().toString();
			fragment.search();
		}
	}

	/** The clear button shows only while there is text. */
	static class SearchTextWatcher implements TextWatcher {
		private final TuliaoFragment fragment;

		SearchTextWatcher(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			fragment.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		private final TuliaoFragment fragment;

		SearchEditorActionListener(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Any editor action, such as the enter key, acts as a tap on the search button; returning
		 * true consumes it.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			fragment.submitButton.performClick();
			return true;
		}
	}

	static class SearchClearClickListener implements View.OnClickListener {
		private final TuliaoFragment fragment;

		SearchClearClickListener(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Emptying the box makes SearchTextWatcher hide this button.
			fragment.searchInput.setText("");
		}
	}

	/** Keeps touches on the page from reaching the panel behind it; hides the keyboard. */
	static class TuliaoRootClickListener implements View.OnClickListener {
		private final TuliaoFragment fragment;

		TuliaoRootClickListener(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			fragment.hideKeyboard();
		}
	}

	/** A hot word of the row shows its page. */
	static class HotwordClickListener implements View.OnClickListener {
		private final TuliaoFragment fragment;
		private final int position;

		HotwordClickListener(TuliaoFragment fragment, int position) {
			this.fragment = fragment;
			this.position = position;
		}

		public void onClick(View v) {
			// The page change then reaches pageListener, which highlights the word.
			fragment.viewPager.setCurrentItem(position);
		}
	}

	/** Fetches the search hint and hot words, stores them and rebuilds the row when they changed. */
	static class HotwordsTask extends AsyncTask<String, Void, Boolean> {
		private final TuliaoFragment fragment;

		HotwordsTask(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Missing keys keep the stored values, and any failure returns false. Only a change of hot
		 * words counts, so a new hint alone does not refresh the page.
		 */
		protected Boolean doInBackground(String... params) {
			try {
				AppPreferences prefs = MTApplication.getUserManager();
				JSONObject json = new JSONObject(HttpHelper.request("http://api.example:9080/mtllhw", "GET", null));
				String hotwords = json.optString("hotwords", prefs.getHotWords());
				boolean changed = !hotwords.equals(prefs.getHotWords());
				// Both values are written in one commit.
				prefs.getEditor().putString(AppPreferences.KEY_SEARCH_HINT, json.optString("hint", prefs.getSearchHint()))
						.putString(AppPreferences.KEY_HOTWORDS, hotwords).commit();
				return changed;
			} catch (Exception e) {
				return false;
			}
		}

		protected void onPostExecute(Boolean changed) {
			// Runs on the UI thread; skipped when the fragment has been detached.
			if (changed && fragment.isAdded())
				fragment.refresh();
		}
	}

	/** Shows the page of the hot word at the index given, and loads it. */
	static class ViewPagerTask extends AsyncTask<Integer, Void, Integer> {
		private final TuliaoFragment fragment;

		ViewPagerTask(TuliaoFragment fragment) {
			this.fragment = fragment;
		}

		protected Integer doInBackground(Integer... index) {
			// No background work is done; the index passes through so that the selection happens
			// in onPostExecute.
			return index[0];
		}

		protected void onPostExecute(Integer index) {
			// -1 from an empty list, or a detached fragment, selects nothing.
			if (index < 0 || !fragment.isAdded())
				return;
			fragment.viewPager.setCurrentItem(index, false);
			// The listener is called directly so that selectedWord and the highlight update even
			// if the pager reports no change.
			fragment.pageListener.onPageSelected(index);
		}
	}
}
