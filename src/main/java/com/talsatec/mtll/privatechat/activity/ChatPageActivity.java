/*
 * Runs a one-to-one chat screen on the Gotye messaging API. It loads the stored history with the
 * partner, shows it through MessageAdapter, and sends text, images, voice recordings and name
 * cards, appending each sent message to the same list. The messages list and the parallel
 * messageTimes list are shared by the send paths, the refresh listener and the delegate's
 * callbacks, and changes to messages are followed by updateMessageTimes and notifyDataSetChanged
 * so the two stay the same length. The emoji and "more" panels share the input area with the soft
 * keyboard: a panel asked for while the keyboard is up is remembered in pendingPanel and opened
 * once KeyboardLayout reports the keyboard hidden. Voice recording is driven from onTouchEvent,
 * and ChartletHandlerCallback receives the API events that onCreate registers and onDestroy
 * removes.
 */
package com.talsatec.mtll.privatechat.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeMessageType;
import com.gotye.api.GotyeUser;
import com.gotye.api.WhineMode;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.stress.RTPullListView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.emoji.EmojiFragmentAdapter;
import com.talsatec.mtll.main.emoji.EmojiPageData;
import com.talsatec.mtll.main.emoji.EmojiPageRegistry;
import com.talsatec.mtll.main.dialog.PhotoSourcePopup;
import com.talsatec.mtll.main.manager.ChatTimeUtil;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.CardInfo;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.AnimationImageView;
import com.talsatec.mtll.view.KeyboardLayout;
import com.talsatec.mtll.privatechat.adapter.ChatMessageRows;

import java.util.ArrayList;
import java.util.List;

public class ChatPageActivity extends GotyeActivity implements View.OnClickListener
{
	/**
	 * Request codes matched in onActivityResult; the gallery screen is started with the literal 3,
	 * which equals REQUEST_IMAGE_GALLERY.
	 */
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_LOCAL = 2;
	private static final int REQUEST_IMAGE_GALLERY = 3;
	private static final int REQUEST_NAME_CARD = 20;
	/**
	 * Values of pendingPanel; 0 means no panel is waiting for the keyboard to close.
	 */
	private static final int PANEL_FACE = 1;
	private static final int PANEL_MORE = 2;
	/**
	 * States of touchState: a press starts recording only in READY and a release is handled only
	 * in RECORDING, so a release whose press began outside the talk button is ignored.
	 */
	private static final int READY = 1;
	private static final int RECORDING = 2;
	private int touchState = READY;
	private static final int REQUEST_PICK_PHOTO = 23;

	MediaPlayer mediaPlayer;
	Handler handler = new Handler();

	// from whether NearMan
	String sourceType;

	String pendingImagePath;
	/**
	 * Messages in display order; replaced outright on load and refresh, appended to on send and
	 * receive.
	 */
	List messages = new ArrayList();// GOTYE:List<GotyeMessage>
	GotyeUser loginUser;
	GotyeUser chatUser;
	PopupWindow copyPopup;
	int pendingPanel = 0;
	private boolean isTempTalk;
	UserInfo chatUserInfo;
	/**
	 * True while KeyboardLayout reports the keyboard shown; the panel buttons then defer opening a
	 * panel until it hides.
	 */
	boolean switchingPanel = false;
	int pendingCount = 0;
	/**
	 * File the camera result is read from; kept across recreation through onSaveInstanceState so
	 * the camera result can still find it.
	 */
	private String cameraImagePath;
	/**
	 * Time labels, one per entry of messages at the same index; rebuilt by updateMessageTimes and
	 * handed to the row binder by the adapter.
	 */
	List messageTimes = new ArrayList();

	RTPullListView messageListView;
	MessageAdapter messageAdapter;
	EditText inputEditText;
	LinearLayout morePanel;
	LinearLayout facePanel;
	private TextView holdToTalkButton;
	private LinearLayout cameraItem, galleryItem, nameCardItem;
	InputMethodManager inputMethodManager;
	private KeyboardLayout keyboardLayout;
	FrameLayout emojiPagerContainer;
	private LinearLayout emojiGridLayout;
	private LinearLayout recordingTipLayout;
	EmojiFragmentAdapter emojiAdapter;
	AnimationImageView recordingAnimationView;

	private LinearLayout recordingIconLayout;
	private LinearLayout sendHintLayout;
	private LinearLayout cancelHintLayout;
	private View recordingOverlay;
	TextView sendButton;
	private TextView plusButton;
	ImageView faceToggleButton;
	private ImageView voiceToggleIcon;
	ImageView volumeIcon;

	/**
	 * A value of 0 stops onTouchEvent from starting a recording; this class never assigns it after
	 * initialisation.
	 */
	public int voiceState = -1;
	private AudioManager audioManager;
	private LayoutInflater inflater;

	private TextView backButton;
	private TextView addFriendButton;

	private TextView titleView;
	LayoutInflater layoutInflater;

	/**
	 * Builds the tab strip under the emoji pager: one tab per registered page, then a final
	 * management tab. Clearing the layout first lets it be rebuilt without duplicate tabs. A page
	 * of type 0 takes its icon from a drawable resource and type 1 from a file path; any other
	 * type leaves the icon empty. Each tab carries its page index, which CropCancelListener passes
	 * to showEmojiPage.
	 */
	private void initEmojiPanel()
	{
		emojiGridLayout.removeAllViews();
		for (int i = 0; i < EmojiPageRegistry.getPages().size(); i++)
		{
			EmojiPageData page = (EmojiPageData) EmojiPageRegistry.getPages().get(i);
			View layout = layoutInflater.inflate(R.layout.main_info_emoji, null);
			ImageView image = (ImageView) layout.findViewById(R.id.info_emoji_image);
			Bitmap bmp = null;
			if (page.getType() == 0)
				bmp = BitmapFactory.decodeResource(getResources(), page.getResId());
			else if (1 == page.getType())
				bmp = BitmapUtils.decodeFile(page.getPath());
			image.setImageBitmap(bmp);
			layout.setOnClickListener(new CropCancelListener(this, i));
			emojiGridLayout.addView(layout);
		}
		// The extra tab after the pages has no index; its listener only shows a toast.
		View layout = layoutInflater.inflate(R.layout.main_info_emoji, null);
		ImageView image = (ImageView) layout.findViewById(R.id.info_emoji_image);
		LinearLayout mask = (LinearLayout) layout.findViewById(R.id.info_emoji_mask);
		image.setImageResource(R.drawable.manager);
		mask.setBackgroundResource(R.drawable.pad_holo__panel);
		layout.setOnClickListener(new CropConfirmListener(this));
		emojiGridLayout.addView(layout);
	}

	/**
	 * Turns a picked image's Uri into a file path and hands it to sendImage, which does the
	 * copying and sending.
	 */
	private void sendImageFromUri(Uri uri)
	{
		String fileName = null;
		// URIs with an authority are resolved through the content resolver's DATA column. URIs
		// without one are used as a plain file path. A null or empty cursor stops with a toast, and
		// nothing is sent.
		if (!TextUtils.isEmpty(uri.getAuthority()))
		{
			// Only the DATA column is requested; it holds the file path read below.
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaColumns.DATA }, null, null, null);
			if (null == cursor)
			{
				Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!cursor.moveToFirst())
			{
				cursor.close();
				Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
				return;
			}
			fileName = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
		}
		else
		{
			fileName = uri.getPath();
		}

		sendImage(fileName);
	}

	// maps the recording volume level to one of the volume icons
	static void updateVolumeIcon(ChatPageActivity activity, double volume)
	{
		// The level is truncated to int, so 3.7 picks case 3; level 6 leaves the current icon as
		// it is, and anything above 6 or below 0 takes the default icon.
		switch ((int) volume)
		{
			case 0:
				activity.volumeIcon.setImageResource(2130837664);
				break;
			case 1:
				activity.volumeIcon.setImageResource(2130837665);
				break;
			case 2:
				activity.volumeIcon.setImageResource(2130837666);
				break;
			case 3:
				activity.volumeIcon.setImageResource(2130837667);
				break;
			case 4:
				activity.volumeIcon.setImageResource(2130837668);
				break;
			case 5:
				activity.volumeIcon.setImageResource(2130837669);
				break;
			case 6:
				break;
			default:
				activity.volumeIcon.setImageResource(2130837670);
				break;
		}
	}

	/**
	 * Shows the single shared "复制" popup above a long-pressed text. The popup is built on first
	 * use and reused afterwards; each call attaches a new dismiss listener for the current text,
	 * whose constructor keeps that text pressed until the popup closes. Direction 0 is used for
	 * the user's own messages: the popup's left edge sits 130dp in from the right screen edge, for
	 * example x = 1080 − 390 = 690 px at 3 px per dp; otherwise it sits 80dp from the left. In
	 * both cases it sits 40dp, its own height, above the text's top.
	 */
	static void showCopyPopup(ChatPageActivity activity, TextView view, int direction)
	{
		if (activity.copyPopup == null)
		{
			TextView copyText = new TextView(activity);
			copyText.setText("复制");
			copyText.setBackgroundResource(2130838185);
			copyText.setTextColor(-1);
			copyText.setGravity(1);
			copyText.setPadding(0, DensityUtil.dip2px(activity, 5.0F), 0, 0);
			copyText.setOnClickListener(activity);
			activity.copyPopup = new PopupWindow(copyText, DensityUtil.dip2px(activity, 50.0F),
					DensityUtil.dip2px(activity, 40.0F), true);
			activity.copyPopup.setFocusable(true);
			activity.copyPopup.setOutsideTouchable(true);
			activity.copyPopup.setBackgroundDrawable(new BitmapDrawable());
			// This replaces the activity listener set a few lines up, so a tap on the popup copies
			// the text instead of reaching the activity's onClick.
			copyText.setOnClickListener(new CopyClickListener(activity));
		}
		activity.copyPopup.update();
		activity.copyPopup.setOnDismissListener(new CopyPopupDismissListener(activity, view));
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (direction == 0)
		{
			int width = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			activity.copyPopup.showAtLocation(view, 0, width - DensityUtil.dip2px(activity, 130.0F),
					location[1] - DensityUtil.dip2px(activity, 40.0F));
		}
		else
		{
			activity.copyPopup.showAtLocation(view, 0, DensityUtil.dip2px(activity, 80.0F),
					location[1] - DensityUtil.dip2px(activity, 40.0F));
		}
	}

	/**
	 * Copies the chosen image to a fresh path, sends it as an image message and appends it to the
	 * list whatever the send result. Non-GIF images are decoded and saved again through
	 * BitmapUtils, while GIFs are copied unchanged. The list, its time labels and the adapter are
	 * updated together so the new row appears at once.
	 */
	private void sendImage(String fileName)
	{
		String ImgSavedPath = PathUtils.createImagePath(null);

		if (BitmapUtils.TYPE_GIF != BitmapUtils.getImageType(fileName))
		{
			Bitmap bitmap = BitmapUtils.decodeFile(fileName);
			BitmapUtils.saveBitmap(bitmap, ImgSavedPath);
		}
		else
		{
			FileUtils.copyFile(fileName, ImgSavedPath);
		}

		GotyeMessage message = GotyeMessage.createImageMessage(loginUser, chatUser, ImgSavedPath);
		int sendResult = api.sendMessage(message);
		pendingImagePath = ImgSavedPath;
		messages.add(message);
		updateMessageTimes();
		messageAdapter.notifyDataSetChanged();
		if (sendResult != -1)
		{
			Toast.makeText(this, "发送失败.", Toast.LENGTH_SHORT).show();
		}
		EventTracker.onEvent(this, "chat_message_send_count", null);
		recordSendStat();
	}

	/**
	 * True only for a message the chat partner sent to the logged-in user, compared by user name;
	 * a null sender gives false. The delegate uses this to ignore messages that belong to other
	 * conversations.
	 */
	static boolean isFromChatUser(ChatPageActivity activity, GotyeMessage message)
	{
		return message.getSender() != null && activity.chatUser.getName().equals(message.getSender().getName())
				&& activity.loginUser.getName().equals(message.getReceiver().getName());
	}

	/**
	 * Sends the input's text as a text message, appends it, scrolls to it and clears the input; an
	 * empty input returns without sending.
	 */
	private void sendTextMessage()
	{
		Editable e = inputEditText.getText();
		if (null == e || e.length() == 0)
		{
			return;
		}
		final String content = e.toString();
		if (!TextUtils.isEmpty(content))
		{
			GotyeMessage message = GotyeMessage.createTextMessage(loginUser, chatUser, content);
			String extra = null;
			// The text after the first "#" and before any next one is attached as extra data:
			// "hi#abc#x" splits into hi, abc and x and attaches abc; "#abc" attaches abc; "abc#"
			// splits to just abc, because trailing empty strings are dropped, so nothing is
			// attached.
			if (content.contains("#"))
			{
				String reg = "#";
				String[] split = content.split(reg);
				if (split.length > 1)
				{
					extra = split[1];
				}
			}
			else if (content.contains("#"))
			{
				String reg = "#";
				String[] split = content.split(reg);
				if (split.length > 1)
				{
					extra = split[1];
				}
			}

			if (null != extra)
			{
				message.putExtraData(extra.getBytes());
			}

			// A status of -1 starts a login with the current user's name before the send.
			if (GotyeAPI.getInstance().isOnline() == -1)
			{
				GotyeAPI.getInstance().login(UserManager.getCurrentUser().getUserName(), null);
			}

			api.sendMessage(message);
			messages.add(message);
			updateMessageTimes();
			messageAdapter.notifyDataSetChanged();
			// Posted so the jump to the end runs after the list has taken in the new count.
			messageListView.post(new CropLoadCallback(this));

			EventTracker.onEvent(this, "chat_message_send_count", null);
			recordSendStat();
			EventTracker.onEvent(this, "chat_message_send_text", null);
		}
		inputEditText.setText("");
	}

	/**
	 * Any exception from the clipboard service ends in the failure toast instead of propagating.
	 */
	static void copyToClipboard(ChatPageActivity activity, String text)
	{
		try
		{
			((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
			Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex)
		{
			Toast.makeText(activity, "复制失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Drops focus from the input and hides the keyboard for its window; KeyboardLayout then
	 * reports the hide, which is what opens a pending panel.
	 */
	private void hideSoftInput()
	{
		inputEditText.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
	}

	/**
	 * SHOW_FORCED asks for the keyboard even when the input was not touched directly, as when the
	 * face panel is closed from its button.
	 */
	private void showSoftInput()
	{
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.requestFocus();
		inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Counts a sent message by where the chat was opened from, the "from" intent extra: "nearman",
	 * "friend", and anything else, null included, as a temporary friend.
	 */
	final void recordSendStat()
	{
		if ("nearman".equals(sourceType))
		{
			EventTracker.onEvent(this, "chat_message_send_nearman", null);
		}
		else if ("friend".equals(sourceType))
		{
			EventTracker.onEvent(this, "chat_message_send_friend", null);
		}
		else
		{
			EventTracker.onEvent(this, "chat_message_send_tempfriend", null);
		}
	}

	/**
	 * Rebuilds messageTimes with one label per message, each computed by ChatTimeUtil from the
	 * first message's date and that message's own date; a null or empty list leaves it empty. Call
	 * it after every change to messages, because the adapter reads the label at the row's
	 * position.
	 */
	final void updateMessageTimes()
	{
		messageTimes.clear();
		if (null != messages && messages.size() > 0)
		{
			long temp = ((GotyeMessage) messages.get(0)).getDate();
			for (int i = 0; i < messages.size(); i++)
			{
				GotyeMessage message = (GotyeMessage) messages.get(i);
				messageTimes.add(ChatTimeUtil.getTimeLabel(temp, message.getDate()));
			}
		}
	}

	/**
	 * Resets the cancel flag set by a release above the talk button, so the next recording is not
	 * discarded; onStopTalk calls it whenever it drops a recording.
	 */
	static boolean clearCancelRecord(ChatPageActivity activity)
	{
		activity.cancelRecord = false;
		return false;
	}

	/**
	 * Marks the keyboard as shown; the panel buttons then wait for it to hide instead of opening
	 * at once.
	 */
	static void startSwitchingPanel(ChatPageActivity activity)
	{
		activity.switchingPanel = true;
	}

	// opens the panel that was requested while the soft keyboard was being hidden
	static void finishSwitchingPanel(ChatPageActivity activity)
	{
		activity.switchingPanel = false;
		// The requested panel is shown 100 ms after the hide event, and only if its view exists.
		if (activity.pendingPanel == PANEL_FACE)
		{
			if (activity.facePanel != null)
			{
				new Handler().postDelayed(new DelayedFacePanelRunnable(activity), 100L);
			}
		}
		else if (activity.pendingPanel == PANEL_MORE && activity.morePanel != null)
		{
			new Handler().postDelayed(new DelayedMorePanelRunnable(activity), 100L);
		}
		// Cleared in every case so a later keyboard hide does not reopen a panel that nobody asked
		// for.
		activity.pendingPanel = 0;
	}

	/**
	 * Same steps as the button_back case of onClick: finish, then hide the keyboard.
	 */
	public void back(View view)
	{
		finish();
		hideSoftInput();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		int value = resultCode;
		// Other results return without handling and without calling
		// super.
		if (RESULT_OK == value)
		{
			// REQUEST_PICK_PHOTO takes the same Uri path as REQUEST_CODE_LOCAL but records no
			// tracking event.
			switch (requestCode)
			{
				case REQUEST_CODE_CAMERA:
					sendImage(cameraImagePath);
					EventTracker.onEvent(this, "chat_message_send_img_camera", null);
					break;
				case REQUEST_CODE_LOCAL:
					sendImageFromUri(intent.getData());
					EventTracker.onEvent(this, "chat_message_send_img_local", null);
					break;
				case REQUEST_IMAGE_GALLERY:
					// The gallery screen returns a serializable list of ImageItem under "Gallery";
					// each item is sent as its own image message and counted separately, so three
					// picks give three messages.
					if (intent != null && intent.getExtras() != null)
					{
						List dataList = (List) intent.getExtras().getSerializable("Gallery");
						int dataSize = dataList.size();
						for (int i = 0; i < dataSize; i++)
						{
							sendImage(((ImageItem) dataList.get(i)).getPath());
							EventTracker.onEvent(this, "chat_message_send_img_fav", null);
						}
						break;
					}
					break;
				case REQUEST_NAME_CARD:
					// The name card arrives as ready-made text and is sent as a plain text
					// message; an empty extra returns before super is called.
					String nameCardString = intent.getStringExtra("card_info");
					if (TextUtils.isEmpty(nameCardString))
					{
						return;
					}

					GotyeMessage message = GotyeMessage.createTextMessage(loginUser, chatUser, nameCardString);
					api.sendMessage(message);
					this.messages.add(message);
					updateMessageTimes();
					messageAdapter.notifyDataSetChanged();
					EventTracker.onEvent(this, "chat_message_send_count", null);
					recordSendStat();
					EventTracker.onEvent(this, "chat_message_send_namecard", null);
					break;
				case REQUEST_PICK_PHOTO:
					sendImageFromUri(intent.getData());
					break;
				default:
					break;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Stops any recording and playback started through the API before the screen closes.
		api.stopTalk();
		api.stopPlay();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;

		switch (v.getId())
		{
			case R.id.button_back:
			{
				finish();
				hideSoftInput();
			}
				break;

			case R.id.button_order:
			{
				// XOR with true negates isFriend, so only a partner who is not yet a friend gets
				// the confirmation dialog; LoadMosaicTask sends the request on 确定.
				if (UserManager.isFriend(this.chatUser.getName()) ^ true)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View dialogView = this.inflater.inflate(R.layout.main_dialog_order_btn, null);
					((TextView) dialogView.findViewById(R.id.text_dialog)).setText("您是否添加为好友？");
					builder.setView(dialogView);
					builder.setNegativeButton("取消", new SaveMosaicTask(this));
					builder.setPositiveButton("确定", new LoadMosaicTask(this));
					builder.show();
					EventTracker.onEvent(this, "chat_remporary_add_friend_bt");
					EventTracker.onEvent(this, "chat_addfriend_chatpage");
				}
			}
			break;

			// This view, voiceToggleIcon, switches between the hold-to-talk button and the text
			// input; both panels close first, the keyboard is hidden when voice takes over, and it
			// is shown again when text comes back.
			case R.id.emoji_toggle:
			{
				facePanel.setVisibility(View.GONE);
				morePanel.setVisibility(View.GONE);
				if (holdToTalkButton.getVisibility() != View.VISIBLE)
				{
					hideSoftInput();
					voiceToggleIcon.setImageResource(R.drawable.chat_ic_keyboardinput_normal);
					holdToTalkButton.setVisibility(View.VISIBLE);
					plusButton.setVisibility(View.INVISIBLE);
					inputEditText.setVisibility(View.INVISIBLE);
				}
				else
				{
					voiceToggleIcon.setImageResource(R.drawable.chat_ic_emoji_normal);
					holdToTalkButton.setVisibility(View.INVISIBLE);
					plusButton.setVisibility(View.VISIBLE);
					inputEditText.setVisibility(View.VISIBLE);
					this.showSoftInput();
				}
			}
			break;

			case R.id.button_add:
			{
				// Opens the more panel at once when the face panel was open or no keyboard is up;
				// while the keyboard is up the panel is recorded as pending and the keyboard is
				// hidden, and finishSwitchingPanel opens it later. Tapping again while it is open
				// does nothing.
				if (this.morePanel.getVisibility() != View.VISIBLE)
				{
					if (this.facePanel.getVisibility() == View.VISIBLE)
					{
						this.facePanel.setVisibility(View.GONE);
					}
					else if (this.switchingPanel)
					{
						this.pendingPanel = PANEL_MORE;
						this.hideSoftInput();
						break;
					}

					this.morePanel.setVisibility(View.VISIBLE);
					break;
				}
			}
			break;
			case R.id.button_switch_emoji:
			{
				voiceToggleIcon.setImageResource(R.drawable.chat_ic_emoji_normal);
				// Opening the face panel takes one of three routes: swap directly with an open
				// more panel, open after 100 ms, or wait for the keyboard to hide. A second tap
				// closes it and brings the keyboard back.
				if (facePanel.getVisibility() != View.VISIBLE)
				{
					if (this.morePanel.getVisibility() == View.VISIBLE)
					{
						this.facePanel.setVisibility(View.VISIBLE);
						this.morePanel.setVisibility(View.GONE);
					}
					else if (!this.switchingPanel)
					{
						Handler delayHandler = new Handler();
						Runnable r = new FacePanelRunnable(this);
						delayHandler.postDelayed(r, 100L);
					}
					else
					{
						this.pendingPanel = PANEL_FACE;
						this.hideSoftInput();
					}

					holdToTalkButton.setVisibility(View.INVISIBLE);
					plusButton.setVisibility(View.VISIBLE);
					inputEditText.setVisibility(View.VISIBLE);
				}
				else
				{
					inputEditText.setFocusable(true);
					facePanel.setVisibility(View.GONE);
					holdToTalkButton.setVisibility(View.INVISIBLE);
					plusButton.setVisibility(View.VISIBLE);
					inputEditText.setVisibility(View.VISIBLE);
					showSoftInput();
				}
			}
			break;
			case R.id.button_send_text:
			{
				this.sendTextMessage();
			}
			break;
			case R.id.button_camera:
			{
				// The target path is created before the popup so onActivityResult can send the
				// photo the camera writes there.
				this.cameraImagePath = PathUtils.createImagePath(null);

				new PhotoSourcePopup(this, messageListView, cameraImagePath);
				return;
			}

			case R.id.button_from_gallery:
			{
				intent = new Intent();
				intent.setClass(this, ChatPageSelectImgActivity.class);
				// 3 is REQUEST_IMAGE_GALLERY, whose result sends each picked image.
				this.startActivityForResult(intent, 3);
				this.facePanel.setVisibility(View.GONE);
				break;
			}

			case R.id.button_card:
			{
				intent = new Intent(this, NameCardActivity.class);
				this.startActivityForResult(intent, REQUEST_NAME_CARD);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Sets up the chat in a fixed order: restore the camera path, register the API delegate,
	 * resolve the partner and their profile, bind the views and listeners, load and filter the
	 * history, then start the profile refresh and build the emoji panel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			cameraImagePath = savedInstanceState.getString("cameraImagePath");
		}
		setContentView(R.layout.main_privatechat);

		delegate = new ChartletHandlerCallback(this);

		inflater = getLayoutInflater();

		loginUser = api.getLoginUser();
		// onDestroy removes this same delegate.
		api.addListener(delegate);

		// The "user" extra is required, since its name is read straight away; the API's detailed
		// copy then replaces it.
		chatUser = (GotyeUser) getIntent().getSerializableExtra("user");

		chatUser = api.getUserDetail(chatUser, false);

		chatUserInfo = UserManager.getUserInfo(chatUser.getName());
		isTempTalk = getIntent().getBooleanExtra("is_temp_talk", false);
		sourceType = getIntent().getStringExtra("from");
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		layoutInflater = LayoutInflater.from(this);

		backButton = (TextView) findViewById(R.id.button_back);
		titleView = (TextView) findViewById(R.id.text_title);
		addFriendButton = (TextView) findViewById(R.id.button_order);

		recordingTipLayout = (LinearLayout) findViewById(R.id.layout_record_tip);
		recordingIconLayout = (LinearLayout) findViewById(R.id.layout_record_icon);
		sendHintLayout = (LinearLayout) findViewById(R.id.layout_send_hint);
		cancelHintLayout = (LinearLayout) findViewById(R.id.layout_cancel_hint);
		recordingOverlay = findViewById(R.id.full_screen_overlay);
		volumeIcon = (ImageView) findViewById(R.id.icon_volume);

		keyboardLayout = (KeyboardLayout) findViewById(R.id.chat_keyboard);
		voiceToggleIcon = (ImageView)findViewById(R.id.emoji_toggle);
		holdToTalkButton = (TextView)findViewById(R.id.button_hold_to_talk);
		faceToggleButton = (ImageView)findViewById(R.id.button_switch_emoji);
		sendButton = (TextView)findViewById(R.id.button_send_text);
		plusButton = (TextView) findViewById(R.id.button_add);
		facePanel = (LinearLayout)findViewById(R.id.emoji_view);
		inputEditText = (EditText) findViewById(R.id.input_text_content);
		inputEditText.getInputExtras(true).putInt("SOGOU_EXPRESSION", 1);

		cameraItem = (LinearLayout)findViewById(R.id.button_camera);
		galleryItem = (LinearLayout)findViewById(R.id.button_from_gallery);
		nameCardItem = (LinearLayout)findViewById(R.id.button_card);
		messageListView = (RTPullListView)findViewById(R.id.message_list);

		// over-scroll mode is only available from API 9
		if (Integer.parseInt(Build.VERSION.SDK) >= 9)
		{
			try
			{
				messageListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
			catch (Exception ex)
			{
			}
		}

		// add click listeners
		backButton.setOnClickListener(this);
		addFriendButton.setOnClickListener(this);
		voiceToggleIcon.setOnClickListener(this);
		faceToggleButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		cameraItem.setOnClickListener(this);
		galleryItem.setOnClickListener(this);
		nameCardItem.setOnClickListener(this);

		holdToTalkButton.setOnTouchListener(new ProgressCallbackRunnable(this));

		keyboardLayout.setOnKeyboardStateListener(new CropInitRunnable(this));

		inputEditText.setOnFocusChangeListener(new InputFocusListener(this));
		inputEditText.addTextChangedListener(new InputTextWatcher(this));
		inputEditText.setOnClickListener(new InputClickListener(this));

		// set list view listener
		messageListView.setRefreshListener(new MessageListRefreshListener(this));
		// The byte argument is ignored by the constructor.
		messageAdapter = new MessageAdapter(this, (byte) 0);
		messageListView.setBaseAdapter(messageAdapter);

		// move to bottom
		messageListView.setSelection(messageAdapter.getCount());

		morePanel = (LinearLayout)findViewById(R.id.issue_panel);

		emojiPagerContainer = (FrameLayout)findViewById(R.id.emoji_pager_container);
		emojiGridLayout = (LinearLayout)findViewById(R.id.emoji_pages);

		backButton.setVisibility(View.VISIBLE);
		
		String nickName = null;
		// Friends are titled by their remark, falling back to the profile nickname when the remark
		// is null or empty; anyone else is titled by nickname and gets the add-friend button.
		if (UserManager.isFriend(chatUser.getName()))
		{
			nickName = UserManager.getFriend(chatUser.getName()).getRemark();
			TextView textView = titleView;
			if (nickName == null || nickName.length() <= 0)
			{
				nickName = chatUserInfo.getNickname();
			}
			textView.setText(nickName);
		}
		else
		{
			addFriendButton.setVisibility(View.VISIBLE);
			addFriendButton.setText("添加好友");
			titleView.setText(chatUserInfo.getNickname());
		}

		// Temporary chats start with an empty list, because stored history is loaded only for a
		// normal chat.
		if (null != chatUser && !this.isTempTalk)
		{
			this.messages = api.getMessageList(this.chatUser, true);
		}
		if (null == this.messages)
		{
			this.messages = new ArrayList();
		}

		// drop card messages of type 30, 31 and 32, download media for the rest
		for (int i = 0; i < this.messages.size(); i++)
		{
			GotyeMessage message = (GotyeMessage) this.messages.get(i);
			if (CardMessageUtil.isCardMessage(message))
			{
				CardInfo bean = CardMessageUtil.parse(message);
				if (null != bean && ("30".equals(bean.getType()) || "31".equals(bean.getType()) || "32".equals(bean.getType())))
				{
					// Removing shifts the next message into index i, so i is stepped back to check
					// it: with [A, card30, B], removing at i = 1 puts B at 1 and the loop visits
					// index 1 again.
					this.messages.remove(message);
					i--;
				}
				else
				{
					// Media is fetched for every message kept; onDownloadMediaInMessage redraws
					// the rows as each download finishes.
					api.downloadMediaInMessage(message);
				}
			}
			else
			{
				api.downloadMediaInMessage(message);
			}
		}

		updateMessageTimes();
		messageAdapter.notifyDataSetChanged();
		messageListView.post(new ScrollToBottomTask(this));

		// Refreshes the partner's profile in the background while the list shows the cached one.
		ChatLoadTask task = new ChatLoadTask(this);
		task.execute(new String[0]);

		initEmojiPanel();
		

		// Page 0 is placed in the container directly without setting its tag; showEmojiPage relies
		// on this by treating an untagged container as showing page 0.
		emojiAdapter = new EmojiFragmentAdapter(getSupportFragmentManager(), inputEditText);
		Fragment fragment = (Fragment) emojiAdapter.instantiateItem(emojiPagerContainer, 0);
		emojiAdapter.setPrimaryItem(emojiPagerContainer, 0, fragment);
		emojiAdapter.finishUpdate(emojiPagerContainer);
		

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Onreate reads this path back if the system recreates the screen while the camera is
		// open.
		outState.putString("cameraImagePath", cameraImagePath);
	}

	@Override
	protected void onDestroy()
	{
		// Releases the player and unregisters the delegate that onCreate added, so API events stop
		// reaching this screen.
		if (null != mediaPlayer)
		{
			mediaPlayer.release();
		}
		if (null != api)
		{
			api.removeListener(delegate);
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		// Volume keys move the music stream one step, show the system volume UI and are consumed;
		// other keys go to super. The step is not clamped here: at volume 0 a press of volume down
		// requests -1.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++volume, AudioManager.FLAG_SHOW_UI);
				return handled;
			}

			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --volume, AudioManager.FLAG_SHOW_UI);
				return handled;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		if (null != mediaPlayer)
		{
			mediaPlayer.stop();
		}
		// Pairs with onResume: the API session with the partner is active, and the application's
		// current chat user set, only while this screen is in front.
		api.deactiveSession(this.chatUser);
		MTApplication.setChatUser(this, null);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		api.activeSession(this.chatUser);
		MTApplication.setChatUser(this, chatUser);
	}

	/**
	 * Set when a recording is released above the talk button; onStopTalk discards that recording
	 * and clears the flag.
	 */
	boolean cancelRecord = false;

	/**
	 * Posted 500 ms after each press and removed on release; removing it before posting keeps at
	 * most one pending.
	 */
	Runnable recordTimeoutTask = new CancelClickListener2(this);

	boolean toner = false;

	/**
	 * Drives voice recording while the hold-to-talk button is shown, using the touches that reach
	 * the activity. A press below the button's top and right of its left edge, in window
	 * coordinates, starts a talk with the partner and switches the button to its recording look; a
	 * release stops the talk, and a release above the button's top marks it cancelled first. After
	 * each event the hints show cancel when the finger is above the button and send otherwise. The
	 * event is then passed on to super.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;

		if (holdToTalkButton.getVisibility() == View.VISIBLE)
		{
			int[] holdToTalkLocation = new int[2];
			holdToTalkButton.getLocationInWindow(holdToTalkLocation);
			int holdToTalkTop = holdToTalkLocation[1];
			int holdToTalkLeft = holdToTalkLocation[0];

			int[] recordingIconLoc = new int[2];
			recordingIconLayout.getLocationInWindow(recordingIconLoc);

			float eventX = event.getX();
			float eventY = event.getY();

			if (event.getAction() == MotionEvent.ACTION_DOWN && touchState == READY)
			{
				if (eventY > holdToTalkTop && eventX > holdToTalkLeft)
				{
					recordingOverlay.setVisibility(View.VISIBLE);
					recordingTipLayout.setVisibility(View.GONE);
					recordingIconLayout.setVisibility(View.GONE);
					recordingTipLayout.setVisibility(View.VISIBLE);
					// With voiceState 0 the overlay and tip are shown, but no recording starts and
					// touchState stays READY.
					if (voiceState == 0)
					{
						return result;
					}
					api.startTalk(chatUser, WhineMode.DEFAULT, false, 60000);
					handler.removeCallbacks(recordTimeoutTask);
					handler.postDelayed(recordTimeoutTask, 500);
					cancelHintLayout.setVisibility(View.GONE);
					sendHintLayout.setVisibility(View.VISIBLE);
					holdToTalkButton.setText("松开 发送");
					holdToTalkButton.setBackgroundResource(2130837511);
					touchState = RECORDING;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP && touchState == RECORDING)
			{
				handler.removeCallbacks(recordTimeoutTask);
				holdToTalkButton.setText("按住 说话");
				holdToTalkButton.setBackgroundResource(2130837510);
				recordingOverlay.setVisibility(View.GONE);
				// Releasing above the button's top cancels: cancelRecord makes onStopTalk discard
				// the recording.
				if (eventY < holdToTalkTop)
				{
					cancelRecord = true;
					api.stopTalk();
				}
				else
				{
					recordingTipLayout.setVisibility(View.GONE);
					api.stopTalk();
				}
				touchState = READY;
			}

			if (eventY < holdToTalkTop)
			{
				cancelHintLayout.setVisibility(View.VISIBLE);
				sendHintLayout.setVisibility(View.GONE);
			}
			else
			{
				cancelHintLayout.setVisibility(View.GONE);
				sendHintLayout.setVisibility(View.VISIBLE);
			}
		}

		result = super.onTouchEvent(event);
		return result;
	}
	/** Drops the hidden cards (types 30, 31 and 32) from a message list, in place. */
	static List withoutHiddenCards(List list) {
		for (int i = 0; i < list.size(); i++) {
			GotyeMessage message = (GotyeMessage) list.get(i);
			if (CardMessageUtil.isCardMessage(message)) {
				// The same three types are filtered in onCreate; a friend request from
				// LoadMosaicTask is type 30, so it never shows as a row after a reload.
				String type = CardMessageUtil.parse(message).getType();
				if ("30".equals(type) || "31".equals(type) || "32".equals(type)) {
					list.remove(i);
					i--;
				}
			}
		}
		return list;
	}

	/** The chat's rows: time label where it changes, mine on the right, the partner's on the left. */
	static class MessageAdapter extends BaseAdapter {
		private final ChatPageActivity activity;

		MessageAdapter(ChatPageActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.messages.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((GotyeMessage) activity.messages.get(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GotyeMessage message = (GotyeMessage) activity.messages.get(position);
			// A message is the user's own when its sender's name matches the logged-in user; a
			// null sender counts as the partner's.
			boolean mine = message.getSender() != null
					&& activity.loginUser.getName().equals(message.getSender().getName());
			// Own rows get no name; partner rows use the profile nickname, or the sender's name
			// when no profile is known.
			String name = mine ? null
					: (activity.chatUserInfo != null ? activity.chatUserInfo.getNickname() : message.getSender().getName());
			// The row binder takes messageTimes and the position, so that list must match messages
			// index for index.
			View view = ChatMessageRows.bind(activity, convertView, parent, activity.messageTimes, position, message, mine,
					name, mine ? UserManager.getCurrentUser() : activity.chatUserInfo);
			TextView text = ChatMessageRows.textView(view, mine);
			text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The tag set below is Boolean.valueOf(mine), which is the shared Boolean.TRUE
					// instance for own messages, so this identity test picks direction 0 for them.
					showCopyPopup(activity, (TextView) v, v.getTag() == Boolean.TRUE ? 0 : 1);
					// The text to copy is carried on the popup's content view tag, where
					// CopyClickListener reads it.
					activity.copyPopup.getContentView().setTag(((TextView) v).getText().toString());
					return true;
				}
			});
			text.setTag(Boolean.valueOf(mine));
			return view;
		}
	}

	/** Looks the chat partner up again and shows the name and avatar it has now. */
	static class ChatLoadTask extends AsyncTask<String, Void, UserInfo> {
		private final ChatPageActivity activity;

		ChatLoadTask(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		protected UserInfo doInBackground(String... params) {
			// The callback stores the profile in this array; doInBackground returns whatever is
			// there when requestUserInfo returns, which is null if the callback has not run yet or
			// onFailure was called.
			final UserInfo[] found = new UserInfo[1];
			UserManager.requestUserInfo(activity.chatUser.getName(), new UserManager.Callback() {
				@Override
				public void onSuccess(Object result) {
					found[0] = (UserInfo) result;
				}

				@Override
				public void onFailure(String message) {
				}
			});
			return found[0];
		}

		@Override
		protected void onPostExecute(UserInfo user) {
			// A null result leaves the profile and the rows as they are.
			if (user != null) {
				activity.chatUserInfo = user;
				activity.messageAdapter.notifyDataSetChanged();
			}
		}
	}

	/** The input taking the focus closes the panels. */
	static class InputFocusListener implements View.OnFocusChangeListener {
		private final ChatPageActivity activity;

		InputFocusListener(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus changes nothing; only gaining it closes the panels.
			if (hasFocus) {
				activity.facePanel.setVisibility(View.GONE);
				activity.morePanel.setVisibility(View.GONE);
			}
		}
	}

	/** With text typed the send button replaces the "+" button. */
	static class InputTextWatcher implements TextWatcher {
		private final ChatPageActivity activity;

		InputTextWatcher(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			boolean hasText = s.length() > 0;
			activity.sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
			activity.plusButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
		}
	}

	/** A tap on the input closes the panels and brings the keyboard up. */
	static class InputClickListener implements View.OnClickListener {
		private final ChatPageActivity activity;

		InputClickListener(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Closing the panels here also covers a tap when the input already has focus, which
			// fires no focus change.
			activity.facePanel.setVisibility(View.GONE);
			activity.morePanel.setVisibility(View.GONE);
			activity.showSoftInput();
		}
	}

	/** Pulling the list down reads the whole history again (the cloud keeps all of it). */
	static class MessageListRefreshListener implements RTPullListView.RefreshListener {
		private final ChatPageActivity activity;

		MessageListRefreshListener(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onRefresh() {
			// Temporary chats keep their list, and the pull indicator is reset in either case.
			if (!activity.isTempTalk) {
				activity.messages = withoutHiddenCards(activity.api.getMessageList(activity.chatUser, false));
				activity.updateMessageTimes();
				activity.messageAdapter.notifyDataSetChanged();
			}
			activity.messageListView.resetState();
		}
	}

	/** "复制" copies the long-pressed text. */
	static class CopyClickListener implements View.OnClickListener {
		private final ChatPageActivity activity;

		CopyClickListener(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			copyToClipboard(activity, (String) v.getTag());
			// The popup closes after every copy attempt, whether it succeeded or not.
			activity.copyPopup.dismiss();
		}
	}

	/** The long-pressed text loses its pressed look when the popup goes. */
	static class CopyPopupDismissListener implements PopupWindow.OnDismissListener {
		private final ChatPageActivity activity;
		private final TextView textView;

		CopyPopupDismissListener(ChatPageActivity activity, TextView textView) {
			this.activity = activity;
			this.textView = textView;
			textView.setPressed(true);
		}

		@Override
		public void onDismiss() {
			textView.setPressed(false);
		}
	}

	/**
	 * Scrolls the list to its end; posted so it runs after the list has handled the adapter
	 * change.
	 */
	static class ScrollToBottomTask implements Runnable {
		private final ChatPageActivity activity;

		ScrollToBottomTask(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.messageListView.setSelection(activity.messageAdapter.getCount());
		}
	}

	/**
	 * Opens the face panel after the 100 ms delay used when no keyboard is up; the more panel is
	 * left alone, because that route is taken only while it is closed.
	 */
	static class FacePanelRunnable implements Runnable {
		private final ChatPageActivity activity;

		FacePanelRunnable(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.facePanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Run by finishSwitchingPanel once the keyboard has hidden; it closes the more panel so the
	 * two panels never show together.
	 */
	static class DelayedFacePanelRunnable implements Runnable {
		private final ChatPageActivity activity;

		DelayedFacePanelRunnable(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.morePanel.setVisibility(View.GONE);
			activity.facePanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The more panel's counterpart of DelayedFacePanelRunnable, closing the face panel before
	 * showing this one.
	 */
	static class DelayedMorePanelRunnable implements Runnable {
		private final ChatPageActivity activity;

		DelayedMorePanelRunnable(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.facePanel.setVisibility(View.GONE);
			activity.morePanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cloud's events for this chat: the partner's new messages, sent and downloaded media, and
	 * the end of a recording (sent unless the press was cancelled).
	 */
	static class ChartletHandlerCallback extends GotyeDelegate {
		private final ChatPageActivity activity;

		ChartletHandlerCallback(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceiveMessage(GotyeMessage message) {
			if (isFromChatUser(activity, message)) {
				activity.messages.add(message);
				// Filtering after the add drops an incoming hidden card straight away.
				withoutHiddenCards(activity.messages);
				activity.api.downloadMediaInMessage(message);
				activity.updateMessageTimes();
				activity.messageAdapter.notifyDataSetChanged();
				activity.messageListView.post(new ScrollToBottomTask(activity));
			}
		}

		@Override
		public void onSendMessage(int code, GotyeMessage message) {
			// The message was appended when it was sent, so only the rows are redrawn.
			activity.messageAdapter.notifyDataSetChanged();
		}

		@Override
		public void onDownloadMediaInMessage(int code, GotyeMessage message) {
			activity.messageAdapter.notifyDataSetChanged();
		}

		@Override
		public void onStopTalk(int code, GotyeMessage message, boolean isVoiceReal) {
			activity.recordingTipLayout.setVisibility(View.GONE);
			// A recording is dropped when it was cancelled, when the stop code is not 0, or when
			// its media duration is under 1000; in each case the flag is cleared for the next
			// press.
			if (activity.cancelRecord || code != 0 || message.getMedia().getDuration() < 1000) {
				clearCancelRecord(activity);
				return;
			}
			// Unlike text and images, a voice message is appended only once the API hands back the
			// finished recording.
			activity.api.sendMessage(message);
			activity.messages.add(message);
			activity.updateMessageTimes();
			activity.messageAdapter.notifyDataSetChanged();
			activity.messageListView.post(new ScrollToBottomTask(activity));
			EventTracker.onEvent(activity, "chat_message_send_count", null);
			activity.recordSendStat();
			EventTracker.onEvent(activity, "chat_message_send_voice", null);
		}
	}

	/** The talk button leaves its touches to the screen's onTouchEvent, which records. */
	static class ProgressCallbackRunnable implements View.OnTouchListener {
		private final ChatPageActivity activity;

		ProgressCallbackRunnable(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}

	/** The keyboard coming up or going away, for the panels waiting on it. */
	static class CropInitRunnable implements KeyboardLayout.OnKeyboardStateListener {
		private final ChatPageActivity activity;

		CropInitRunnable(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onKeyboardStateChanged(int state) {
			// Show sets switchingPanel, and hide opens any panel requested in the meantime.
			if (state == KeyboardLayout.KEYBOARD_STATE_SHOW) {
				startSwitchingPanel(activity);
			} else if (state == KeyboardLayout.KEYBOARD_STATE_HIDE) {
				finishSwitchingPanel(activity);
			}
		}
	}

	/** Shows emoji page index in place of the page shown. */
	static void showEmojiPage(FrameLayout container, EmojiFragmentAdapter adapter, int index) {
		// The container's tag holds {page index, fragment} for the page on show. Only this method
		// sets the tag; without it, page 0 is assumed and its fragment is looked up in the
		// container, where onCreate put it.
		Object[] shown = (Object[]) container.getTag();
		if (shown == null) {
			shown = new Object[] { Integer.valueOf(0),
					((android.support.v4.app.FragmentActivity) container.getContext()).getSupportFragmentManager()
							.findFragmentById(container.getId()) };
		}
		// The old fragment is destroyed before the new one is instantiated, and finishUpdate
		// commits both: tapping tab 2 first builds {0, page0}, destroys page 0, shows page 2 and
		// stores {2, page2}.
		if (shown[1] != null) {
			adapter.destroyItem(container, ((Integer) shown[0]).intValue(), shown[1]);
		}
		Object fragment = adapter.instantiateItem(container, index);
		adapter.setPrimaryItem(container, index, fragment);
		adapter.finishUpdate(container);
		container.setTag(new Object[] { Integer.valueOf(index), fragment });
	}

	/** An emoji tab: shows its page. */
	static class CropCancelListener implements View.OnClickListener {
		private final ChatPageActivity activity;
		private final int index;

		CropCancelListener(ChatPageActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			showEmojiPage(activity.emojiPagerContainer, activity.emojiAdapter, index);
		}
	}

	/** The last tab (emoji management) has no pages of its own yet. */
	static class CropConfirmListener implements View.OnClickListener {
		private final ChatPageActivity activity;

		CropConfirmListener(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Toast.makeText(activity, "暂无更多表情", Toast.LENGTH_SHORT).show();
		}
	}

	/** "取消" of the add-friend dialog. */
	static class SaveMosaicTask implements DialogInterface.OnClickListener {
		private final ChatPageActivity activity;

		SaveMosaicTask(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "确定" of the add-friend dialog: sends the partner a friend request (a card of type "30"). */
	static class LoadMosaicTask implements DialogInterface.OnClickListener {
		private final ChatPageActivity activity;

		LoadMosaicTask(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			UserInfo me = UserManager.getCurrentUser();
			CardInfo card = new CardInfo();
			// The card carries the current user's id, nickname and avatar, turned into message
			// text by CardMessageUtil.
			card.setType("30");
			card.setUserId(me.getUserId());
			card.setNickname(me.getNickname());
			card.setAvatarUrl(me.getAvatarUrl());
			GotyeMessage request = GotyeMessage.createTextMessage(activity.loginUser, activity.chatUser,
					CardMessageUtil.toText(card));
			// A send result of -1 shows the request-sent toast; any other result shows the failure
			// toast.
			if (activity.api.sendMessage(request) == -1) {
				Toast.makeText(activity, "好友请求已发送", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "发送失败.", Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}

	/** After a text is sent: scrolls to it. */
	static class CropLoadCallback implements Runnable {
		private final ChatPageActivity activity;

		CropLoadCallback(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.messageListView.setSelection(activity.messageAdapter.getCount());
		}
	}

	/** Half a second into a press the recording indicator shows (a quick tap does not flash it). */
	static class CancelClickListener2 implements Runnable {
		private final ChatPageActivity activity;

		CancelClickListener2(ChatPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.recordingIconLayout.setVisibility(View.VISIBLE);
		}
	}
}
