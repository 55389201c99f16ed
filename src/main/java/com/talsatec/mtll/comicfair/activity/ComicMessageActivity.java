/*
 * Shows the current user's messages in a list. onCreate first fills the adapter from the per-user
 * message cache, then asks DataLoader for fresh messages. MessageLoadCallback stores the server
 * text as the new cache and replaces the list. Leaving the screen by the back key, by the title's
 * back button or through destruction calls clearMessages. That overwrites the cache with an empty
 * list, so the next visit shows nothing cached until the server answers.
 */
package com.talsatec.mtll.comicfair.activity;

import android.widget.Toast;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.comicfair.adapter.MessageAdapter;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.data.DataLoader;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.nativecode.MyNewMsgVo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "SdCardPath", "HandlerLeak" })
public class ComicMessageActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private ListView listView;
	MessageAdapter adapter;

	@SuppressWarnings({ "rawtypes" })
	static List parseMessages(String json) {
		List comment_vos = new ArrayList();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONArray comments = jsonObject.getJSONArray("listData");
			for (int i = 0; i < comments.length(); i++) {
				MyNewMsgVo vo = new MyNewMsgVo();
				vo.setComment_id((String) (comments.getJSONObject(i)
						.optString("comment_id", "")));
				vo.setArticle_title((String) (comments.getJSONObject(i)
						.optString("article_title", "")));
				vo.setArticle_id((String) (comments.getJSONObject(i).optString(
						"article_id", "")));
				vo.setType((int) comments.getJSONObject(i).optInt("type", 0));
				vo.setContent((String) (comments.getJSONObject(i).optString(
						"content", "")));
				vo.setComment_mlid((int) comments.getJSONObject(i).optInt(
						"comment_mlid", 0));
				vo.setComment_nickname((String) (comments.getJSONObject(i)
						.optString("comment_nickname", "").replace("\n", "")));
				vo.setComment_head_pic((String) (comments.getJSONObject(i)
						.optString("comment_head_pic", "")));
				vo.setReply_mlid((int) comments.getJSONObject(i).optInt(
						"reply_mlid", 0));
				vo.setReply_nickname((String) (comments.getJSONObject(i)
						.optString("reply_nickname", "").replace("\n", "")));
				vo.setCreate_time((String) (comments.getJSONObject(i)
						.optString("create_time", "")));
				comment_vos.add(vo);
			}
		} catch (Exception e) {
		}
		return comment_vos;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearMessages();
	}

	// Saves {"listData":[]} as the current user's message cache, which parseMessages reads back as
	// an empty list. It runs on destroy as well as on both back paths, so a back press writes the
	// empty cache twice with the same outcome.
	static void clearMessages() {
		try {
			JSONArray messages = new JSONArray();
			JSONObject jsonObject;
			jsonObject = new JSONObject();
			jsonObject.put("listData", messages);
			DataLoader.saveMessageCache(jsonObject.toString(), UserSession
					.getInstance().getUserId());
		} catch (Exception e) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comic_message);
		listView = (ListView) findViewById(R.id.listView);

		rightButton.setVisibility(View.INVISIBLE);

		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);

		titleText.setText("我的消息");
		backButton.setOnClickListener(new BackClickListener(this));

		// The cached messages appear before any network call, so the list isn't blank while
		// loading. The catch covers anything thrown while reading the cache or setting the list.
		try {
			List messages = parseMessages(DataLoader.getMessageCache(UserSession
					.getInstance().getUserId()));
			adapter.setMessages(messages);
		} catch (Exception e) {
		}
		// The server's answer arrives through MessageLoadCallback, which overwrites what the cache
		// showed above.
		DataLoader.loadMessages(UserSession.getInstance().getUserId(),
				new MessageLoadCallback(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dot) {
		// Only a RESULT_OK result reaches the base class; other results are dropped here.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, dot);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key marks the messages read the same way BackClickListener does (set RESULT_OK,
		// empty the cache, finish), and the key still goes on to the base class afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			clearMessages();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
		default:
			break;
		}
	}

	/** The title's back button: the messages count as read. */
	static class BackClickListener implements View.OnClickListener {
		final ComicMessageActivity activity;

		BackClickListener(ComicMessageActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.setResult(RESULT_OK);
			clearMessages();
			activity.finish();
		}
	}

	/** The messages from the server: kept as the cache and shown. */
	static class MessageLoadCallback implements DataLoader.Callback {
		final ComicMessageActivity activity;

		MessageLoadCallback(ComicMessageActivity activity) {
			this.activity = activity;
		}

		public void onSuccess(String json) {
			// The raw server text is cached before parsing, so it is stored even if parseMessages
			// gets nothing out of it.
			DataLoader.saveMessageCache(json, UserSession.getInstance().getUserId());
			activity.adapter.setMessages(parseMessages(json));
		}

		/**
		 * On failure the list keeps whatever the cache supplied.
		 */
		public void onFailure(String message) {
			Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}
}
