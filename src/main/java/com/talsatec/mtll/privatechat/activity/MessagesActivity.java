/*
 * Lists the current user's stored chat sessions whose card content has type "30", reloading them
 * from the local database each time the screen resumes. The header button deletes the user's rows
 * in the friend_request table and then reloads the list.
 */
package com.talsatec.mtll.privatechat.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.data.DatabaseHelper;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.ChatSessionItem;
import com.talsatec.mtll.privatechat.adapter.MessageListAdapter;
import com.talsatec.mtll.util.EventTracker;

import java.util.List;

public class MessagesActivity extends BaseActivity {

	private TextView titleView;
	private TextView backButton;
	private TextView clearButton;
	private ListView messageList;

	private MessageListAdapter messageAdapter;
	private List messages;

	private void loadMessages() {
		DatabaseHelper dbHelper = MTApplication.getFileCache();
		// queryMessages returns the sessions for the current user id, and the loop below filters
		// this same list in place.
		messages = dbHelper.queryMessages(UserManager.getCurrentUser().getUserId());
		
		for(int i = 0; i < messages.size() ; i ++){
			ChatSessionItem chatSessionItem = (ChatSessionItem)messages.get(i);
			if(!"30".equals(CardMessageUtil.parse(chatSessionItem.getContent()).getType())){
				// Removing shifts the next item into index i, so i is stepped back to check it.
				// Without that, the item after each removed one would be skipped.
				messages.remove(i);
				i--;
			}
		}

		// The adapter is built once, and later loads hand it the new list.
		if (messageAdapter == null) {
			messageAdapter = new MessageListAdapter(this, messages);
			messageList.setAdapter(messageAdapter);
		} else {
			messageAdapter.setMessages(messages);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.IDR_HEAD_BACK:

			finish();

			break;
		case R.id.IDR_HEAD_CREATE:

			// 清空消息
			DatabaseHelper dbHelper = MTApplication.getFileCache();
			String user = UserManager.getCurrentUser().getUserId();
			SQLiteDatabase db = dbHelper.db;
			// Deletes every friend_request row addressed to this user, then reloads the list.
			db.delete("friend_request", " to_user=? ", new String[] { user });
			
			loadMessages();

			EventTracker.onEvent(this, "chat_new_friend_clean_message_bt", null);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view_layout);

		titleView = (TextView) this.findViewById(R.id.IDR_TITLE);
		backButton = (TextView) this.findViewById(R.id.IDR_HEAD_BACK);
		backButton.setOnClickListener(this);

		clearButton = (TextView) this.findViewById(R.id.IDR_HEAD_CREATE);
		clearButton.setOnClickListener(this);

		messageList = (ListView) this.findViewById(R.id.list_view);

		backButton.setVisibility(View.VISIBLE);
		titleView.setText("消息列表");

		clearButton.setVisibility(View.VISIBLE);
		clearButton.setText("清空消息");
		// Clears the button's drawables so only its text shows.
		clearButton.setCompoundDrawables(null, null, null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list whenever the user returns to the
		// screen.
		loadMessages();
	}
}
