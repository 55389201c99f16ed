package com.talsatec.mtll.activity.notice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息界面
 * 
 */
public class ListActivity extends SuperActivity {

	BackClickListener adapter;

	LayoutInflater inflater;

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
		new NoticeLoadTask(this, (byte) 0).execute();
	}
}
