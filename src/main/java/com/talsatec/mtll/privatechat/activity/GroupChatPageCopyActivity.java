/*
 * Runs a group chat screen: it loads the group's history from the chat api into messages, keeps
 * timeLabels parallel to it through refreshTimeLabels, and draws both through
 * GroupChatMessageAdapter. Text, image, name-card and voice messages are sent through api and
 * added to the local list at once, while GroupChatApiListener, registered in onCreate and removed
 * in onDestroy, adds this group's incoming messages and redraws on send and download events. The
 * input bar switches among keyboard, press-to-talk button, emoji panel and more panel; while the
 * keyboard is up, a panel request is parked in pendingPanel and shown only after the keyboard
 * listener reports it hidden. onResume and onPause activate and deactivate the session and set or
 * clear the application's current chat target.
 */
package com.talsatec.mtll.privatechat.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.gotye.api.WhineMode;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.stress.RTPullListView;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.emoji.EmojiFragmentAdapter;
import com.talsatec.mtll.main.emoji.EmojiPageData;
import com.talsatec.mtll.main.emoji.EmojiPageRegistry;
import com.talsatec.mtll.main.manager.ChatTimeUtil;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.CardInfo;
import com.talsatec.mtll.main.dialog.PhotoSourcePopup;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.view.AnimationImageView;
import com.talsatec.mtll.view.KeyboardLayout;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.nearman.activity.FriendInformatioActivity;
import com.talsatec.mtll.privatechat.adapter.ChatMessageRows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 本页是群组聊天页
 *
 */
public class GroupChatPageCopyActivity extends GotyeActivity implements View.OnClickListener{
    private TextView backButton;
    private TextView infoButton;
    private TextView titleView;
    SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
    RTPullListView messageList;
    /**
     * Read directly by the adapter by position; every change must be followed by refreshTimeLabels
     * and notifyDataSetChanged, or timeLabels and the rows go out of step.
     */
    List<GotyeMessage> messages = new ArrayList<GotyeMessage>();
    /**
     * One label per message at the same index, rebuilt as a whole each time; the adapter reads it
     * by row position.
     */
    List<String> timeLabels = new ArrayList<String>();
    /**
     * Taken from the "is_temp_talk" intent extra; when true, loadMessages does not read history
     * from the api.
     */
    private boolean isTempTalk;
    
    GotyeUser loginUser;
    /**
     * First the "group" intent extra, then replaced by the api's group detail; many methods cast
     * it to GotyeGroup without checking.
     */
    GotyeChatTarget chatTarget;
    
    // 消息适配器
    GroupChatMessageAdapter messageAdapter;

    InputMethodManager inputMethodManager;
    private AudioManager audioManager;
    
    /**
     * Starts at -1; onTouchEvent skips starting a recording only when it is 0.
     */
    public int talkMode = -1;
    int moreState = 0;
    
    private TextView pressToTalkButton;                      // 长按说话按钮
    private View recordMask;                                 // 录音遮罩
    private LinearLayout recordingBar;                       // 录音中标志
    private LinearLayout voiceLayout;                        // 外层容器
    private LinearLayout cancelHint;                         // 取消提示
    private LinearLayout sendHint;                           // 发送提示
    ImageView recordLevel;                                   // 录音图标音量指示
    AnimationImageView talkAnimationView;                    // 播放语音动画

    EditText inputEdit;                                      // 文字输入框
    TextView sendButton;                                     // 发送按钮
    ImageView emojiToggle;                          // 更多功能面板按钮
    private TextView textToggle;                             // 表情面板按钮
    private ImageView voiceToggle;                           // 语音输入按钮
    
    
    /**
     * Set by sendImage to the path of the copy that was just sent.
     */
    String pendingImagePath;
    private LinearLayout cameraOption;                       // 拍摄图片选项
    private LinearLayout albumOption;                        // 相册图片选项
    private LinearLayout cardOption;                         // 名片选项

    EmojiFragmentAdapter emojiAdapter;                           // 表情页的适配器
    LinearLayout emojiContainer;                             // 表情界面容器
    FrameLayout emojiPagerContainer;
	private LinearLayout emojiGrid;

    LinearLayout moreContainer;                              // 除表情以外的其他按钮的界面容器
    private LayoutInflater layoutInflater;
    private KeyboardLayout keyboardLayout;                   // 键盘弹起布局
    private int screenHeight;                                // 屏幕高度

    LayoutInflater itemInflater;

    int pendingCount = 0;
    // 键盘收起后待显示的面板：1为更多功能面板，2为表情面板
    int pendingPanel = 0;
    /**
     * True between the keyboard-shown and keyboard-hidden callbacks; the panel buttons use it to
     * decide whether to wait for the keyboard to close first.
     */
    boolean layoutPending = false;
    /**
     * 1 while idle, 2 while a press-to-talk press is recording; it keeps each ACTION_UP paired
     * with the ACTION_DOWN that started the recording.
     */
    private int touchState = 1;

    /**
     * Set when the finger is lifted above the talk button; onStopTalk reads it to drop that
     * recording, then clears it through resetCancelTalk.
     */
    boolean cancelTalk = false;
    Handler handler = new Handler();
    /**
     * Posted 500 ms after a recording press starts and removed on release, so it only runs for
     * presses that last that long.
     */
    Runnable stopTalkTask = new GroupChatStopTalkTask(this);
    
    /**
     * Built on first long press and reused afterwards; showCopyPopup reads and fills it.
     */
    PopupWindow popupMenu;
    /**
     * Kept in the saved instance state so a camera result that arrives after the activity is
     * recreated still knows which file to send.
     */
    private String cameraImagePath;
    
    /**
     * Stopped in onPause and released in onDestroy when it is not null.
     */
    MediaPlayer mediaPlayer;
    
    boolean suppressRefresh = false;
    
    private void loadMessages(){
        // With no chat target, or in a temporary talk, messages keeps whatever list it already
        // holds.
        if (chatTarget != null) {
            // 非临时对话，读取对话的历史消息
            if (! isTempTalk) {
                // The second argument asks the api for the list of this target's stored messages;
                // the result may be null, handled just below.
                messages = api.getMessageList(chatTarget, true);
            }
        }
        // Replacing null with an empty list keeps the adapter's getCount and the loop below from
        // failing.
        if (messages == null) {
            messages = new ArrayList<GotyeMessage>();
        }
        
        // 下载消息中的媒体
        for (int i = 0; i < messages.size(); ++i) {
            // Card messages whose parsed type is "30", "31" or "32" are dropped from the list;
            // every other message stays and gets its media requested.
            GotyeMessage msg = messages.get(i);
            
            // 类型为30、31、32的名片消息不显示
            if(CardMessageUtil.isCardMessage(msg)){
            	 CardInfo d=CardMessageUtil.parse(msg);
            	 if(d!=null){
            		 if("30".equals(d.getType())
            				 ||"31".equals(d.getType())
            				 ||"32".equals(d.getType())
            				 
            				 ){
            		 // Removing index i shifts the next message into i, so i-- makes the loop look
            		 // at that slot again; for example removing index 2 of 5 leaves the old index
            		 // 3 at index 2.
            		 messages.remove(msg);
            		 i--;
            		 continue;
            		 }
            	 }
            }
           
            // Completion comes back through GroupChatApiListener.onDownloadMediaInMessage, which
            // redraws the rows.
            api.downloadMediaInMessage(msg);
        }
        
        // Labels are rebuilt before the adapter is notified, so getView never reads a label list
        // shorter than messages.
        refreshTimeLabels();
        messageAdapter.notifyDataSetChanged();
        // Posting runs the scroll after the list has laid out the new rows, so it lands on the
        // newest message.
        messageList.post(new GroupChatScrollRunnable(this));
    }
    
    private void sendImageFromUri(Uri uri){
        String imagePath;
        if (! (TextUtils.isEmpty(uri.getAuthority()))) {
            Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (null == cursor) {
                Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty cursor is closed and reported with a toast, and nothing is sent.
            if (!cursor.moveToFirst()) {
                cursor.close();
                Toast.makeText(this, "没有找到图片哦！", Toast.LENGTH_SHORT).show();
                return;
            }
            imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        } else {
            imagePath = uri.getPath();
        }
        sendImage(imagePath);
    }
    
    // 根据录音音量切换音量指示图
    static void updateRecordLevel(GroupChatPageCopyActivity activity, double volume) {
        // The volume is truncated to an int: 0 to 5 each pick their own image, 6 leaves the
        // current image as it is, and any other value, above 6 or negative, picks the last image;
        // for example 3.8 selects case 3.
        switch ((int) volume) {
        case 0:
            activity.recordLevel.setImageResource(2130837664);
            break;
        case 1:
            activity.recordLevel.setImageResource(2130837665);
            break;
        case 2:
            activity.recordLevel.setImageResource(2130837666);
            break;
        case 3:
            activity.recordLevel.setImageResource(2130837667);
            break;
        case 4:
            activity.recordLevel.setImageResource(2130837668);
            break;
        case 5:
            activity.recordLevel.setImageResource(2130837669);
            break;
        case 6:
            break;
        default:
            activity.recordLevel.setImageResource(2130837670);
            break;
        }
    }
    
    // 在消息上方弹出“复制”菜单，side为0时靠右显示，否则靠左显示
    static void showCopyPopup(GroupChatPageCopyActivity activity, TextView textView, int side) {
        // The popup and its text view are created once; later calls only update, re-attach the
        // dismiss listener and move it.
        if (activity.popupMenu == null) {
            TextView copyView = new TextView(activity);
            copyView.setText("复制");
            copyView.setBackgroundResource(2130838185);
            copyView.setTextColor(Color.WHITE);
            copyView.setGravity(Gravity.CENTER_HORIZONTAL);
            copyView.setPadding(0, DensityUtil.dip2px(activity, 5.0F), 0, 0);
            copyView.setOnClickListener(activity);
            activity.popupMenu = new PopupWindow(copyView, DensityUtil.dip2px(activity, 50.0F),
                    DensityUtil.dip2px(activity, 40.0F), true);
            activity.popupMenu.setFocusable(true);
            activity.popupMenu.setOutsideTouchable(true);
            // An empty background drawable is given so that touches outside the popup dismiss it.
            activity.popupMenu.setBackgroundDrawable(new BitmapDrawable());
            // This replaces the activity listener set a few lines above, so a tap on "复制" runs the
            // copy listener, not the activity's onClick.
            copyView.setOnClickListener(new GroupChatCopyClickListener(activity));
        }
        activity.popupMenu.update();
        // A new dismiss listener is built on each call for the text now pressed; its constructor
        // marks that text pressed until the popup goes.
        activity.popupMenu.setOnDismissListener(new GroupChatCopyDismissListener(activity, textView));
        int[] location = new int[2];
        textView.getLocationOnScreen(location);
        // The popup's top sits 40 dp above the text's top, matching its 40 dp height; side 0 puts
        // its left edge 130 dp from the screen's right edge, any other side 80 dp from the left.
        if (side == 0) {
            int width = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            activity.popupMenu.showAtLocation(textView, Gravity.NO_GRAVITY, width - DensityUtil.dip2px(activity, 130.0F),
                    location[1] - DensityUtil.dip2px(activity, 40.0F));
        } else {
            activity.popupMenu.showAtLocation(textView, Gravity.NO_GRAVITY, DensityUtil.dip2px(activity, 80.0F),
                    location[1] - DensityUtil.dip2px(activity, 40.0F));
        }
    }
    
    // 对方不是当前用户时才发起请求
    static void requestUserRelation(GroupChatPageCopyActivity activity, String userId) {
        // The relation result is handled by GroupChatRelationCallback, which opens the member's
        // page for that user id.
        if (!UserManager.getCurrentUser().getUserId().equals(userId)) {
            UserManager.requestRelation(UserManager.getCurrentUser().getUserId(), userId, new GroupChatRelationCallback(activity, userId));
        }
    }
    
    private void sendImage(String imagePath){
        // A new file path is made for each image, so the sent message never points at the user's
        // original file.
        String path = PathUtils.createImagePath(null);
        
        // Only non-GIF images are decoded and saved again as a bitmap; a GIF is copied byte for
        // byte, since decoding would keep only one frame.
        if (BitmapUtils.TYPE_GIF != BitmapUtils.getImageType(imagePath)) {
            Bitmap bitmap = BitmapUtils.decodeFile(imagePath);
            BitmapUtils.saveBitmap(bitmap, path);
        } else {
            FileUtils.copyFile(imagePath, path);
        }

        GotyeMessage msg = GotyeMessage.createImageMessage(loginUser, chatTarget, path);
        // The message is added to the list right after sending; the api later reports the outcome
        // through onSendMessage, which redraws the rows.
        int ret = api.sendMessage(msg);
        
        // 记录最近发送的图片地址
        pendingImagePath = path;
        messages.add(msg);
        
        refreshTimeLabels();
        messageAdapter.notifyDataSetChanged();
        if (ret != -1) {
            Toast.makeText(this, "发送失败.", Toast.LENGTH_SHORT).show();
        }
        
        EventTracker.onEvent(this, "chat_message_send_count", null);
        EventTracker.onEvent(this, "chat_message_send_group", null);
    }
    
    // 消息是否属于当前群组
    static boolean isGroupMessage(GroupChatPageCopyActivity activity, GotyeMessage message) {
        // A message with no sender is rejected before its receiver is read; otherwise its receiver
        // id must equal this group's id.
        return message.getSender() != null && message.getReceiver().getId() == ((GotyeGroup) activity.chatTarget).getGroupID();
    }
    
    private void populateEmojis(){
        // The strip is rebuilt from scratch, so calling this again does not duplicate tabs.
        emojiGrid.removeAllViews();
        // Tab i gets a click listener with index i, so tab positions match page positions in
        // EmojiPageRegistry.
        for(int i = 0; i < EmojiPageRegistry.getPages().size(); ++i){
            EmojiPageData pd = (EmojiPageData) EmojiPageRegistry.getPages().get(i);
            View emoji = itemInflater.inflate(R.layout.emoji_page_item, null);
            ImageView iv = (ImageView)emoji.findViewById(R.id.emoji_icon);
            
            Bitmap emojiBitmap = null;
            // Type 0 takes its icon from an app resource, type 1 from a file path; any other type
            // leaves the icon empty.
            if(0 == pd.getType()){
                emojiBitmap = BitmapFactory.decodeResource(getResources(), pd.getResId());
            }else if(1 == pd.getType()){
                emojiBitmap = BitmapUtils.decodeFile(pd.getIconPath());
            }
            
            iv.setImageBitmap(emojiBitmap);
            emoji.setOnClickListener(new GroupChatEmojiTabClickListener(this, i));
            emojiGrid.addView(emoji);
        }
        // A gray trailing tab is always appended, so the strip holds one child more than there are
        // emoji pages.
        View emoji = itemInflater.inflate(R.layout.emoji_page_item, null);
        LinearLayout emojiBackgound = (LinearLayout)emoji.findViewById(R.id.emoji_item_background);
        ImageView iv = (ImageView)emoji.findViewById(R.id.emoji_icon);
        iv.setImageResource(R.drawable.view_emoji_empty);
        emojiBackgound.setBackgroundResource(R.drawable.emoji_bg_gray);
        emoji.setOnClickListener(new GroupChatEmojiMoreClickListener(this));
        emojiGrid.addView(emoji);
    }
    
    private void sendText(){
        Editable e = inputEdit.getText();
        // An empty input sends nothing and leaves the field as it is.
        if(e == null || e.length() == 0){
            return;
        }
        
        final String s = e.toString();
        if(TextUtils.isEmpty(s)){
            inputEdit.setText("");
            return;
        }
        
        // The whole typed text is the message body; the part between hashes is only added as extra
        // data.
        GotyeMessage msg = GotyeMessage.createTextMessage(loginUser, chatTarget, s);
        // 消息中含#时，把第一个#后面到下一个#之间的文本作为附加数据
        String flag=null;
        // Splitting on "#" puts the text after the first hash, up to the next one, in strs[1]: "hi
        // #tag# there" gives "tag" and "#abc" gives "abc", while "abc#" splits to just ["abc"]
        // because trailing empty parts are dropped, so no extra data is added.
        if(s.contains("#")){
        	 String[]strs=s.split("#");
        	 if(strs.length>1){
        		 flag=strs[1];
        	 }
        
        }else  if(s.contains("#")){
       	 String[]strs=s.split("#");
       	 if(strs.length>1){
       		 flag=strs[1];
       	 }
       }
        if(flag!=null){
        	 // getBytes uses the platform's default charset.
        	 msg.putExtraData(flag.getBytes());
        }
       
        
        // Unlike sendImage, the send result is not read here.
        api.sendMessage(msg);
        
        messages.add(msg);
        
        refreshTimeLabels();
        messageAdapter.notifyDataSetChanged();
        // The scroll is posted after the adapter refresh so it counts the new row.
        messageList.post(new GroupChatSendScrollRunnable(this));
        
        EventTracker.onEvent(this, "chat_message_send_count", null);
        EventTracker.onEvent(this, "chat_message_send_group", null);
        EventTracker.onEvent(this, "chat_message_send_text", null);
        // Clearing the field fires GroupChatInputWatcher, which hides the send button and shows
        // the more-panel button again.
        inputEdit.setText("");
    }
    
    /**
     * Any exception while reaching the clipboard or setting the text is caught and reported with a
     * "复制失败" toast instead of ending the activity.
     */
    static void copyToClipboard(GroupChatPageCopyActivity activity, String text) {
        try {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
            Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    static boolean resetCancelTalk(GroupChatPageCopyActivity activity) {
        // Clears the cancel flag after onStopTalk has dropped a recording; the returned false is
        // not used by the caller.
        activity.cancelTalk = false;
        return false;
    }
    
    static void onKeyboardShown(GroupChatPageCopyActivity activity) {
        // Called from GroupChatKeyboardListener when the keyboard opens.
        activity.layoutPending = true;
    }
    
    // 键盘收起后，显示之前等待显示的面板
    static void onKeyboardHidden(GroupChatPageCopyActivity activity) {
        // The 100 ms delay lets the layout settle after the keyboard closes before the panel
        // appears; pendingPanel is reset in every case so a later keyboard close does not show the
        // panel again.
        activity.layoutPending = false;
        if (activity.pendingPanel == 1) {
            if (activity.moreContainer != null) {
                new Handler().postDelayed(new GroupChatShowMoreRunnable(activity), 100);
            }
        } else if (activity.pendingPanel == 2 && activity.emojiContainer != null) {
            new Handler().postDelayed(new GroupChatShowEmojiRunnable(activity), 100);
        }
        activity.pendingPanel = 0;
    }
    
    /**
     * Order matters here: the api listener is registered before history is loaded, the adapter
     * exists before loadMessages notifies it, and emojiGrid and itemInflater are set before
     * populateEmojis fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera file path saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        setContentView(R.layout.chatpage);
        
        layoutInflater = getLayoutInflater();
        // delegate is the field the api calls back on; onDestroy removes this same object.
        delegate = new GroupChatApiListener(this);
        loginUser = api.getLoginUser();
        api.addListener(delegate);
        
        chatTarget = (GotyeChatTarget)getIntent().getSerializableExtra("group");
        // The api's copy of the group replaces the one passed in the intent; the false argument is
        // passed through as the api expects.
        chatTarget = api.getGroupDetail((GotyeGroup)chatTarget, false);
        isTempTalk = getIntent().getBooleanExtra("is_temp_talk", false);
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenHeight = metric.heightPixels;
        itemInflater = LayoutInflater.from(this);
        
        backButton = (TextView) findViewById(R.id.nav_back);
        titleView = (TextView) findViewById(R.id.nav_title);
        infoButton = (TextView) findViewById(R.id.nav_group_info_button);
        Drawable infoDrawable = getResources().getDrawable(R.drawable.btn_talk_info);
        infoDrawable.setBounds(0, 0, infoDrawable.getMinimumWidth(), infoDrawable.getMinimumHeight());
        infoButton.setCompoundDrawables(null, null,infoDrawable,  null);
        recordingBar = (LinearLayout)findViewById(R.id.recording_bar_background);
        voiceLayout = (LinearLayout)findViewById(R.id.button_pannel);
        sendHint = (LinearLayout)findViewById(R.id.move_up_to_cancel_hint);
        cancelHint = (LinearLayout)findViewById(R.id.recording_hint);
        recordMask = findViewById(R.id.record_mask);
        recordLevel = (ImageView)findViewById(R.id.record_level);
        
        keyboardLayout = (KeyboardLayout) findViewById(R.id.root);
        voiceToggle = (ImageView) findViewById(R.id.voice_button);
        pressToTalkButton = (TextView) findViewById(R.id.press_to_talk);
        emojiToggle = (ImageView)findViewById(R.id.btn_emoji);
        sendButton = (TextView) findViewById(R.id.send_button);
        textToggle = (TextView) findViewById(R.id.text_button);
        // 更多功能面板
        moreContainer = (LinearLayout) findViewById(R.id.more_pannel);
        // 输入框
        inputEdit = (EditText) findViewById(R.id.input_edit);
        inputEdit.getInputExtras(true).putInt("SOGOU_EXPRESSION", 1);
        
        cameraOption = (LinearLayout) findViewById(R.id.camera_option);
        albumOption = (LinearLayout) findViewById(R.id.album_option);
        cardOption = (LinearLayout) findViewById(R.id.card_option);

        messageList = (RTPullListView)findViewById(R.id.messages);
        // Build.VERSION.SDK is a string and is parsed first; from API 9 the list's overscroll glow
        // is turned off, and any failure there is ignored.
        if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
            try{
                messageList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }catch(Exception e){
                
            }
        }
        backButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        voiceToggle.setOnClickListener(this);
        emojiToggle.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        textToggle.setOnClickListener(this);
        cameraOption.setOnClickListener(this);
        albumOption.setOnClickListener(this);
        cardOption.setOnClickListener(this);
        
        
        // 长按说话按钮的触摸监听
        pressToTalkButton.setOnTouchListener(new  GroupChatTalkTouchListener(this));
        
        // 键盘弹起、收起时的布局改变监听
        keyboardLayout.setOnKeyboardStateListener(new GroupChatKeyboardListener(this));
        
        inputEdit.setOnFocusChangeListener(new GroupChatInputFocusListener(this));
        
        inputEdit.addTextChangedListener(new GroupChatInputWatcher(this));
        
        inputEdit.setOnClickListener(new GroupChatInputClickListener(this));
        
        messageList.setRefreshListener(new GroupChatRefreshListener(this));
        
        // Built before loadMessages runs, because loadMessages calls notifyDataSetChanged on it.
        messageAdapter = new GroupChatMessageAdapter(this);
        
        messageList.setBaseAdapter(messageAdapter);
        // The list is still empty at this point; loadMessages posts the real scroll to the newest
        // message.
        messageList.setSelection(messageAdapter.getCount());
        
        emojiContainer = (LinearLayout)findViewById(R.id.emoji_pannel);
        emojiPagerContainer = (FrameLayout)findViewById(R.id.emoji_pager_container);
        emojiGrid = (LinearLayout)findViewById(R.id.emoji_pager_strip);

        backButton.setVisibility(View.VISIBLE);
        
        if(chatTarget instanceof GotyeGroup) {
        	titleView.setText(((GotyeGroup)chatTarget).getGroupName());
        }
        // The title is only set when the target really is a group, but the member request below
        // casts without that check.
        loadMessages();
        // Requests page 0 of the group's member list.
        api.reqGroupMemberList((GotyeGroup) chatTarget, 0);
        
        populateEmojis();
        // No pager view is used: the adapter is driven by hand in the usual pager order,
        // instantiateItem to add page 0 to the container, setPrimaryItem to mark it current, and
        // finishUpdate to commit the fragment work.
        emojiAdapter = new EmojiFragmentAdapter(getSupportFragmentManager(), inputEdit);
        Fragment emojiFragment = (Fragment)emojiAdapter.instantiateItem(emojiPagerContainer, 0);
        emojiAdapter.setPrimaryItem(emojiPagerContainer, 0, emojiFragment);
        emojiAdapter.finishUpdate(emojiPagerContainer);
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a camera result that arrives after the activity is recreated still find its file.
        outState.putString("cameraImagePath", cameraImagePath);
    }
    
    @Override
    protected void onDestroy() {
        // Releases the player and unregisters the listener so the api stops calling into this
        // finished screen.
        if(mediaPlayer != null){
            mediaPlayer.release();
        }
        api.removeListener(delegate);
        super.onDestroy();
    }
    
    /**
     * The volume keys move the music stream by one step each press and show the system volume bar;
     * all other keys take the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume - 1, AudioManager.FLAG_SHOW_UI);
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume + 1, AudioManager.FLAG_SHOW_UI);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Paired with onResume: the session is deactivated and the application's current chat target
     * cleared whenever this screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        if(mediaPlayer != null){
            mediaPlayer.stop();
        }
        api.deactiveSession(chatTarget);
        
        // 清除当前聊天对象
        MTApplication.setChatTarget(this, null);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // Marks this group as the active session and current chat target again on return to the
        // screen.
        super.onResume();
        api.activeSession(chatTarget);
        MTApplication.setChatTarget(this, chatTarget);
    }
    
    // 界面按钮点击监听
    @Override
    public void onClick(View v) {
        // The emoji and more panels never show together; each branch that shows one hides the
        // other, directly or through a delayed runnable.
        switch (v.getId()) {


        // 发送按钮
        case R.id.send_button:
            // Does nothing when the input is empty.
            sendText();
            break;

        case R.id.camera_option:
            // A new path is made for each camera request and kept in cameraImagePath, which
            // request code 1 in onActivityResult sends as an image.
            cameraImagePath = PathUtils.createImagePath(null);
            new PhotoSourcePopup(this, messageList, cameraImagePath);
            break;

        case R.id.album_option: {
            Intent intent = new Intent();
            intent.setClass(this,ChatPageSelectImgActivity.class);
            // Request code 3 returns a "Gallery" list of ImageItem, each sent as its own image.
            startActivityForResult(intent, 3);
            moreContainer.setVisibility(View.GONE);
        }
            break;
    
        case R.id.card_option:     //　名片选项
            Intent intent = new Intent(this,NameCardActivity.class);
            // Request code 20 returns the card text in the "card_info" extra.
            startActivityForResult(intent, 20);
            break;
            
        case R.id.nav_back:
            // The keyboard is hidden after finish() because the window stays attached until the
            // activity is destroyed.
            finish();
            hideKeyboard();
            break;

            //　跳到群详情页
        case R.id.nav_group_info_button:
            // Request code 5 may return a new "groupName", handled in onActivityResult.
            Intent groupInfo = new Intent(GroupChatPageCopyActivity.this, GroupTalkInfoActivity.class);
            groupInfo.putExtra("group", chatTarget);
            startActivityForResult(groupInfo, 5);
            EventTracker.onEvent(this, "chat_remporary_add_friend_bt");
            break;
            
            // 点击语音按钮
        case R.id.voice_button:
            // Switches between voice and text input: entering voice mode hides the keyboard and
            // the text field, leaving it shows them and opens the keyboard.
            moreContainer.setVisibility(View.GONE);
            emojiContainer.setVisibility(View.GONE);
            if (pressToTalkButton.getVisibility() != View.VISIBLE) {
                hideKeyboard();
                voiceToggle.setImageResource(R.drawable.btn_switch_voice_masked);
                pressToTalkButton.setVisibility(View.VISIBLE);
                textToggle.setVisibility(View.INVISIBLE);
                inputEdit.setVisibility(View.INVISIBLE);
            } else {
                voiceToggle.setImageResource(R.drawable.btn_switch_voice_selector);
                pressToTalkButton.setVisibility(View.INVISIBLE);
                textToggle.setVisibility(View.VISIBLE);
                inputEdit.setVisibility(View.VISIBLE);
                showKeyboard();
            }
            break;
        // Shows the emoji panel: a visible more panel is swapped out at once; if the keyboard is
        // up, the request is parked as pendingPanel 2 and shown after the keyboard closes; if the
        // emoji panel already shows, nothing changes.
        case R.id.text_button:
            if (emojiContainer.getVisibility() != View.VISIBLE) {
                if(moreContainer.getVisibility() == View.VISIBLE){
                    moreContainer.setVisibility(View.GONE);
                }else if(layoutPending){
                    pendingPanel = 2;
                    hideKeyboard();
                    break;
                }
                emojiContainer.setVisibility(View.VISIBLE);
            }
            break;
        // Opens the more panel: from the emoji panel it swaps at once, with the keyboard up it
        // parks pendingPanel 1 and hides the keyboard, otherwise it shows after 100 ms; when the
        // more panel already shows, it closes it and opens the keyboard instead. Both paths return
        // the input bar to text mode.
        case R.id.btn_emoji:
            voiceToggle.setImageResource(R.drawable.btn_switch_voice_selector);
            if(moreContainer.getVisibility() != View.VISIBLE){
                if(emojiContainer.getVisibility() == View.VISIBLE){
                    moreContainer.setVisibility(View.VISIBLE);
                    emojiContainer.setVisibility(View.GONE);
                }else if(layoutPending){
                    pendingPanel = 1;
                    hideKeyboard();
                }else{
                    new Handler().postDelayed(new GroupChatDelayedMoreRunnable(this), 100);
                }
                pressToTalkButton.setVisibility(View.INVISIBLE);
                textToggle.setVisibility(View.VISIBLE);
                inputEdit.setVisibility(View.VISIBLE);
            }else{
                inputEdit.setFocusable(true);
                moreContainer.setVisibility(View.GONE);
                pressToTalkButton.setVisibility(View.INVISIBLE);
                textToggle.setVisibility(View.VISIBLE);
                inputEdit.setVisibility(View.VISIBLE);
                showKeyboard();
            }
            break;
        }
    }

    public void back(View v) {
        finish();
        hideKeyboard();
    }
    
    /**
     * A cancelled or failed result sends nothing and skips super.onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Activity.RESULT_OK != resultCode){
            return;
        }

        switch (requestCode) {
       
        case 1:
            // Sends the file at the path chosen when the camera option was tapped.
            sendImage(cameraImagePath);
            EventTracker.onEvent(this, "chat_message_send_img_camera", null);
            break;
            
        case 23:
            // Code 23 sends the picked image like code 2 but records no tracking event.
            sendImageFromUri(data.getData());
            break;
            
        case 2:
            sendImageFromUri((data.getData()));
            EventTracker.onEvent(this, "chat_message_send_img_local", null);
            break;
            
        case 3:
            // Each selected image is copied and sent separately, with one tracking event per
            // image.
            if (data != null && data.getExtras() !=null) {
                List<ImageItem> select = (List<ImageItem>)data.getExtras().getSerializable("Gallery");
                for (int i = 0; i < select.size(); i++) {
                    sendImage(select.get(i).getPath());
                    EventTracker.onEvent(this, "chat_message_send_img_fav", null);
                }
            }
            break;

        case 5:
            if (data != null) {
                String newName;
                // An empty or missing "groupName" keeps the current name; either way the title and
                // the group object are set and history is read again.
                if ((data.getStringExtra("groupName") != null) && (data.getStringExtra("groupName").length() > 0)) {
                    newName = data.getStringExtra("groupName");
                } else {
                    newName = ((GotyeGroup) chatTarget).getGroupName();
                }
                titleView.setText(newName);
                ((GotyeGroup) chatTarget).setGroupName(newName);
                
                loadMessages();
            }
            break;

        case 20:
        	
        	  // The card text is sent as an ordinary text message; an empty value returns early
        	  // without sending and without calling super.onActivityResult.
        	  String cid = data.getStringExtra("card_info");
        	  if(!TextUtils.isEmpty(cid)){
                  GotyeMessage msgCard = GotyeMessage.createTextMessage(loginUser, chatTarget, cid);
                  api.sendMessage(msgCard);
                  messages.add(msgCard);
                 
                  refreshTimeLabels();
                  messageAdapter.notifyDataSetChanged();
                  EventTracker.onEvent(this, "chat_message_send_count", null);
                  EventTracker.onEvent(this, "chat_message_send_group", null);
                  EventTracker.onEvent(this, "chat_message_send_namecard", null);
        	  } else {
        	      return;
        	  }
              
        	  break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    private void hideKeyboard() {
        // Clearing focus first keeps the input's focus listener from treating the field as active
        // once the keyboard is gone.
        inputEdit.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    private void showKeyboard(){
        // SHOW_FORCED opens the keyboard even where the system would not do so on a plain focus
        // change.
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
        inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
    }
    
    /**
     * Only acts while the press-to-talk button shows; its touch listener returns false, so presses
     * on it come here. location[1], stored as statusBarHeight, is the button's top edge in the
     * window and divides send from cancel: with a top of 1700, release at y 1750 sends and at y
     * 1500 cancels. Move events only switch the hints.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressToTalkButton.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            pressToTalkButton.getLocationInWindow(location);
            int statusBarHeight = location[1];
            int buttonLeftX = location[0];

            int[] startLocation = new int[2];
            voiceLayout.getLocationInWindow(startLocation);
            
            
            if (event.getAction() == MotionEvent.ACTION_DOWN && touchState == 1) {
                // A press starts recording only below the button's top and right of its left edge.
                if (event.getY() > statusBarHeight && event.getX() > buttonLeftX) {

                    recordMask.setVisibility(View.VISIBLE);
                    recordingBar.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.GONE);

                    // show main recording bar
                    recordingBar.setVisibility(View.VISIBLE);
                    
                    // With talkMode 0 the press stops here, before recording starts and with
                    // touchState left at 1. Otherwise the recording is started with a 60000 ms
                    // limit.
                    if(talkMode==0)
                    	return false;
                    // procedure to start recoding
                    api.startTalk(chatTarget,  WhineMode.DEFAULT, false, 60000);
                    // Removing before posting leaves only one pending 500 ms task, even after
                    // rapid presses.
                    handler.removeCallbacks(stopTalkTask);
                    handler.postDelayed(stopTalkTask, 500);
                    
                    cancelHint.setVisibility(View.GONE);
                    sendHint.setVisibility(View.VISIBLE);
                    pressToTalkButton.setText("松开 发送");

                    pressToTalkButton.setBackgroundResource(R.drawable.btn_talk_pressed);
                    
                    touchState = 2;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && touchState == 2) {
                // Removing the task means a release before 500 ms never runs it.
                handler.removeCallbacks(stopTalkTask);

                pressToTalkButton.setText("按住 说话");

                pressToTalkButton.setBackgroundResource(R.drawable.btn_talk_normal);
                recordMask.setVisibility(View.GONE);
                // Release above the button's top sets cancelTalk before stopping, so onStopTalk
                // drops the recording; either way the result arrives through onStopTalk.
                if (event.getY() < statusBarHeight) {
                    cancelTalk = true;
                    api.stopTalk();
                } else {
                    recordingBar.setVisibility(View.GONE);
                    api.stopTalk();
                }
                
                touchState = 1;
            }
            
            // Runs for every event, moves included, so the hint follows the finger: cancel above
            // the button's top, send below it.
            if (event.getY() < statusBarHeight) {
                cancelHint.setVisibility(View.VISIBLE);
                sendHint.setVisibility(View.GONE);
            } else {
                cancelHint.setVisibility(View.GONE);
                sendHint.setVisibility(View.VISIBLE);
            }
        }
        return super.onTouchEvent(event);
    }

   
    // 以第一条消息的时间为基准，生成每条消息的时间标签
    final void refreshTimeLabels(){
        // Each label is worked out by ChatTimeUtil from the first message's date and the message's
        // own date; a null or empty list leaves the labels empty, which matches a count of 0.
        timeLabels.clear();
    
        if(messages!=null&&messages.size()>0){
        	long firstDate=messages.get(0).getDate();
	        for (int i = 0; i < messages.size(); ++i) {
	            GotyeMessage msg = messages.get(i);
	            
	            String time=ChatTimeUtil.getTimeLabel(firstDate, msg.getDate());
	        	
	            timeLabels.add(time);
	        }
        }
    }
    
    

    @Override
    public void onBackPressed() {
        // Any recording or playback in progress is stopped before the screen goes.
        api.stopTalk();
        api.stopPlay();
        
        super.onBackPressed();
    }
    
    /** The group's rows: time label where it changes, mine on the right, members' on the left by name. */
    static class GroupChatMessageAdapter extends BaseAdapter {
        /**
         * Reads the activity's messages and timeLabels directly, so it always shows the current
         * list without copying it.
         */
        private final GroupChatPageCopyActivity activity;

        GroupChatMessageAdapter(GroupChatPageCopyActivity activity) {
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
            // Row ids come from the message ids.
            return activity.messages.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The sender's name is used as the user id for UserManager and for the avatar click; a
            // message with no sender gets "".
            GotyeMessage message = activity.messages.get(position);
            final String senderId = message.getSender() != null ? message.getSender().getName() : "";
            // A row counts as mine when the sender name equals the logged-in user's name; mine
            // rows open the copy popup on the right (side 0), others on the left.
            boolean mine = activity.loginUser.getName().equals(senderId);
            UserInfo sender = UserManager.getUserInfo(senderId);
            // Falls back to the sender id when no user info or nickname is known.
            String name = sender != null && sender.getNickname() != null ? sender.getNickname() : senderId;
            View view = ChatMessageRows.bind(activity, convertView, parent, activity.timeLabels, position, message, mine,
                    name, sender);
            final TextView text = ChatMessageRows.textView(view, mine);
            final int side = mine ? 0 : 1;
            // Listeners are set again on every bind because rows are recycled for other messages.
            text.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCopyPopup(activity, text, side);
                    // The tag is set after showCopyPopup because the popup may be created inside
                    // that call; GroupChatCopyClickListener copies this tag.
                    activity.popupMenu.getContentView().setTag(text.getText().toString());
                    return true;
                }
            });
            // Only the left-side avatar gets a handler; requestUserRelation ignores taps on the
            // user's own id.
            view.findViewById(R.id.chat_msg_left_avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestUserRelation(activity, senderId);
                }
            });
            return view;
        }
    }

    /** Events of this group: members' new messages, sent and downloaded media, a finished recording. */
    static class GroupChatApiListener extends GotyeDelegate {
        private final GroupChatPageCopyActivity activity;

        GroupChatApiListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceiveMessage(GotyeMessage message) {
            if (isGroupMessage(activity, message)) {
                activity.messages.add(message);
                activity.api.downloadMediaInMessage(message);
                activity.refreshTimeLabels();
                activity.messageAdapter.notifyDataSetChanged();
                activity.messageList.post(new GroupChatScrollRunnable(activity));
            }
        }

        @Override
        public void onSendMessage(int code, GotyeMessage message) {
            activity.messageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDownloadMediaInMessage(int code, GotyeMessage message) {
            activity.messageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStopTalk(int code, GotyeMessage message, boolean isVoiceReal) {
            // Every open chat hears this; a voice recorded in another chat is that chat's to send
            if (!isGroupMessage(activity, message)) {
                return;
            }
            // A recording is dropped when cancelled, when the code is not 0, or when it is under
            // 1000 ms; an 800 ms tap is never sent.
            activity.recordingBar.setVisibility(View.GONE);
            if (activity.cancelTalk || code != 0 || message.getMedia().getDuration() < 1000) {
                resetCancelTalk(activity);
                return;
            }
            activity.api.sendMessage(message);
            activity.messages.add(message);
            activity.refreshTimeLabels();
            activity.messageAdapter.notifyDataSetChanged();
            activity.messageList.post(new GroupChatSendScrollRunnable(activity));
            EventTracker.onEvent(activity, "chat_message_send_count", null);
            EventTracker.onEvent(activity, "chat_message_send_group", null);
        }

        @Override
        public void onModifyGroupInfo(int code, GotyeGroup group) {
            if (code == 0 && group.getGroupID() == ((GotyeGroup) activity.chatTarget).getGroupID()) {
                activity.titleView.setText(group.getGroupName());
            }
        }
    }

    /** Pulling the list down reads the whole history again. */
    static class GroupChatRefreshListener implements RTPullListView.RefreshListener {
        /**
         * Reads the full history again rather than an older page, then puts the list back to its
         * idle state.
         */
        private final GroupChatPageCopyActivity activity;

        GroupChatRefreshListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            activity.loadMessages();
            activity.messageList.resetState();
        }
    }

    /** A member's avatar opens the member's page, as a friend or as a stranger. */
    static class GroupChatRelationCallback implements UserManager.Callback {
        private final GroupChatPageCopyActivity activity;
        private final String userId;

        GroupChatRelationCallback(GroupChatPageCopyActivity activity, String userId) {
            this.activity = activity;
            this.userId = userId;
        }

        @Override
        public void onSuccess(Object result) {
            Intent intent = new Intent(activity, FriendInformatioActivity.class);
            intent.putExtra("userid", userId);
            intent.putExtra("from", Boolean.TRUE.equals(result) ? "friend" : "group");
            activity.startActivity(intent);
        }

        @Override
        public void onFailure(String message) {
        }
    }

    /** The talk button leaves its touches to the screen's onTouchEvent, which records. */
    static class GroupChatTalkTouchListener implements View.OnTouchListener {
        /**
         * The activity is not kept; returning false lets the touch go on to the activity's
         * onTouchEvent.
         */
        GroupChatTalkTouchListener(GroupChatPageCopyActivity activity) {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

    /**
     * Passes keyboard show and hide events to onKeyboardShown and onKeyboardHidden, which drive
     * layoutPending and the deferred panels.
     */
    static class GroupChatKeyboardListener implements KeyboardLayout.OnKeyboardStateListener {
        private final GroupChatPageCopyActivity activity;

        GroupChatKeyboardListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onKeyboardStateChanged(int state) {
            if (state == KeyboardLayout.KEYBOARD_STATE_SHOW) {
                onKeyboardShown(activity);
            } else if (state == KeyboardLayout.KEYBOARD_STATE_HIDE) {
                onKeyboardHidden(activity);
            }
        }
    }

    /**
     * When the input gains focus both panels close, so a panel never stays under the keyboard.
     */
    static class GroupChatInputFocusListener implements View.OnFocusChangeListener {
        private final GroupChatPageCopyActivity activity;

        GroupChatInputFocusListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                activity.emojiContainer.setVisibility(View.GONE);
                activity.moreContainer.setVisibility(View.GONE);
            }
        }
    }

    /** With text typed the send button replaces the more-panel button. */
    static class GroupChatInputWatcher implements TextWatcher {
        private final GroupChatPageCopyActivity activity;

        GroupChatInputWatcher(GroupChatPageCopyActivity activity) {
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
            // The emptiness check runs after every edit, including the clear done by sendText.
            boolean hasText = s.length() > 0;
            activity.sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
            activity.emojiToggle.setVisibility(hasText ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Tapping the input closes both panels and opens the keyboard even if the field already has
     * focus.
     */
    static class GroupChatInputClickListener implements View.OnClickListener {
        private final GroupChatPageCopyActivity activity;

        GroupChatInputClickListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.emojiContainer.setVisibility(View.GONE);
            activity.moreContainer.setVisibility(View.GONE);
            activity.showKeyboard();
        }
    }

    /** An emoji tab: shows its page. */
    static class GroupChatEmojiTabClickListener implements View.OnClickListener {
        /**
         * index is the tab's position in the strip, passed to ChatPageActivity.showEmojiPage to
         * show that page in the shared container.
         */
        private final GroupChatPageCopyActivity activity;
        private final int index;

        GroupChatEmojiTabClickListener(GroupChatPageCopyActivity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            ChatPageActivity.showEmojiPage(activity.emojiPagerContainer, activity.emojiAdapter, index);
        }
    }

    /** The last tab (emoji management) has no pages of its own yet. */
    static class GroupChatEmojiMoreClickListener implements View.OnClickListener {
        /**
         * Only shows a toast; it opens no page.
         */
        private final GroupChatPageCopyActivity activity;

        GroupChatEmojiMoreClickListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Toast.makeText(activity, "暂无更多表情", Toast.LENGTH_SHORT).show();
        }
    }

    /** "复制" copies the long-pressed text. */
    static class GroupChatCopyClickListener implements View.OnClickListener {
        /**
         * The tag holds the pressed text, set in the adapter's long-click handler; the popup is
         * dismissed after copying.
         */
        private final GroupChatPageCopyActivity activity;

        GroupChatCopyClickListener(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            copyToClipboard(activity, (String) v.getTag());
            activity.popupMenu.dismiss();
        }
    }

    /** The long-pressed text loses its pressed look when the popup goes. */
    static class GroupChatCopyDismissListener implements PopupWindow.OnDismissListener {
        /**
         * The constructor marks the text pressed at once, so it stays highlighted while the popup
         * is open.
         */
        private final TextView textView;

        GroupChatCopyDismissListener(GroupChatPageCopyActivity activity, TextView textView) {
            this.textView = textView;
            textView.setPressed(true);
        }

        @Override
        public void onDismiss() {
            textView.setPressed(false);
        }
    }

    /**
     * Posted after new rows are added so the selection at the adapter's count lands at the end of
     * the list.
     */
    static class GroupChatScrollRunnable implements Runnable {
        private final GroupChatPageCopyActivity activity;

        GroupChatScrollRunnable(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.messageList.setSelection(activity.messageAdapter.getCount());
        }
    }

    /**
     * Same scroll as GroupChatScrollRunnable, posted after a send.
     */
    static class GroupChatSendScrollRunnable implements Runnable {
        private final GroupChatPageCopyActivity activity;

        GroupChatSendScrollRunnable(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.messageList.setSelection(activity.messageAdapter.getCount());
        }
    }

    /**
     * Runs 100 ms after the keyboard closes with pendingPanel 2; it hides the more panel so only
     * one panel shows.
     */
    static class GroupChatShowEmojiRunnable implements Runnable {
        private final GroupChatPageCopyActivity activity;

        GroupChatShowEmojiRunnable(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.moreContainer.setVisibility(View.GONE);
            activity.emojiContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs 100 ms after the keyboard closes with pendingPanel 1; it hides the emoji panel so only
     * one panel shows.
     */
    static class GroupChatShowMoreRunnable implements Runnable {
        private final GroupChatPageCopyActivity activity;

        GroupChatShowMoreRunnable(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.emojiContainer.setVisibility(View.GONE);
            activity.moreContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when neither panel nor the keyboard is showing, so it only needs to show the more
     * panel.
     */
    static class GroupChatDelayedMoreRunnable implements Runnable {
        private final GroupChatPageCopyActivity activity;

        GroupChatDelayedMoreRunnable(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.moreContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Half a second into a press the recording indicator shows (a quick tap does not flash it). */
    static class GroupChatStopTalkTask implements Runnable {
        /**
         * Shows voiceLayout again, which the press had hidden.
         */
        private final GroupChatPageCopyActivity activity;

        GroupChatStopTalkTask(GroupChatPageCopyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.voiceLayout.setVisibility(View.VISIBLE);
        }
    }
}
