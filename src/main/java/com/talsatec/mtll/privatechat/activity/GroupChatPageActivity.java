/*
 * Runs one group chat screen: it loads the group's stored messages into a list adapter and sends
 * text, image, name-card and hold-to-talk voice messages through the inherited `api`. onCreate
 * must run first: it wires the views and listeners, registers a `GroupChatDelegate` listener that
 * onDestroy removes, and resolves `chatTarget`, which every later method treats as a group. The
 * `messages` list is shared by the adapter and every send path, and `timeLabels` is rebuilt to
 * match it one label per message. Keyboard, emoji panel and "more" panel share `keyboardShown` and
 * `pendingAction`, so a panel is shown only after the soft keyboard has closed. onTouchEvent runs
 * the recording gesture through `touchState`, `handler` and `talkTimeoutTask`.
 */
package com.talsatec.mtll.privatechat.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.gotye.api.WhineMode;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.stress.MessageLinearLayout;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.dialog.PhotoSourcePopup;
import com.talsatec.mtll.main.emoji.EmojiFragmentAdapter;
import com.talsatec.mtll.main.emoji.EmojiPageData;
import com.talsatec.mtll.main.emoji.EmojiPageRegistry;
import com.talsatec.mtll.main.helper.ChatTimeUtil;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.helper.message.CardMessageUtil;
import com.talsatec.mtll.main.model.NameCard;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.AnimationImageView;
import com.talsatec.mtll.view.KeyboardLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GroupChatPageActivity extends GotyeActivity implements View.OnClickListener {
	private int screenHeight;

	int unusedFlag = 0;
	GotyeChatTarget chatTarget;
	private String cameraImagePath;
	GroupMessageAdapter messageAdapter;
	AnimationImageView animationView;
	/**
	 * Backing list for the message adapter; loadMessages replaces it with the stored history, and
	 * each send path appends the new message to it.
	 */
	List<GotyeMessage> messages = new ArrayList<GotyeMessage>();
	/**
	 * Kept parallel to `messages`: buildTimeLabels writes one label per message, in the same
	 * order.
	 */
	List<String> timeLabels = new ArrayList<String>();
	LinearLayout morePanel;
	FrameLayout emojiPager;
	LinearLayout emojiPanel;
	private TextView talkButton;
	private LinearLayout cameraButton;
	private LinearLayout galleryButton;
	private LinearLayout nameCardButton;
	private LinearLayout emojiContainer;
	private TextView backButton;
	private TextView titleView;
	private TextView infoButton;
	private LinearLayout talkPanel;
	private LinearLayout talkHintArea;
	private LinearLayout cancelHint;
	private LinearLayout releaseHint;
	ImageView volumeIcon;
	private KeyboardLayout keyboardLayout;
	private ImageView voiceToggle;
	ImageView emojiToggle;
	TextView sendButton;
	private TextView moreButton;
	EditText inputEdit;
	ListView listView;
	private LayoutInflater layoutInflater;
	LayoutInflater inflater;
	private View talkOverlay;
	private AudioManager audioManager;
	InputMethodManager inputMethodManager;
	/**
	 * Starts at -1; onTouchEvent starts no recording while this is 0.
	 */
	public int talkType = -1;
	GotyeUser loginUser;

	MediaPlayer mediaPlayer;
	/**
	 * Read from the "is_temp_talk" extra; when true, loadMessages loads no stored history.
	 */
	private boolean tempTalk;
	EmojiFragmentAdapter emojiAdapter;
	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int SELECT_IMAGE = 2;
	private static final int REQ_GROUP_INFO = 5;
	private static final int SELECT_FAV_IMAGE = 3;
	private static final int TAKE_PICTURE = 1;
	private static final int REQ_NAMECARD = 20;
	
	private MessageLinearLayout messageList;    	

	/**
	 * Set to the copied file's path only when sendImage takes the -1 branch after sending.
	 */
	String pendingImagePath;
	SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Fills `messages` from stored history, drops name-card messages whose type is "30", "31" or
	 * "32", starts media downloads for the rest, then refreshes the adapter. Needs
	 * `messageAdapter` to exist. A null list from the api becomes an empty list.
	 */
	private void loadMessages() {
		if (chatTarget != null && !tempTalk) {
			messages = api.getMessageList(chatTarget, true);
		}
		
		if(messages == null)
			messages = new ArrayList<GotyeMessage>();
		
		for(int i = 0; i < messages.size(); ++i)
		{
			GotyeMessage msg = messages.get(i);
			if (CardMessageUtil.isCardMessage(msg)) {
				NameCard card = CardMessageUtil.parseCard(msg);
				if(card != null && ("30".equals(card.getType()) || "31".equals(card.getType()) || "32".equals(card.getType())))
				{// name cards of type 30, 31 or 32 are not listed
					// Removing shifts later items left, so the index is stepped back. For [A,
					// B(type 31), C], B is removed at i=1, i goes back to 0 and then up to 1, so C
					// is still visited.
					messages.remove(msg);
					--i;
					continue;
				}
			}
			api.downloadMediaInMessage(msg);
		}		
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Picks the volume icon from the whole part of `volume`: 2.9 truncates to 2. Values 0 to 5
	 * each have their own icon, 6 leaves the icon as it is, and anything else, negatives included,
	 * gets the default icon.
	 */
	static void showVolumeLevel(GroupChatPageActivity activity, double volume) {
		switch ((int) volume) {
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
	 * Requests the relation between the current user and `userName`; nothing is sent when the name
	 * is the current user's own. The reply goes to a UserQueryCallback bound to this activity.
	 */
	static void requestUserRelation(GroupChatPageActivity activity, String userName) {
		if (!UserManager.getCurrentUser().getName().equals(userName)) {
			UserManager.requestRelation(UserManager.getCurrentUser().getName(), userName, new UserQueryCallback(activity));
		}
	}

	/**
	 * Writes a copy of the image under a fresh path and sends it as an image message. A send
	 * return of -1 appends it to the list; any other return only shows a toast. Both tracking
	 * events fire either way.
	 */
	private void sendImage(String srcPath) {
		String imagePath = PathUtils.createImagePath(null);
		// images of the last type are copied unchanged, all others are decoded and saved again
		if (BitmapUtils.TYPE_GIF != BitmapUtils.getImageType(srcPath)) {
			BitmapUtils.saveBitmap(BitmapUtils.decodeFile(srcPath), imagePath);
		} else {
			FileUtils.copyFile(srcPath, imagePath);
		}
		GotyeMessage msg = GotyeMessage.createImageMessage(loginUser, chatTarget, imagePath);
		if (api.sendMessage(msg) == -1) {
			pendingImagePath = imagePath;
			messages.add(msg);
			messageAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, "发送失败.", Toast.LENGTH_SHORT).show();
		}
		EventTracker.onEvent(this, "chat_message_send_count", null);
		EventTracker.onEvent(this, "chat_message_send_group", null);
	}

	/**
	 * True only when the message has a sender and its receiver id equals this screen's group id;
	 * `chatTarget` must be a GotyeGroup or the cast throws.
	 */
	static boolean isCurrentGroupMessage(GroupChatPageActivity activity, GotyeMessage msg) {
		return msg.getSender() != null && msg.getReceiver().getId() == ((GotyeGroup) activity.chatTarget).getGroupID();
	}

	private int unusedCount = 0;// unused
	/**
	 * True while the soft keyboard is up; set and cleared by markKeyboardShown and
	 * onKeyboardHidden.
	 */
	boolean keyboardShown = false;
	/**
	 * Panel to open once the keyboard has hidden (CMD_SHOW_EMOJI_PANEL or CMD_SHOW_MORE_PANEL), 0
	 * for none.
	 */
	int pendingAction = 0;

	/**
	 * Rebuilds the emoji tab strip from the registry. The strip is cleared first, so repeated
	 * calls do not duplicate tabs. A page of type 0 takes its icon from a resource, type 1 from a
	 * file path, and any other type shows no bitmap. Each tab's listener gets the page index, and
	 * one extra "add" tab is always appended last.
	 */
	private void fillEmojiPanel() {
		emojiContainer.removeAllViews();
		for (int i = 0; i < EmojiPageRegistry.getPages().size(); i++) {
			final EmojiPageData data = (EmojiPageData) EmojiPageRegistry.getPages().get(i);
			View item = inflater.inflate(R.layout.emoji_page_item, null);
			ImageView preview = (ImageView) item.findViewById(R.id.icon);
			Bitmap bitmap = (0 == data.getType()) ? BitmapFactory.decodeResource(getResources(), data.getResId()) : (1 == data
					.getType()) ? BitmapUtils.decodeFile(data.getIconPath()) : null;
			preview.setImageBitmap(bitmap);
			item.setOnClickListener(new EmojiTabClickListener(this, i));
			emojiContainer.addView(item);
		}
		View del = inflater.inflate(R.layout.emoji_page_item, null);
		((ImageView) del.findViewById(R.id.icon)).setImageResource(R.drawable.icon_open_add);
		del.setOnClickListener(new EmojiAddClickListener(this));
		emojiContainer.addView(del);
	}

	private void hideKeyboard() {
		inputEdit.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		inputEdit.setFocusableInTouchMode(true);
		inputEdit.requestFocus();
		inputMethodManager.showSoftInput(inputEdit, 2);
	}

	/**
	 * Clears the cancel flag set when a recording is released above the talk button; always
	 * returns false.
	 */
	static boolean resetCancelSend(GroupChatPageActivity activity) {
		activity.cancelSend = false;
		return false;
	}

	static void markKeyboardShown(GroupChatPageActivity activity) {
		activity.keyboardShown = true;
	}

	/**
	 * Keyboard-hidden callback. If a panel was requested while the keyboard was open, it is shown
	 * 100 ms later, after the layout settles. pendingAction is then reset to 0, so the request
	 * fires only once.
	 */
	static void onKeyboardHidden(GroupChatPageActivity activity) {
		activity.keyboardShown = false;
		if (activity.pendingAction == CMD_SHOW_EMOJI_PANEL) {
			if (activity.emojiPanel != null) {
				new Handler().postDelayed(new DelayedEmojiPanelTask(activity), 100L);
			}
		} else if (activity.pendingAction == CMD_SHOW_MORE_PANEL && activity.morePanel != null) {
			new Handler().postDelayed(new DelayedMorePanelTask(activity), 100L);
		}
		activity.pendingAction = 0;
	}

	/**
	 * Rebuilds `timeLabels` with one entry per message, each label computed from the first
	 * message's date and that message's own date. An empty or null list leaves the labels empty.
	 */
	static void buildTimeLabels(GroupChatPageActivity activity) {
		int i = 0;
		activity.timeLabels.clear();
		if (activity.messages != null && activity.messages.size() > 0) {
			long firstDate = activity.messages.get(0).getDate();
			for (; i < activity.messages.size(); i++) {
				GotyeMessage msg = activity.messages.get(i);
				activity.timeLabels.add(ChatTimeUtil.getTimeLabel(firstDate, msg.getDate()));
			}
		}
	}

	public void back(View v) {
		finish();
		hideKeyboard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK != resultCode)
			return;
		switch (requestCode) {
		case SELECT_IMAGE: {
			Uri uri = data.getData();
			// A content uri with an authority is resolved to a file path through the media DATA
			// column; a uri without an authority is used as a plain path.
			if (!TextUtils.isEmpty(uri.getAuthority())) {
				Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				if (null == cursor) {
					Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
				} else {
					// Reads only the first row; the cursor is not closed here.
					cursor.moveToFirst();
					sendImage(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
				}
			} else {
				sendImage(uri.getPath());
			}
			EventTracker.onEvent(this, "chat_message_send_img_local", null);

		}
			break;

		case TAKE_PICTURE: {
			sendImage(cameraImagePath);
			EventTracker.onEvent(this, "chat_message_send_img_camera", null);
		}
			break;

		case REQ_GROUP_INFO: {
			if (data != null) {
				// A non-empty "groupName" extra renames the title and the target; otherwise the
				// current group name is kept. Messages are reloaded in both cases.
				if (data.getStringExtra("groupName") != null && data.getStringExtra("groupName").length() > 0) {
					titleView.setText(data.getStringExtra("groupName"));
					((GotyeGroup) chatTarget).setGroupName(data.getStringExtra("groupName"));
				} else {
					titleView.setText(((GotyeGroup) chatTarget).getGroupName());
					((GotyeGroup) chatTarget).setGroupName(((GotyeGroup) chatTarget).getGroupName());
				}

				loadMessages();
			}

		}
			break;

		case SELECT_FAV_IMAGE: {
			if (data != null && data.getExtras() != null) {
				@SuppressWarnings("unchecked")
				List<ImageItem> dataList = (List<ImageItem>) data.getExtras().getSerializable("Gallery");
				int dataCount = dataList.size();
				for (int i = 0; i < dataCount; i++) {
					ImageItem itemImages = (ImageItem) dataList.get(i);
					sendImage(itemImages.getPath());
					EventTracker.onEvent(this, "chat_message_send_img_fav", null);
				}
			}
		}
			break;

		case REQ_NAMECARD: {
			// The card text is sent as a plain text message. An empty result returns early, so
			// super is not called for this case, and the send result is not checked.
			String messageContent = data.getStringExtra("card_info");
			if (TextUtils.isEmpty(messageContent)) {
				return;
			}
			GotyeMessage msg = GotyeMessage.createTextMessage(loginUser, chatTarget, messageContent);
			api.sendMessage(msg);
			messages.add(msg);
			messageAdapter.notifyDataSetChanged();
			EventTracker.onEvent(this, "chat_message_send_count", null);
			EventTracker.onEvent(this, "chat_message_send_group", null);
			EventTracker.onEvent(this, "chat_message_send_namecard", null);
		}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Stops any recording and playback before the screen closes.
		api.stopTalk();
		api.stopPlay();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: {
			finish();
			hideKeyboard();
		}
			break;
		case R.id.chat_title_two: {
			Intent intent = new Intent(GroupChatPageActivity.this, GroupTalkInfoActivity.class);
			intent.putExtra("group", chatTarget);
			startActivityForResult(intent, REQ_GROUP_INFO);
			EventTracker.onEvent(this, "chat_remporary_add_friend_bt");
		}
			break;
		// Emoji toggle. If the more panel is open, the two panels swap at once. If the keyboard is
		// up, the request is parked in pendingAction and the keyboard is hidden, and
		// onKeyboardHidden shows the panel. Otherwise the panel is shown after 100 ms. When the
		// emoji panel is already open, it closes and the keyboard comes back.
		case R.id.emoji_toggle: {
			voiceToggle.setImageResource(R.drawable.voice_type);
			if (emojiPanel.getVisibility() != View.VISIBLE) {
				if (morePanel.getVisibility() == View.VISIBLE) {
					emojiPanel.setVisibility(View.VISIBLE);
					morePanel.setVisibility(View.GONE);
				} else if (keyboardShown) {
					pendingAction = CMD_SHOW_EMOJI_PANEL;
					hideKeyboard();
				} else {
					Handler handler = new Handler();
					handler.postDelayed(new EmojiPanelShowTask(this), 100);
				}
				talkButton.setVisibility(View.INVISIBLE);
				moreButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
			} else {
				// 显示输入框
				inputEdit.setFocusable(true);
				emojiPanel.setVisibility(View.GONE);
				talkButton.setVisibility(View.INVISIBLE);
				moreButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
				showKeyboard();
			}
		}
			break;
		// Switches between voice mode (talk button shown, keyboard and text field hidden) and text
		// mode (the reverse, keyboard reopened). Both panels are closed first in either direction.
		case R.id.voice_toggle: {
			emojiPanel.setVisibility(View.GONE);
			morePanel.setVisibility(View.GONE);
			if (talkButton.getVisibility() != View.VISIBLE) {
				hideKeyboard();
				voiceToggle.setImageResource(R.drawable.keyboard_type);
				talkButton.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.INVISIBLE);
				inputEdit.setVisibility(View.INVISIBLE);
			} else {
				voiceToggle.setImageResource(R.drawable.voice_type);
				talkButton.setVisibility(View.INVISIBLE);
				moreButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
				showKeyboard();
			}
		}
			break;
		// Opens the more panel only when it is closed. If the keyboard is up, the inner break
		// leaves the switch without showing it, and onKeyboardHidden opens it later through
		// pendingAction.
		case R.id.more_toggle: {
			if (morePanel.getVisibility() != View.VISIBLE) {
				if (emojiPanel.getVisibility() == View.VISIBLE) {
					emojiPanel.setVisibility(View.GONE);
				} else if (keyboardShown) {
					pendingAction = CMD_SHOW_MORE_PANEL;
					hideKeyboard();
					break;
				}
				morePanel.setVisibility(View.VISIBLE);
			}
		}
			break;
		case R.id.add_nameCard_btn: {
			Intent labelIntent = new Intent(this, NameCardActivity.class);
			startActivityForResult(labelIntent, REQ_NAMECARD);
		}
			break;
		case R.id.camera_add_btn: {
			// The photo path is created and stored before the popup, so the TAKE_PICTURE result
			// and onSaveInstanceState can use it.
			cameraImagePath = PathUtils.createImagePath(null);
			new PhotoSourcePopup(this, messageList, cameraImagePath);
		}
			break;
		case R.id.gallery_add_btn: {
			Intent intent = new Intent();
			intent.setClass(this, ChatPageSelectImgActivity.class);
			startActivityForResult(intent, SELECT_FAV_IMAGE);
			emojiPanel.setVisibility(View.GONE);
		}
			break;
		case R.id.send_btn: {
			Editable etText = inputEdit.getText();
			if(null == etText || etText.length() == 0)
				break;
			String messageContent = etText.toString();
			if (TextUtils.isEmpty(messageContent))
				break;
			GotyeMessage msg = GotyeMessage.createTextMessage(loginUser, chatTarget, messageContent);
			String userName = null;
			// The text between the first and second '#' is attached as extra data. "hi #bob#
			// there" splits to ["hi ", "bob", " there"] and gives "bob". "abc#" splits to ["abc"],
			// because split drops trailing empty strings, so nothing is attached.
			if (messageContent.contains("#")) {
				String[] arg = messageContent.split("#");
				if (arg.length > 1) {
					userName = arg[1];
				}
			} else if (messageContent.contains("#")) {
				String[] arg = messageContent.split("#");
				if (arg.length > 1) {
					userName = arg[1];
				}
			}			
			if (userName != null)
				msg.putExtraData(userName.getBytes());
			// The send result is not checked; the message is appended and the field cleared
			// regardless.
			api.sendMessage(msg);
			messages.add(msg);
			messageAdapter.notifyDataSetChanged();
			EventTracker.onEvent(this, "chat_message_send_count");
			EventTracker.onEvent(this, "chat_message_send_group");
			EventTracker.onEvent(this, "chat_message_send_text");
			
			inputEdit.setText("");
		}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path in case the activity was recreated while the camera was
		// open.
		if (savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("cameraImagePath");
		}
		setContentView(R.layout.activity_group_chat_page);
		layoutInflater = getLayoutInflater();
		delegate = new GroupChatDelegate(this);
		loginUser = api.getLoginUser();
		api.addListener(delegate);

		// The group passed in the "group" extra is replaced with the api's detail for that group;
		// later code casts it to GotyeGroup.
		chatTarget = (GotyeChatTarget) getIntent().getSerializableExtra("group");
		chatTarget = api.getGroupDetail((GotyeGroup) chatTarget, false);

		tempTalk = getIntent().getBooleanExtra("is_temp_talk", false);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenHeight = metric.heightPixels;
		inflater = LayoutInflater.from(this);
		backButton = (TextView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.chat_title);
		infoButton = (TextView) findViewById(R.id.chat_title_two);
		Drawable drawable = getResources().getDrawable(R.drawable.camera_add_more_icon);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		infoButton.setCompoundDrawables(null, null, drawable, null);
		talkPanel = (LinearLayout) findViewById(R.id.talkStreamPannel);
		talkHintArea = (LinearLayout) findViewById(R.id.talkHintArea);
		cancelHint = (LinearLayout) findViewById(R.id.cancelHint);
		releaseHint = (LinearLayout) findViewById(R.id.releaseHint);
		talkOverlay = findViewById(R.id.overlay);
		volumeIcon = (ImageView) findViewById(R.id.volumeIcon);
		keyboardLayout = (KeyboardLayout) findViewById(R.id.input_holder);
		voiceToggle = (ImageView) findViewById(R.id.voice_toggle);
		talkButton = (TextView) findViewById(R.id.talk_button);
		emojiToggle = (ImageView) findViewById(R.id.emoji_toggle);
		sendButton = (TextView) findViewById(R.id.send_btn);
		moreButton = (TextView) findViewById(R.id.more_toggle);
		emojiPanel = (LinearLayout) findViewById(R.id.emoji_panel);
		inputEdit = (EditText) findViewById(R.id.chat_activity_tab);

		Bundle extras = inputEdit.getInputExtras(true);
		extras.putInt("SOGOU_EXPRESSION", 1);

		cameraButton = (LinearLayout) findViewById(R.id.camera_add_btn);
		galleryButton = (LinearLayout) findViewById(R.id.gallery_add_btn);
		nameCardButton = (LinearLayout) findViewById(R.id.add_nameCard_btn);
		messageList = (MessageLinearLayout)findViewById(R.id.messsage_layout);	
		messageList.enableLoad();	
		
		backButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);

		voiceToggle.setOnClickListener(this);
		emojiToggle.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		nameCardButton.setOnClickListener(this);
		talkButton.setOnTouchListener(new TalkButtonTouchListener(this));

		keyboardLayout.setOnKeyboardStateListener(new KeyboardStateListener(this));
		inputEdit.setOnFocusChangeListener(new InputFocusListener(this));
		inputEdit.addTextChangedListener(new InputTextWatcher(this));
		inputEdit.setOnClickListener(new InputClickListener(this));
		messageList.setTouchListener(new MessageTouchListener(this));	
		messageList.setLoadListener(new MessageLoadListener(this));
		
		listView = (ListView) findViewById(R.id.private_chat_listview);
		if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
            try {
				listView.setOverScrollMode(2);
			} catch (Exception e) { 

			}
        }
		
		// The adapter must exist before loadMessages, further down, calls notifyDataSetChanged.
		messageAdapter = new GroupMessageAdapter(this, (byte) 0);
		listView.setAdapter(messageAdapter);
		morePanel = (LinearLayout) findViewById(R.id.more_panel);
		emojiPager = (FrameLayout) findViewById(R.id.emoji_pager);
		emojiContainer = (LinearLayout) findViewById(R.id.emoji_container);

		backButton.setVisibility(View.VISIBLE);
		if (chatTarget instanceof GotyeGroup) {
			titleView.setText(((GotyeGroup) chatTarget).getGroupName());
		}

		loadMessages();
		api.reqGroupMemberList((GotyeGroup) chatTarget, 0);
		fillEmojiPanel();

		// Shows emoji page 0 inside `emojiPager` by calling the adapter's instantiateItem,
		// setPrimaryItem and finishUpdate in that order.
		emojiAdapter = new EmojiFragmentAdapter(getSupportFragmentManager(), inputEdit);
		Fragment item = (Fragment) emojiAdapter.instantiateItem(emojiPager, 0);
		emojiAdapter.setPrimaryItem(emojiPager, 0, item);
		emojiAdapter.finishUpdate(emojiPager);
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null)
			mediaPlayer.release();
		// Matches the addListener call in onCreate, so the delegate stops getting events after the
		// screen is gone.
		api.removeListener(delegate);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume + 1, AudioManager.FLAG_SHOW_UI);
		}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume - 1, AudioManager.FLAG_SHOW_UI);
		}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	boolean cancelSend = false;

	@Override
	protected void onPause() {
		if (mediaPlayer != null)
			mediaPlayer.stop();
		api.deactiveSession(chatTarget);
		MTApplication.setChatTarget(this, null);
		GroupChatPageActivity.super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		api.activeSession(chatTarget);
		MTApplication.setChatTarget(this, chatTarget);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraImagePath", cameraImagePath);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (talkButton.getVisibility() == View.VISIBLE) {
			int[] talkLocation = new int[2];
			talkButton.getLocationInWindow(talkLocation);
			int talkTop = talkLocation[1];
			int talkLeft = talkLocation[0];
			int[] hintLocation = new int[2];
			talkHintArea.getLocationInWindow(hintLocation);
			if (event.getAction() == MotionEvent.ACTION_DOWN && touchState == 1) {
				if (event.getY() > talkTop && event.getX() > talkLeft) {
					talkOverlay.setVisibility(View.VISIBLE);
					talkPanel.setVisibility(View.GONE);
					talkHintArea.setVisibility(View.GONE);
					talkPanel.setVisibility(View.VISIBLE);
					// With talkType 0 this returns false before recording starts, and touchState
					// stays 1.
					if (talkType == 0) {
						return result;
					}
					api.startTalk(chatTarget, WhineMode.DEFAULT, false, 60000);
					handler.removeCallbacks(talkTimeoutTask);
					handler.postDelayed(talkTimeoutTask, 500L);
					cancelHint.setVisibility(View.GONE);
					releaseHint.setVisibility(View.VISIBLE);
					talkButton.setText("松开 发送");
					talkButton.setBackgroundResource(2130837511);
					touchState = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && touchState == 2) {
				handler.removeCallbacks(talkTimeoutTask);
				talkButton.setText("按住 说话");
				talkButton.setBackgroundResource(2130837510);
				talkOverlay.setVisibility(View.GONE);
				// releasing above the talk button cancels the voice message
				if (event.getY() < talkTop) {
					cancelSend = true;
					api.stopTalk();
				} else {
					talkPanel.setVisibility(View.GONE);
					api.stopTalk();
				}
				touchState = 1;
			}
			if (event.getY() < talkTop) {
				cancelHint.setVisibility(View.VISIBLE);
				releaseHint.setVisibility(View.GONE);
			} else {
				cancelHint.setVisibility(View.GONE);
				releaseHint.setVisibility(View.VISIBLE);
			}
		}
		result = super.onTouchEvent(event);
		return result;
	}

	private static final int CMD_SHOW_EMOJI_PANEL = 1;
	private static final int CMD_SHOW_MORE_PANEL = 2;

	/**
	 * Used by onTouchEvent to post and cancel talkTimeoutTask.
	 */
	Handler handler = new Handler();
	/**
	 * 1 while idle, 2 while a recording is running; set only in onTouchEvent.
	 */
	private int touchState = 1;
	Runnable talkTimeoutTask = new TalkTimeoutTask(this);
}
