/*
 * Shows a horizontal strip of font samples and remembers which one was tapped. onActivityCreated
 * fills fontList from FontRepository and attaches FontListAdapter and FontItemClickListener to the
 * list view. The adapter draws each sample in the typeface file found through PathUtils. A click
 * stores selectedIndex and redraws the list so the chosen row is tinted.
 */
package com.talsatec.mtll.main.fonts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.deal.WordsActivity;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.model.FontInfo;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontFragment extends SuperFragment {
	LayoutInflater inflater;
	HorizontalListView listView;
	WordsActivity activity;
	FontListAdapter adapter;
	List fontList = new ArrayList();
	
	/**
	 * -1 means no font is chosen yet, so no row is tinted.
	 */
	int selectedIndex = -1;

	List items = new ArrayList();
	d_2 displayOptions = new e_2().a().b().c();
	
	public final void setActivity(WordsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Filled here rather than in onCreateView because getView() only returns the inflated
		// layout once onCreateView has finished.
		fontList.addAll(FontRepository.getFonts());
		
		adapter = new FontListAdapter(this);
		listView = (HorizontalListView) getView().findViewById(R.id.list_view);
		listView.setOnItemClickListener(new FontItemClickListener(this));
		listView.setAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.layout_font_vp, null);
	}

	/** One sample per typeface, written in it when its file is on the phone. */
	static class FontListAdapter extends BaseAdapter {
		final FontFragment fragment;

		FontListAdapter(FontFragment fragment) {
			this.fragment = fragment;
		}

		public int getCount() {
			return fragment.fontList.size();
		}

		public Object getItem(int position) {
			return fragment.fontList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views already have their padding and size; only text, typeface and
			// background change for each row.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(parent.getContext());
				view.setPadding(24, 12, 24, 12);
				view.setTextSize(18);
			}
			FontInfo font = (FontInfo) fragment.fontList.get(position);
			String path = PathUtils.getTypefacePath(font.getFontUrl());
			view.setText("美图聊聊");
			// Falls back to the default typeface while no file exists at the font's path.
			view.setTypeface(path != null && new File(path).exists() ? Typeface.createFromFile(path) : Typeface.DEFAULT);
			// The selected row gets an opaque pink background and every other row stays
			// transparent, so a recycled view never keeps an old highlight.
			view.setBackgroundColor(position == fragment.selectedIndex ? 0xFFFFD0DC : 0x00000000);
			return view;
		}
	}

	/** Marks the chosen typeface. */
	static class FontItemClickListener implements AdapterView.OnItemClickListener {
		final FontFragment fragment;

		FontItemClickListener(FontFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			fragment.selectedIndex = position;
			fragment.adapter.notifyDataSetChanged();
		}
	}
}
