/*
 * Runs a chat with a secretary bot that is also the way into a password-protected secret chat.
 * onCreate loads the newest page of stored lines into the shared messages list, which
 * MessageAdapter draws and ListScrollListener extends backwards. sendMessage sends each typed line
 * one of three ways: password set-up while no password file exists, unlocking when a launch extra
 * allows it and the line equals the stored password, or an ordinary line that is stored and sent
 * through SendMessageTask. Set-up takes two equal entries, confirmed first in a dialog, before the
 * password is written to the password file. Tasks change the list only in onPostExecute on the
 * main thread, and back() reports to the caller whether unlocking happened.
 */
package com.talsatec.mtll.activity.stress;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.db.MessageStore;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.model.ChatMessage;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.HttpHelper;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.AnimationImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StressActivity extends SuperActivity {
	InputMethodManager inputMethodManager;

	RTPullListView messageList;

	EditText inputEdit;

	MediaPlayer player;

	AnimationImageView animationImage;
	/**
	 * Last trimmed line sent; PasswordConfirmListener reads it as the candidate password, so it
	 * must be set before the confirm dialog appears.
	 */
	String inputText;
	/**
	 * Content of the password file read in onCreate; empty means no password exists, which turns
	 * on passwordMode; SetPasswordTask replaces it with the confirmed entry.
	 */
	private String storedPassword;
	/**
	 * First entry during set-up: empty means the next line is a first entry, otherwise the next
	 * line is compared with it.
	 */
	String password;
	/**
	 * True while no password is stored; sendMessage then treats every line as part of password
	 * set-up.
	 */
	private boolean passwordMode;
	/**
	 * Launch extra; a line equal to storedPassword unlocks only when this or isMessageTips is
	 * true.
	 */
	private boolean isPasswordVia;
	/**
	 * Set by ClearPasswordTask just before back(), which returns it as is_password_via.
	 */
	private boolean passwordVerified;
	private ImageView lockIcon;
	LinearLayout passwordBar;

	MessageStore messageStore;
	private AudioManager audioManager;
	LayoutInflater inflater;

	MessageAdapter adapter;

	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private TextView titleText;
	private TextView backButton;
	private LinearLayout inputBar;
	/**
	 * Launch extra that also makes onCreate send a fixed opening line to the secretary.
	 */
	private boolean isMessageTips;
	int offset = 0;
	/**
	 * Lines per page, both for the first load in onCreate and for each pull in ListScrollListener.
	 */
	private final int pageSize = 30;
	
	/**
	 * Shared by the activity, MessageAdapter and the tasks, oldest line first; entries given id -1
	 * are only shown and never inserted into MessageStore.
	 */
	List messages = new ArrayList();

	/**
	 * Takes the trimmed input and clears the field; blank or whitespace-only input returns at once
	 * and leaves the field unchanged.
	 */
	public void sendMessage() {
		Editable edit = inputEdit.getText();
		if (edit == null || edit.toString().trim().length() == 0) {
			return;
		}
		inputText = edit.toString().trim();
		inputEdit.setText("");

		final ChatMessage message = new ChatMessage();
		message.setType(1);
		message.setContent(inputText);
		message.setTime(System.currentTimeMillis());
		message.setStatus(1);
		message.setUserType(1);
		// Password lines get id -1, so they stay on screen but never reach MessageStore or the
		// secretary.
		if (passwordMode) {
			message.setId(-1);
			messages.add(message);
			// An empty password means this is the first entry. Example: "abc" opens the dialog;
			// after confirming, a second "abc" sets the password, while "abd" clears password so
			// the next line starts over.
			if (TextUtils.isEmpty(password)) {
				// First entry: ask the user to confirm the new password
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View view = LayoutInflater.from(this).inflate(R.layout.stress_password_switch_dialog, null);
				((TextView) view.findViewById(R.id.stress_switch_prompt_text))
						.setText("您确定要将“" + inputText + "”设置为密聊密码吗？");
				builder.setView(view);
				// Cancel turns the line into an ordinary one, stored and sent; confirm keeps it as
				// the candidate and asks for it again.
				builder.setNegativeButton("取消", new PasswordCancelListener(this, message));
				builder.setPositiveButton("确定", new PasswordConfirmListener(this));
				builder.show();
			} else {
				// Second entry: verify it against the first one
				ChatMessage reply = new ChatMessage();
				reply.setType(1);
				reply.setTime(System.currentTimeMillis());
				reply.setStatus(2);
				reply.setUserType(1);
				if (inputText.equals(password)) {
					// The file is written before SetPasswordTask leaves password mode, so the next
					// onCreate reads the new password.
					FileUtils.writeBytes(inputText.getBytes(), PathUtils.getPasswordPath());
					reply.setContent("您的口令设置成功，欢迎开启密聊之门，将为您打开秘境！");
					new SetPasswordTask(this).execute();
					inputEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

					EventTracker.onEvent(StressActivity.this, "chat_set_password");
				} else {
					reply.setContent("口令验证错误，请您重新设置！");
					// Clearing password makes the next line count as a first entry again.
					password = "";
					inputEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
					lockIcon.setImageResource(R.drawable.stress_image_unlock);
					passwordBar.setVisibility(View.VISIBLE);
				}
				reply.setId(-1);
				messages.add(reply);
			}
		} else if ((isMessageTips || isPasswordVia) && inputText.equals(storedPassword)) {
			message.setId(-1);
			messages.add(message);
			// ClearPasswordTask adds the confirmation reply and then ends the screen through
			// back().
			new ClearPasswordTask(this).execute();
			inputEdit.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
			AdStats.report(StressActivity.this, "1", "" + UserManager.getCurrentUser().getUserId());

			EventTracker.onEvent(StressActivity.this, "chat_password_via");
		} else {
			// The ordinary line is stored first so the callback can update its row by id.
			message.setId(messageStore.insert(message));
			messages.add(message);
			adapter.notifyDataSetChanged();
			messageList.post(new Runnable() {

				public void run() {
					messageList.setSelection(adapter.getCount() - 1);
				}
			});
			// When the secretary answers, the callback writes status 1 for this row in
			// MessageStore; the reply itself is added by SendMessageTask.
			new SendMessageTask(this, new Callback() {

				public void doPostExecute(Object result) {
					boolean isSuccess = (Boolean) result;
					if (isSuccess) {
						message.setStatus(1);
						messageStore.updateStatus(message.getId(), 1);
					}
					adapter.notifyDataSetChanged();
					messageList.post(new Runnable() {

						public void run() {
							messageList.setSelection(adapter.getCount() - 1);
						}
					});
				}

			}).execute(inputText);

			EventTracker.onEvent(this, "chat_message_send_count");
			EventTracker.onEvent(this, "chat_message_send_xiaomei");
			EventTracker.onEvent(this, "chat_message_send_text");

		}
		// Shared by all three paths; posting the selection waits until the list has laid out the
		// new rows before it jumps to the last one.
		adapter.notifyDataSetChanged();
		messageList.post(new Runnable() {

			public void run() {
				messageList.setSelection(adapter.getCount() - 1);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stress_activity_view);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		messageStore = new MessageStore(this);
		isMessageTips = getIntent().getBooleanExtra("is_message_tips", false);
		isPasswordVia = getIntent().getBooleanExtra("is_password_via", false);

		// messages is still empty here, so the offset is count minus pageSize; with 45 stored
		// lines it is 15, and the 30 newest lines are loaded.
		messages = messageStore.load(pageSize, messageStore.getCount() - messages.size()
				- pageSize);
		inflater = LayoutInflater.from(this);
		backButton = (TextView) this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new TitleBackListener(this));
		titleText = (TextView) findViewById(R.id.titleText);
		messageList = (RTPullListView) findViewById(R.id.message_list);
		// Over-scroll is switched off only on Gingerbread or later; any exception from the call is
		// ignored.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				messageList.setOverScrollMode(RTPullListView.OVER_SCROLL_NEVER);
			} catch (Exception ex) {
			}
		}
		messageList.setRefreshListener(new ListScrollListener(this));

		adapter = new MessageAdapter(this);
		messageList.setBaseAdapter(adapter);
		// Jumps to the end so the newest lines are visible on opening.
		messageList.setSelection(adapter.getCount());
		inputBar = (LinearLayout) findViewById(R.id.input_bar);

		inputEdit = (EditText) findViewById(R.id.stress_input);
		findViewById(R.id.stress_send).setOnClickListener(new ChatClickListener(this));
		passwordBar = (LinearLayout) findViewById(R.id.stress_password_bar);
		passwordBar.setOnClickListener(new PasswordClickListener(this));
		lockIcon = (ImageView) findViewById(R.id.stress_lock_icon);

		backButton.setVisibility(View.VISIBLE);
		titleText.setText("美聊小秘书");

		// All stored messages are already shown, nothing more to pull
		if (messageStore.getCount() <= messages.size()) {
			messageList.disableRefresh();
		}

		// On the first visit only, the welcome keyword goes to the secretary; the committed flag
		// stops it from being sent again, and the answer is still added by SendMessageTask.
		if (!MTApplication.getInstance().isStressAccessed()) {
			new SendMessageTask(this, new Callback() {

				public void doPostExecute(Object result) {
				}
			}).execute("ylg_welcome");

			MTApplication.getInstance().getEditor().putBoolean("stress_accessed", true).commit();
		}

		if (isMessageTips) {
			new SendMessageTask(this, new Callback() {

				public void doPostExecute(Object result) {
				}
			}).execute("笑话");
		}

		// An empty password file starts set-up mode, which shows the unlocked icon and the
		// password bar.
		storedPassword = FileUtils.readString(PathUtils.getPasswordPath());
		if (TextUtils.isEmpty(storedPassword)) {
			passwordMode = true;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lockIcon
					.getLayoutParams();
			layoutParams.bottomMargin = inputBar.getHeight();
			// Only this second assignment counts: the lock icon sits 50dp, converted to pixels,
			// above the bottom.
			layoutParams.bottomMargin = DensityUtil.dip2px(StressActivity.this, 50);
			lockIcon.setLayoutParams(layoutParams);
			lockIcon.setImageResource(R.drawable.stress_image_unlock);
			passwordBar.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	/**
	 * Result code 0 with is2main and is_password_via tells the caller whether the secret chat was
	 * opened.
	 */
	public void back() {
		Intent i = new Intent();
		i.putExtra("is2main", true);
		i.putExtra("is_password_via", passwordVerified);
		setResult(0, i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1,
						AudioManager.FLAG_SHOW_UI);
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_UP: {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1,
						AudioManager.FLAG_SHOW_UI);
				return true;
			}
			case KeyEvent.KEYCODE_BACK: {
				back();
				break;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (player != null) {
			player.stop();
		}
		super.onPause();
	}


	/** The secretary's answer to a line: {"type":1 text, 2 picture (url), 3 web page (url),"content"}. */
	static final String CHAT_URL = "http://api.example:9080/mtllchat";

	/** Told when a line to the secretary is done: result is a Boolean, true when it was answered. */
	interface Callback {
		void doPostExecute(Object result);
	}

	/**
	 * Sends a line (params[0]) to the secretary and adds her answer below it (status 2, stored);
	 * then the callback learns whether it was answered.
	 */
	static class SendMessageTask extends AsyncTask<String, Void, Boolean> {
		final StressActivity activity;
		final Callback callback;
		ChatMessage reply;

		SendMessageTask(StressActivity activity, Callback callback) {
			this.activity = activity;
			this.callback = callback;
		}

		/**
		 * Sends the line as the msg parameter of a GET request; a null response gives false and no
		 * reply.
		 */
		protected Boolean doInBackground(String... params) {
			Bundle query = new Bundle();
			query.putString("msg", params[0]);
			String json = HttpHelper.request(CHAT_URL, "GET", query);
			if (json == null) {
				return false;
			}
			try {
				JSONObject answer = new JSONObject(json);
				reply = new ChatMessage();
				// type defaults to 1 when it is missing, but content is required; without it a
				// JSONException clears reply and the result is false.
				reply.setType(answer.optInt("type", 1));
				reply.setContent(answer.getString("content"));
				reply.setTime(System.currentTimeMillis());
				reply.setStatus(2);
				reply.setUserType(1);
				return true;
			} catch (JSONException e) {
				reply = null;
				return false;
			}
		}

		/**
		 * Runs on the main thread: the reply is stored and appended before the callback runs, so
		 * the callback's refresh already includes it.
		 */
		protected void onPostExecute(Boolean result) {
			if (reply != null) {
				reply.setId(activity.messageStore.insert(reply));
				activity.messages.add(reply);
			}
			callback.doPostExecute(result);
			activity.adapter.notifyDataSetChanged();
			activity.messageList.setSelection(activity.adapter.getCount() - 1);
		}
	}

	/** The password is set: the chat leaves the password mode. */
	static class SetPasswordTask extends AsyncTask<Void, Void, Void> {
		final StressActivity activity;

		SetPasswordTask(StressActivity activity) {
			this.activity = activity;
		}

		protected Void doInBackground(Void... params) {
			// Only the preference flag is committed in the background; the password file was
			// already written by sendMessage.
			MTApplication.getUserManager().getEditor().putBoolean(AppPreferences.KEY_PASSWORD_ENABLED, true).commit();
			return null;
		}

		protected void onPostExecute(Void result) {
			// Adopts the confirmed entry as storedPassword; with passwordMode false, later lines
			// take the unlock or ordinary path.
			activity.storedPassword = activity.password;
			activity.passwordMode = false;
			activity.passwordBar.setVisibility(View.GONE);
			activity.lockIcon.setVisibility(View.GONE);
		}
	}

	/** The stored password was entered: the secret chat opens (the caller is told on the way back). */
	static class ClearPasswordTask extends AsyncTask<Void, Void, Void> {
		final StressActivity activity;

		ClearPasswordTask(StressActivity activity) {
			this.activity = activity;
		}

		/**
		 * Nothing is done off the main thread; all the work is in onPostExecute.
		 */
		protected Void doInBackground(Void... params) {
			return null;
		}

		protected void onPostExecute(Void result) {
			ChatMessage reply = new ChatMessage();
			reply.setType(1);
			reply.setContent("口令正确，正在为您打开秘境！");
			reply.setTime(System.currentTimeMillis());
			reply.setStatus(2);
			reply.setUserType(1);
			reply.setId(-1);
			activity.messages.add(reply);
			activity.adapter.notifyDataSetChanged();
			// Set before back() so that the result carries is_password_via true.
			activity.passwordVerified = true;
			activity.back();
		}
	}

	/**
	 * The conversation: the user's lines on the right, the secretary's (status 2) on the left, each
	 * beside its head; a picture shows small and opens full size, a web page opens in the browser
	 * screen. A head opens its settings.
	 */
	static class MessageAdapter extends BaseAdapter {
		final StressActivity activity;

		MessageAdapter(StressActivity activity) {
			this.activity = activity;
		}

		public int getCount() {
			return activity.messages.size();
		}

		public Object getItem(int position) {
			return activity.messages.get(position);
		}

		/**
		 * The position doubles as the id, because rows with id -1 are not unique.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row on every call from the message's status and type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMessage message = (ChatMessage) getItem(position);
			// Status 2 marks the secretary's lines; every other status is drawn as the user's own.
			boolean fromSecretary = message.getStatus() == 2;
			int pad = DensityUtil.dip2px(activity, 8);
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(pad, pad, pad, pad);
			row.setGravity(fromSecretary ? Gravity.LEFT : Gravity.RIGHT);

			ImageView head = new ImageView(activity);
			int headSize = DensityUtil.dip2px(activity, 40);
			head.setLayoutParams(new LinearLayout.LayoutParams(headSize, headSize));
			// A head saved as a file is used first; otherwise the default head resource from
			// UserManager is shown.
			Bitmap headBitmap = BitmapUtils.decodeFile(fromSecretary ? PathUtils.getOtherHeadPath() : PathUtils.getMyHeadPath());
			if (headBitmap != null) {
				head.setImageBitmap(headBitmap);
			} else {
				head.setImageResource(fromSecretary ? MTApplication.getUserManager().getOtherHead(activity).getResourceId()
						: MTApplication.getUserManager().getMyHead(activity).getResourceId());
			}
			// Settings receive 2 for the secretary's head and 1 for the user's, with request code
			// 2.
			final int userType = fromSecretary ? 2 : 1;
			head.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, StressSettingActivity.class);
					intent.putExtra("user_type", userType);
					activity.startActivityForResult(intent, 2);
				}
			});

			View content;
			// Type 2 content is an image address loaded by Glide; StressPictureActivity receives
			// the same string and downloads it if it starts with http.
			if (message.getType() == 2) {
				ImageView picture = new ImageView(activity);
				int size = DensityUtil.dip2px(activity, 120);
				picture.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Glide.with(activity).load(message.getContent()).into(picture);
				picture.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(activity, StressPictureActivity.class);
						intent.putExtra("image_path", message.getContent());
						activity.startActivity(intent);
					}
				});
				content = picture;
			} else {
				TextView text = new TextView(activity);
				text.setText(message.getContent());
				text.setTextSize(16);
				text.setTextColor(activity.getResources().getColor(R.color.stress_message_text));
				text.setBackgroundColor(activity.getResources().getColor(
						fromSecretary ? R.color.stress_message_received : R.color.stress_message_sent));
				text.setPadding(pad, pad, pad, pad);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0);
				params.leftMargin = pad;
				params.rightMargin = pad;
				text.setLayoutParams(params);
				// Type 3 content is a web address, underlined and opened in StressWebsiteActivity.
				if (message.getType() == 3) {
					text.getPaint().setUnderlineText(true);
					text.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(activity, StressWebsiteActivity.class);
							intent.putExtra("url", message.getContent());
							activity.startActivity(intent);
						}
					});
				}
				content = text;
			}
			// The order of the children puts the head on the outer side: first for the secretary
			// on the left, last for the user on the right.
			if (fromSecretary) {
				row.addView(head);
				row.addView(content);
			} else {
				row.addView(content);
				row.addView(head);
			}
			return row;
		}
	}

	/** Pulling the list down shows the page of older lines; touching it closes the keyboard. */
	static class ListScrollListener implements RTPullListView.RefreshListener {
		final StressActivity activity;

		ListScrollListener(StressActivity activity) {
			this.activity = activity;
		}

		/**
		 * Loads the page just before the oldest shown line: with 100 stored and 30 shown, 30 lines
		 * from offset 40 are prepended, and selecting older.size() keeps the former top line in
		 * place.
		 */
		public void onRefresh() {
			List older = activity.messageStore.load(activity.pageSize,
					activity.messageStore.getCount() - activity.messages.size() - activity.pageSize);
			activity.messages.addAll(0, older);
			activity.adapter.notifyDataSetChanged();
			activity.messageList.resetState();
			activity.messageList.setSelection(older.size());
			// Once every stored line is shown, pulling is switched off, as it is in onCreate.
			if (activity.messageStore.getCount() <= activity.messages.size()) {
				activity.messageList.disableRefresh();
			}
		}

		public void onTouch() {
			activity.inputMethodManager.hideSoftInputFromWindow(activity.inputEdit.getWindowToken(), 0);
		}
	}

	/** Not a password: the line is stored and goes to the secretary as an ordinary one. */
	static class PasswordCancelListener implements DialogInterface.OnClickListener {
		final StressActivity activity;
		final ChatMessage message;

		PasswordCancelListener(StressActivity activity, ChatMessage message) {
			this.activity = activity;
			this.message = message;
		}

		/**
		 * The line is already on screen with id -1; it now gets a stored id and goes to the
		 * secretary, whose answer is appended when it arrives.
		 */
		public void onClick(DialogInterface dialog, int which) {
			message.setId(activity.messageStore.insert(message));
			new SendMessageTask(activity, new Callback() {

				public void doPostExecute(Object result) {
				}
			}).execute(message.getContent());
			dialog.dismiss();
		}
	}

	/** This password: it is asked for once more to be sure. */
	static class PasswordConfirmListener implements DialogInterface.OnClickListener {
		final StressActivity activity;

		PasswordConfirmListener(StressActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Keeping the candidate makes password non-empty, so the next sendMessage takes the
			// second-entry branch.
			activity.password = activity.inputText;
			ChatMessage reply = new ChatMessage();
			reply.setType(1);
			reply.setContent("请再输入一次口令进行确认。");
			reply.setTime(System.currentTimeMillis());
			reply.setStatus(2);
			reply.setUserType(1);
			reply.setId(-1);
			activity.messages.add(reply);
			activity.adapter.notifyDataSetChanged();
			activity.messageList.setSelection(activity.adapter.getCount() - 1);
			dialog.dismiss();
		}
	}

	static class TitleBackListener implements View.OnClickListener {
		final StressActivity activity;

		TitleBackListener(StressActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.back();
		}
	}

	static class ChatClickListener implements View.OnClickListener {
		final StressActivity activity;

		ChatClickListener(StressActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.sendMessage();
		}
	}

	/** The password bar: the cursor goes to the input, where the password is typed and sent. */
	static class PasswordClickListener implements View.OnClickListener {
		final StressActivity activity;

		PasswordClickListener(StressActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Only the hint, focus and keyboard change; the password is still sent with the normal
			// send button.
			activity.inputEdit.setHint("请输入密聊口令");
			activity.inputEdit.requestFocus();
			activity.inputMethodManager.showSoftInput(activity.inputEdit, 0);
		}
	}
}
