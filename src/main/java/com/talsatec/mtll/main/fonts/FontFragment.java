package com.talsatec.mtll.main.fonts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.d.a.b.d_2;
import com.d.a.b.e_2;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.deal.WordsActivity;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class FontFragment extends SuperFragment {
	LayoutInflater inflater;
	HorizontalListView listView;
	WordsActivity activity;
	FontListAdapter adapter;
	List fontList = new ArrayList();
	
	int selectedIndex = -1;

	List items = new ArrayList();
	d_2 displayOptions = new e_2().a().b().c();
	
	public final void setActivity(WordsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
}
