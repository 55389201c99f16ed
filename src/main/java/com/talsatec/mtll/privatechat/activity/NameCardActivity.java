/*
 * Lets the user pick a friend and returns that friend to the caller as a name card. onCreate shows
 * the friends UserManager already holds, then asks it to load them again, and FriendLoadCallback
 * redraws the list on success. Tapping a row builds the card and finishes with RESULT_OK.
 */
package com.talsatec.mtll.privatechat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.CardInfo;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.privatechat.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.List;

public class NameCardActivity extends BaseActivity {

	private TextView titleView;
	private TextView backButton;

	private ListView friendList;
	FriendListAdapter friendAdapter;

	/**
	 * Falls back to an empty list when no friends are known, so the adapter always gets a list.
	 * The adapter is built on the first call and updated on later ones.
	 */
	final void loadFriends() {
		
		List list = UserManager.getFriends();
		if(list == null){
			list = new ArrayList();
		}


		if (friendAdapter == null) {
			friendAdapter = new FriendListAdapter(this, list);
			friendList.setAdapter(friendAdapter);
		} else {
			friendAdapter.setFriends(list);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.IDR_HEAD_BACK:

			finish();

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_view_layout2);

		titleView = (TextView) this.findViewById(R.id.IDR_TITLE);
		backButton = (TextView) this.findViewById(R.id.IDR_HEAD_BACK);
		backButton.setOnClickListener(this);

		friendList = (ListView) this.findViewById(R.id.list_view2);
		friendList.setOnItemClickListener(new FriendPickListener(this));

		backButton.setVisibility(View.VISIBLE);
		titleView.setText("选择朋友");

		loadFriends();
		// Fetches friends for the current user id. Until the answer arrives, the list shown by
		// loadFriends stays on screen.
		UserManager.loadFriends(UserManager.getCurrentUser().getUserId(), new FriendLoadCallback(this));
	}
	/** Hands the picked friend back as a name card (card type "4") under "card_info". */
	static class FriendPickListener implements AdapterView.OnItemClickListener {
		private final NameCardActivity activity;

		FriendPickListener(NameCardActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The friend is taken from the adapter at the tapped row.
			UserInfo friend = (UserInfo) parent.getItemAtPosition(position);
			CardInfo card = new CardInfo();
			card.setType("4");
			card.setUserId(friend.getUserId());
			// The nickname comes from FriendListAdapter.displayName rather than from a raw field
			// of the friend.
			card.setNickname(FriendListAdapter.displayName(friend));
			card.setAvatarUrl(friend.getAvatarUrl());
			Intent data = new Intent();
			// CardMessageUtil.toText turns the card into text, which is returned under
			// "card_info".
			data.putExtra("card_info", CardMessageUtil.toText(card));
			activity.setResult(RESULT_OK, data);
			activity.finish();
		}
	}

	/** The friends came in: the list is shown again. */
	static class FriendLoadCallback implements UserManager.Callback {
		private final NameCardActivity activity;

		FriendLoadCallback(NameCardActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSuccess(Object result) {
			activity.loadFriends();
		}

		/**
		 * A failed load is ignored, and the list shown before stays.
		 */
		@Override
		public void onFailure(String message) {
		}
	}
}
