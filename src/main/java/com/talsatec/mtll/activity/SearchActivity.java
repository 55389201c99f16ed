/*
 * Search page with a keyword input, hot-word labels and an optional choice between template and
 * material search. Input or a tapped hot word goes to startSearch, which opens the result screen
 * for searchMode under request 14. When that screen returns RESULT_OK, this one returns it too and
 * closes. Hot words stored in preferences are shown at once. HotWordsTask then fetches the next
 * page, stores it with the hint, and redraws the labels.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.ContentHolder;
import com.talsatec.mtll.activity.view.PredicateLayout;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.HttpHelper;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SearchActivity extends SuperActivity {
	/**
	 * 1 opens template results, 2 material results and 3 GIF results; set from the intent and by
	 * the type buttons.
	 */
	int searchMode = 1;
	AutoCompleteTextView searchInput;
	Button clearButton;
	Button typeButtonOne, typeButtonTwo;
	Button searchButton;
	Button filterButton;
	private RelativeLayout typeSelectLayout;
	private PredicateLayout hotWordLayout;
	ContentHolder loader;
	AppPreferences hotWordStore;

	private boolean showTypeSelect = true;
	private boolean showHotWords = true;

	final void buildHotWords() {
		hotWordLayout.removeAllViews();
		// Empty pieces are skipped, so "a,,b" gives two labels and an empty string gives none.
		String[] items = hotWordStore.getHotWords().split(",");
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].length() == 0) {
					continue;
				}
				TextView wordView = (TextView) LayoutInflater.from(this)
						.inflate(R.layout.tag_label, null);
				wordView.setText(items[i]);
				// Each label searches its own text when tapped.
				wordView.setOnClickListener(new HotWordClickListener(this));
				hotWordLayout.addView(wordView);
			}
		}
	}

	static void startSearch(SearchActivity activity, String text) {
		((InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(activity.searchInput.getWindowToken(),
						0);
		// The input is cleared before leaving, so the page shows only the hint on return.
		activity.searchInput.setText("");
		Intent intent = new Intent();
		switch (activity.searchMode) {
		case 1:
			intent.setClass(activity, SearchListActivity.class);
			intent.putExtra("share_path_from", 3);
			// Only template search (mode 1) sends these source and type extras.
			intent.putExtra("searchType", "mt|bd").putExtra("inputType", "0");
			break;
		case 2:
			intent.setClass(activity, SearchMtrListActivity.class);
			break;
		case 3:
			intent.setClass(activity, GifListActivity.class);
			intent.putExtra("share_path_from", 4);
			break;
		default:
			break;
		}
		// Every mode gets the search text as "text".
		intent.putExtra("text", text);
		activity.startActivityForResult(intent, 14);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			// A successful search closes this page as well, passing RESULT_OK up to its own
			// caller.
			case 14:
				this.setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.templete_search);
		hotWordStore = new AppPreferences(this);
		searchMode = getIntent().getIntExtra("search_mode", 1);
		showTypeSelect = getIntent().getBooleanExtra("show_type_select", true);
		showHotWords = getIntent().getBooleanExtra("show_hot_words", true);

		searchInput = (AutoCompleteTextView) this
				.findViewById(R.id.id_keyword_input);
		// A non-empty "text" extra replaces the stored hint. It is only a hint, so submitting
		// still needs typed input.
		String hint = hotWordStore.getSearchHint();
		if (getIntent().getStringExtra("text") != null
				&& getIntent().getStringExtra("text").length() > 0) {
			hint = getIntent().getStringExtra("text");
		}
		searchInput.setHint(hint);
		searchInput.addTextChangedListener(new SearchTextWatcher(this));

		searchButton = (Button) findViewById(R.id.id_search_btn);
		searchButton.setOnClickListener(new SearchButtonListener(this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(
				this));

		filterButton = (Button) findViewById(R.id.id_relativelayout_searchfilter_btn);
		filterButton.setOnClickListener(new FilterButtonListener(this));

		clearButton = (Button) findViewById(R.id.id_searchclear_btn);
		clearButton.setOnClickListener(new ClearButtonListener(this));

		typeSelectLayout = (RelativeLayout) findViewById(R.id.id_search_selection_layout);
		// When the type choice is disabled, it stays hidden and the filter button cannot show it.
		if (!showTypeSelect) {
			typeSelectLayout.setVisibility(View.GONE);
		}
		typeButtonOne = (Button) findViewById(R.id.id_type_btn_one);
		typeButtonOne.setOnClickListener(new TypeOneClickListener(this));
		typeButtonTwo = (Button) findViewById(R.id.id_type_btn_two);
		typeButtonTwo.setOnClickListener(new TypeTwoClickListener(this));

		hotWordLayout = (PredicateLayout) findViewById(R.id.id_tag_layout);
		if (!showHotWords) {
			hotWordLayout.setVisibility(View.GONE);
		}
		// Stored hot words are drawn before the network task starts, so the page is not empty
		// while it runs.
		buildHotWords();
		HotWordsTask task = new HotWordsTask(this, (byte) 0);
		task.execute(new String[0]);

		findViewById(R.id.id_relativelayout_searchclear_btn2)
				.setOnClickListener(new ClearLayoutClickListener(this));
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
		Handler handler = new Handler();
		// Runs on every resume, so the keyboard opens again after coming back from a result
		// screen.
		handler.postDelayed(new SearchStartRunnable(this), 200L);
	}

	/** Submits the input; an empty input is refused with a toast. */
	static void submit(SearchActivity activity) {
		// Trimmed first, so input of only spaces is refused.
		String text = activity.searchInput.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(activity, "您总得输入点什么.", Toast.LENGTH_SHORT).show();
			return;
		}
		startSearch(activity, text);
	}

	/** A hot word is searched at once. */
	static class HotWordClickListener implements View.OnClickListener {
		final SearchActivity activity;

		HotWordClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Hot words skip the empty check; buildHotWords creates labels only for non-empty
			// words.
			startSearch(activity, ((TextView) v).getText().toString());
		}
	}

	/** The clear button shows only while there is input. */
	static class SearchTextWatcher implements TextWatcher {
		final SearchActivity activity;

		SearchTextWatcher(SearchActivity activity) {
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

	static class SearchButtonListener implements View.OnClickListener {
		final SearchActivity activity;

		SearchButtonListener(SearchActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			submit(activity);
		}
	}

	/** The keyboard's search (or enter) key submits. */
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		final SearchActivity activity;

		SearchEditorActionListener(SearchActivity activity) {
			this.activity = activity;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			submit(activity);
			return true;
		}
	}

	/** Shows or hides the type choice (templates or materials). */
	static class FilterButtonListener implements View.OnClickListener {
		final SearchActivity activity;

		FilterButtonListener(SearchActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Ignored when the caller disabled the type choice.
			if (activity.showTypeSelect)
				activity.typeSelectLayout.setVisibility(
						activity.typeSelectLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	static class ClearButtonListener implements View.OnClickListener {
		final SearchActivity activity;

		ClearButtonListener(SearchActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.searchInput.setText("");
		}
	}

	static class ClearLayoutClickListener extends ClearButtonListener {
		ClearLayoutClickListener(SearchActivity activity) {
			super(activity);
		}
	}

	/** Type one: search templates (mode 1). */
	static class TypeOneClickListener implements View.OnClickListener {
		final SearchActivity activity;

		TypeOneClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Only the mode and the selected state change. The choice is applied on the next
			// search.
			activity.searchMode = 1;
			activity.typeButtonOne.setSelected(true);
			activity.typeButtonTwo.setSelected(false);
		}
	}

	/** Type two: search materials (mode 2). */
	static class TypeTwoClickListener implements View.OnClickListener {
		final SearchActivity activity;

		TypeTwoClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.searchMode = 2;
			activity.typeButtonOne.setSelected(false);
			activity.typeButtonTwo.setSelected(true);
		}
	}

	/** Puts the cursor in the input and opens the keyboard. */
	static class SearchStartRunnable implements Runnable {
		final SearchActivity activity;

		SearchStartRunnable(SearchActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.searchInput.requestFocus();
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(activity.searchInput, 0);
		}
	}

	/**
	 * Fetches the next page of hot words (each opening of the search page asks for the page after the
	 * last one; the server starts over past its last page), stores them with the search hint and
	 * shows them.
	 */
	static class HotWordsTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Static, so it persists across openings within the process and starts at 0.
		 */
		static int nextPage = 0;
		final SearchActivity activity;

		HotWordsTask(SearchActivity activity, byte unused) {
			this.activity = activity;
		}

		protected Boolean doInBackground(String... params) {
			try {
				JSONObject json = new JSONObject(HttpHelper.request(MainTabResourceActivity.HOT_WORDS_URL + "?page=" + nextPage, "GET", null));
				// The next page is taken from the server's answer plus one, or the current page
				// plus one if the answer has none. Example: asking for page 5, the server answers
				// page 0, so the next request asks for page 1.
				nextPage = json.optInt("page", nextPage) + 1;
				// Absent fields keep the stored values. Committing here writes synchronously on
				// the background thread.
				activity.hotWordStore.getEditor()
						.putString(AppPreferences.KEY_SEARCH_HINT, json.optString("hint", activity.hotWordStore.getSearchHint()))
						.putString(AppPreferences.KEY_HOTWORDS, json.optString("hotwords", activity.hotWordStore.getHotWords()))
						.commit();
				return true;
			} catch (Exception e) {
				// Any network or parse failure leaves the stored words as they were and skips the
				// redraw.
				return false;
			}
		}

		protected void onPostExecute(Boolean loaded) {
			// Runs on the UI thread, which buildHotWords needs since it changes views.
			if (loaded)
				activity.buildHotWords();
		}
	}
}
