/*
 * Binds a list of AttentionVo rows into the comic_user_item layout, reusing a recycled row when
 * the list view offers one. setData replaces the backing list and refreshes, and getData hands
 * that same list back. Each row's click starts the writer's page for result with the writer's
 * username, so the hosting screen must be an Activity that handles request 103.
 */
package com.talsatec.mtll.comicfair.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.d.a.b.f;
import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.activity.ComicOwnerActivity;
import com.talsatec.mtll.nativecode.AttentionVo;

import java.util.ArrayList;
import java.util.List;

/**
 * The writers I follow, with how many articles they posted since I last looked; a row opens the writer's page
 * (request 103, which reports back whether the follow changed).
 */
public class AttentionAdapter extends BaseAdapter {

	private Context context;
	private List data = new ArrayList();

	public AttentionAdapter(Context context) {
		this.context = context;
	}

	public void setData(List attentions) {
		// A null list becomes an empty one, so getCount and getView never call into null.
		data = attentions != null ? attentions : new ArrayList();
		notifyDataSetChanged();
	}

	public List getData() {
		return data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comic_user_item, parent, false);
		}
		// The list is raw, so every element must be an AttentionVo or this cast throws. The extra
		// line is blank when there are no new articles: a count of 0 shows nothing, while 3 shows
		// the label followed by 3.
		final AttentionVo attention = (AttentionVo) data.get(position);
		((TextView) convertView.findViewById(R.id.comic_user_name)).setText(attention.getWriter_nickname());
		((TextView) convertView.findViewById(R.id.comic_user_extra))
				.setText(attention.getNew_article_count() > 0 ? "新作品 " + attention.getNew_article_count() : "");
		f.a().a(attention.getWriter_head_pic(), (ImageView) convertView.findViewById(R.id.comic_user_avatar),
				ComicArticleAdapter.OPTIONS);
		// The listener is set again on every bind, so a recycled row always opens the writer it
		// currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The context is cast to Activity to start for result, so a non-Activity context
				// would throw when the row is clicked.
				Intent intent = new Intent(context, ComicOwnerActivity.class);
				intent.putExtra("comic_owner_username", attention.getWriter_username());
				((Activity) context).startActivityForResult(intent, 103);
			}
		});
		return convertView;
	}
}
