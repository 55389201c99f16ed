/*
 * Shows the stored notices as a list of single-line titles and opens the tapped notice's URL in
 * WebsiteActivity. NoticeLoadTask reads NoticeStore off the main thread and fills the shared items
 * list. The adapter and the click listener both index that list by position.
 */
package com.talsatec.mtll.activity.notice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.model.Notice;
import com.talsatec.mtll.util.NoticeStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息界面
 * 
 */
public class ListActivity extends SuperActivity {

	BackClickListener adapter;

	LayoutInflater inflater;

	/**
	 * Filled only in NoticeLoadTask.onPostExecute, on the main thread. The adapter and the click
	 * listener read it by the same position.
	 */
	List items = new ArrayList();

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.notice_message_list);
		inflater = LayoutInflater.from(ListActivity.this);
		adapter = new BackClickListener(this, (byte) 0);
		listView = (ListView) findViewById(R.id.notice_list_view);
		listView.setOnItemClickListener(new InitTask(this));
		listView.setAdapter(adapter);
		// The adapter is attached first with an empty list, so no rows appear until the task
		// finishes.
		new NoticeLoadTask(this, (byte) 0).execute();
	}

	// The list adapter: one title row per notice.
	static class BackClickListener extends BaseAdapter {
		final ListActivity activity;

		BackClickListener(ListActivity activity, byte unused) {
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
			if (convertView == null) {
				// A row is inflated from the platform's single-text-line layout only when there is
				// no view to recycle. A recycled row just gets the new title.
				convertView = activity.inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			((TextView) convertView.findViewById(android.R.id.text1)).setText(((Notice) getItem(position)).getTitle());
			return convertView;
		}
	}

	// A tapped notice opens its page.
	static class InitTask implements AdapterView.OnItemClickListener {
		final ListActivity activity;

		InitTask(ListActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(activity, WebsiteActivity.class);
			intent.putExtra("url", ((Notice) activity.items.get(position)).getUrl());
			activity.startActivity(intent);
		}
	}

	// Reads the stored notices and shows them.
	static class NoticeLoadTask extends AsyncTask<Void, Void, List> {
		final ListActivity activity;

		NoticeLoadTask(ListActivity activity, byte unused) {
			this.activity = activity;
		}

		protected List doInBackground(Void... params) {
			// The stored notices are copied into a new list on the background thread, so the later
			// clear and addAll on items work on this copy.
			return new ArrayList(NoticeStore.getNotices());
		}

		protected void onPostExecute(List notices) {
			activity.items.clear();
			activity.items.addAll(notices);
			activity.adapter.notifyDataSetChanged();
		}
	}
}
