/*
 * Shows a search screen with a text box and a grid of hot words. onCreateView wires listener
 * objects that each hold this fragment, so they share its fields, then starts a task to load the
 * hot words. loadHotwords merges the user's own history (type "2") and the comma-separated list
 * from preferences (type "1") into one list and rebinds the grid. search() checks the keyword
 * length, clears the box, hides the keyboard and passes the keyword to searchListener. A result
 * for request 6 moves the returned text to the front of the stored history, saves it and reloads
 * the grid.
 */
package com.talsatec.mtll.activity.adt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.ShareSource;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.view.VoiceDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TuliaoFragment extends SuperFragment {

	private View rootView;
	private Button historyButton;
	private GridView hotwordGrid;
	String keyword;
	MainActivity activity;
	VoiceDialog dialog;
	AutoCompleteTextView searchInput;
	Button clearButton;
	Button refreshButton;
	Button changeButton;
	/**
	 * Rebuilt in place by loadHotwords, with the user's history entries first and then the entries
	 * from the comma-separated list.
	 */
	List hotwords = new ArrayList();
	boolean loading = false;
	/**
	 * Receives the keyword from search(); if it is null, a search only clears the box and hides
	 * the keyboard.
	 */
	public OnSearchListener searchListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.pageName = "TuliaoFragment";
		activity = (MainActivity) getActivity();
		rootView = inflater.inflate(R.layout.activity_main_searchinput,
				container, false);
		rootView.findViewById(R.id.searchinputback).setOnClickListener(
				new SearchBackClickListener(this));
		searchInput = (AutoCompleteTextView) rootView
				.findViewById(R.id.searchinputbox);
		searchInput.setHint(MTApplication.getUserManager().getSearchHint());
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		clearButton = (Button) rootView
				.findViewById(R.id.searchinputclear);
		clearButton.setOnClickListener(new SearchClearClickListener(this));
		rootView.findViewById(R.id.searchinputlogo).setOnClickListener(
				new SearchLogoClickListener(this));
		historyButton = (Button) rootView
				.findViewById(R.id.searchinputhistory);
		historyButton.setOnClickListener(new HistoryClickListener(this));
		refreshButton = (Button) rootView
				.findViewById(R.id.searchinputrefresh);
		refreshButton.setOnClickListener(new RefreshClickListener(this));
		changeButton = (Button) rootView
				.findViewById(R.id.searchinputchange);
		changeButton.setOnClickListener(new ChangeClickListener(this));
		hotwordGrid = (GridView) rootView.findViewById(R.id.hotwordgrid);
		// loadHotwords uses searchInput and hotwordGrid, so the task is started only after both
		// are assigned above.
		new LoadHotwordsTask(this).execute();
		rootView.setOnClickListener(new SearchRootClickListener(this));
		return rootView;
	}

	final void loadHotwords() {
		String t = MTApplication.getUserManager().getSearchHint();
		searchInput.setHint(t);
		hotwords.clear();
		for (String item : (List<String>) MTApplication.getUserManager().getUserHotwords()) {
			ShareSource mShare = new ShareSource();
			mShare.setText(item);
			mShare.setType("2");
			hotwords.add(mShare);
		}
		// Empty pieces are skipped, but each entry keeps its index from the split: "a,,b" gives
		// "a" position 0 and "b" position 2.
		String[] str = MTApplication.getUserManager().getHotwords().split(",");
		if (str != null && str.length > 0) {
			for (int i = 0; i < str.length; i++) {
				String item = str[i];
				if (item.length() == 0) {
					continue;
				}
				ShareSource mShare = new ShareSource();
				mShare.setText(item);
				mShare.setType("1");
				mShare.setPosition(i);
				hotwords.add(mShare);
			}
		}
		setGridAdapter();
	}

	/**
	 * Set adapter for grid view
	 */
	final void setGridAdapter() {
		hotwordGrid.setAdapter(new HotwordAdapter(this));
	}

	final void search() {
		// keyword must be set before this is called; over 30 characters only shows a toast and
		// leaves the box untouched.
		if (keyword.length() > 30) {
			Toast.makeText(activity, "最多允许输入30个字符", Toast.LENGTH_SHORT)
					.show();
		} else {
			searchInput.setText("");
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
					.getWindowToken(), 0);
			if (searchListener != null) {
				searchListener.onSearch(keyword);
			}
		}
	}

	public final void refresh() {
		loading = false;
		// The buttons exist only after onCreateView, so refresh can be called earlier without
		// touching views.
		if (changeButton != null && refreshButton != null) {
			changeButton.setBackgroundResource(R.drawable.change_image);
			changeButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
		}
		new RefreshHotwordsTask(this).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
		switch (requestCode) {
		case 6:
			if (data == null) {
				break;
			}
			AppPreferences mApp = MTApplication.getUserManager();
			String searchKeyword = data.getStringExtra("text");
			List history = mApp.getUserHotwords();
			// Removing the text first keeps history free of duplicates: [a, b] with returned "b"
			// becomes [b, a].
			if (history.contains(searchKeyword)) {
				history.remove(searchKeyword);
			}
			history.add(0, searchKeyword);
			StringBuilder builder = new StringBuilder();
			Iterator it = history.iterator();
			while (it.hasNext()) {
				builder.append((String) it.next()).append("@mtll_splite@");
			}
			// Drops the trailing 13-character separator; history is never empty here because an
			// item was just added.
			builder.setLength(builder.length() - 13);
			// commit() writes synchronously, so the new value is saved before loadHotwords
			// rebuilds the grid.
			mApp.edit().putString("hotword_user_input",
					builder.toString()).commit();
			loadHotwords();
			break;
		}
	}

}
