package com.talsatec.mtll.activity.stress;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.db.MessageStore;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.model.ChatMessage;
import com.talsatec.mtll.util.AdStats;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.AnimationImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StressActivity extends SuperActivity {
	InputMethodManager inputMethodManager;

	RTPullListView messageList;

	EditText inputEdit;

	MediaPlayer player;

	AnimationImageView animationImage;
	String inputText;
	private String storedPassword;
	String password;
	private boolean passwordMode;
	private boolean isPasswordVia;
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
	private boolean isMessageTips;
	int offset = 0;
	private final int pageSize = 30;
	
	List messages = new ArrayList();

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
		if (passwordMode) {
			message.setId(-1);
			messages.add(message);
			if (TextUtils.isEmpty(password)) {
				// First entry: ask the user to confirm the new password
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View view = LayoutInflater.from(this).inflate(R.layout.stress_password_switch_dialog, null);
				((TextView) view.findViewById(R.id.stress_switch_prompt_text))
						.setText("您确定要将“" + inputText + "”设置为密聊密码吗？");
				builder.setView(view);
				builder.setNegativeButton("取消", new PasswordCancelListener(this));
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
					FileUtils.writeBytes(inputText.getBytes(), PathUtils.getPasswordPath());
					reply.setContent("您的口令设置成功，欢迎开启密聊之门，将为您打开秘境！");
					new SetPasswordTask(this).execute();
					inputEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

					EventTracker.onEvent(StressActivity.this, "chat_set_password");
				} else {
					reply.setContent("口令验证错误，请您重新设置！");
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
			new ClearPasswordTask(this).execute();
			inputEdit.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
			AdStats.report(StressActivity.this, "1", "" + UserManager.getInstance().getUserId());

			EventTracker.onEvent(StressActivity.this, "chat_password_via");
		} else {
			message.setId(messageStore.insert(message));
			messages.add(message);
			adapter.notifyDataSetChanged();
			messageList.post(new Runnable() {

				public void run() {
					messageList.setSelection(adapter.getCount() - 1);
				}
			});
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

		messages = messageStore.load(pageSize, messageStore.getCount() - messages.size()
				- pageSize);
		inflater = LayoutInflater.from(this);
		backButton = (TextView) this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new TitleBackListener(this));
		titleText = (TextView) findViewById(R.id.titleText);
		messageList = (RTPullListView) findViewById(R.id.message_list);
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				messageList.setOverScrollMode(RTPullListView.OVER_SCROLL_NEVER);
			} catch (Exception ex) {
			}
		}
		messageList.setRefreshListener(new ListScrollListener(this));

		adapter = new MessageAdapter(this);
		messageList.setBaseAdapter(adapter);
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

		storedPassword = FileUtils.readString(PathUtils.getPasswordPath());
		if (TextUtils.isEmpty(storedPassword)) {
			passwordMode = true;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lockIcon
					.getLayoutParams();
			layoutParams.bottomMargin = inputBar.getHeight();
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

	public void back() {
		Intent i = new Intent();
		i.putExtra("is2main", true);
		i.putExtra("is_password_via", true);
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

}
