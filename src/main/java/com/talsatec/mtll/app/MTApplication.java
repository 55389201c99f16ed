/*
 * Process-wide application object: onCreate builds the shared preferences, caches, databases and
 * managers once and publishes itself in the static instance, which the static getters read. It
 * also starts analytics, the IM API with the InitTask delegate and its service, the location
 * client with BackClickListener, and a receiver for the minute tick. An incoming IM message goes
 * through InitTask.onReceiveMessage into latestMessage, the message store and notifyNewMessage,
 * which vibrates or posts notification 0. setChatUser and setChatTarget clear that notification
 * when the open chat matches. Static fields carry flags and lists that several screens share.
 */
package com.talsatec.mtll.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.ac;
import com.d.a.a.a_2;
import com.d.a.a.ag;
import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.iflytek.cloud.SpeechUtility;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.gallery.GalleryManager;
import com.talsatec.mtll.activity.info.InfoManager;
import com.talsatec.mtll.data.AppDatabase;
import com.talsatec.mtll.data.DataCache;
import com.talsatec.mtll.data.DatabaseHelper;
import com.talsatec.mtll.data.LiveRoomStore;
import com.talsatec.mtll.kklive.KKLiveRoomItem;
import com.talsatec.mtll.util.ActivityHelper;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.AppStarter;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.BitmapCache;
import com.talsatec.mtll.util.data.ItemCache;
import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.main.activity.MessageNotifyClickActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.receiver.MyBroadcastReceiver;
import com.talsatec.mtll.service.GotyeService;
import com.talsatec.mtll.wxapi.WxApiFactory;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MTApplication extends Application {

	/** Held by this app alone (signature level): before Android 13 its receivers for its own broadcasts require it of the sender. */
	private static final String OWN_BROADCAST_PERMISSION = "com.talsatec.mtll.permission.OWN_BROADCAST";

	/** Registers a receiver for the app's own broadcasts: not exported from Android 13 on, and behind the app's own permission before. */
	public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the permission
		// overload; its null scheduler runs onReceive on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, OWN_BROADCAST_PERMISSION, null);
		}
	}
	public static String appTag;
	public static boolean enabled = true;
	/**
	 * Set in onCreate and null before it, so the static accessors below must not run earlier.
	 */
	static MTApplication instance;
	private AppPreferences userManager;
	private BitmapCache helper;
	private AppPreferences settings;
	private AppDatabase imageLoader;
	private DataCache dataCache;
	private DatabaseHelper fileCache;
	private InfoManager infoManager;
	private GalleryManager galleryManager;
	private LiveRoomStore database;
	private ItemCache searchCache;
	private ItemCache itemCache;
	private ActivityHelper requestClient;
	/**
	 * Screens passed to addActivity, held strongly; finished ones are pruned only on the next add.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	/** The live room the user asked to enter before signing in, and the intent that enters it. */
	public static KKLiveRoomItem pendingRoom;
	public static Intent pendingRoomIntent;
	/** Set by the comic screens when what the comic lists show has changed. */
	public static boolean needRefresh;
	public static boolean focusChanged;
	public static boolean dataChanged;

	/**
	 * The user whose chat is open; a message from this user vibrates instead of posting a
	 * notification.
	 */
	GotyeUser currentUser;
	/**
	 * Compared by name in setChatUser to decide whether to cancel notification 0; notifyNewMessage
	 * sets it to the sender of each message it notifies about.
	 */
	GotyeChatTarget chatTarget;

	private GotyeMessage latestMessage;
	private boolean inForeground;
	private MainActivity mainActivity;

	/**
	 * Which of the two getHttpClient returns depends on whether the calling thread has a Looper.
	 */
	private a_2 primaryHttpClient;
	private a_2 fallbackHttpClient;

	public ac locationClient;
	public BackClickListener locationListener;
	/**
	 * Both stay 0 until the location listener receives a non-null location.
	 */
	public double latitude = 0d;
	public double longitude = 0d;

	public static Intent launchIntent;

	/** The launcher-style template pager (activity/view/laucher): its page and size, and the screen density. */
	public int currentPage;
	public int pageCount;
	public int pagerHeight;
	public float density;

	/**
	 * The classify screens' categories (template ClassifyCategory / GIF ClassifyGroup, classifyList the
	 * same list as categories) and the items added and removed there during one visit (addedList = addedItems).
	 */
	public List categories = new ArrayList(), classifyList = categories, classifyGroups = new ArrayList(),
			addedItems = new ArrayList(), addedList = addedItems, removedItems = new ArrayList();

	/**
	 * Built by the field initializers, so it exists before onCreate registers it with the IM API.
	 */
	private GotyeDelegate delegate = new InitTask(this);

	public static MTApplication getInstance() {
		return instance;
	}
	
	/**
	 * Posts the new-message notification; tapping it opens MessageNotifyClickActivity. It is
	 * static so it works with any Context.
	 */
	public static void showMessageNotification(Context ctx){
		Intent notificationIntent = new Intent(ctx,
				MessageNotifyClickActivity.class);
		long when = System.currentTimeMillis();
		// This object only collects the sound, vibrate and lights defaults; the builder's result
		// replaces it a few lines below.
		Notification notification = new Notification(R.drawable.ic_launcher_trans,"美图聊聊", when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
		PendingIntent contentIntent = PendingIntent
				.getActivity(ctx, 0, notificationIntent,
						Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
		notification = new Notification.Builder(ctx).setSmallIcon(R.drawable.ic_launcher_trans).setTicker("美图聊聊").setWhen(when).setDefaults(notification.defaults).setContentTitle("美图聊聊").setContentText("小美给您发了一条新笑话哦！").setContentIntent(contentIntent).build();
		NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		// With the fixed id 0 a newer message notification replaces the shown one, and
		// setChatTarget and setChatUser cancel it by the same id.
		mgr.notify(0, notification);
	}
	
	public static void setChatTarget(Context ctx,GotyeChatTarget target) {
		instance.chatTarget = target;
		// The target is stored before the check, so any non-null target whose name is non-null
		// clears notification 0.
		if(instance.chatTarget != null && target != null)
		{
			if(instance.chatTarget.getName().equals(target.getName()))
			{
				NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
				mgr.cancel(0);
			}
		}
	}

	public static void setChatUser(Context ctx,GotyeUser user) {
		instance.currentUser = user;
		// Clears notification 0 only when the new user matches chatTarget by name, e.g. the sender
		// that notifyNewMessage recorded.
		if(instance.chatTarget != null && user != null)
		{
			if(instance.chatTarget.getName().equals(user.getName()))
			{
				NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
				mgr.cancel(0);
			}
		}
	}

	public static void setLatestMessage(GotyeMessage msg) {
		instance.latestMessage = msg;
	}

	// Vibrates when the sender is the user currently chatted with, otherwise posts a notification
	static void notifyNewMessage(MTApplication application, GotyeMessage message) {
		if (instance.currentUser != null
				&& instance.currentUser.getName().equals(message.getSender().getName())) {
			Vibrator vibrator = (Vibrator) application.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(300L);
		} else {
			showMessageNotification(application);
			// Recording the sender lets a later setChatUser for that sender cancel this
			// notification.
			instance.chatTarget = message.getSender();
		}
	}

	public static void setMainActivity(MainActivity mainActivity) {
		instance.mainActivity = mainActivity;
	}

	public static void setInForeground(boolean inForeground) {
		instance.inForeground = inForeground;
	}

	public static AppPreferences getUserManager() {
		return instance.userManager;
	}

	public static AppDatabase getImageLoader() {
		return instance.imageLoader;
	}

	public static DataCache getDataCache() {
		return instance.dataCache;
	}

	public static DatabaseHelper getFileCache() {
		return instance.fileCache;
	}

	public static BitmapCache getHelper() {
		return instance.helper;
	}

	public static AppPreferences getSettings() {
		return instance.settings;
	}

	public static InfoManager getInfoManager() {
		return instance.infoManager;
	}

	public static GalleryManager getGalleryManager() {
		return instance.galleryManager;
	}

	public static LiveRoomStore getDatabase() {
		return instance.database;
	}

	public static ItemCache getSearchCache() {
		return instance.searchCache;
	}

	public static ItemCache getItemCache() {
		return instance.itemCache;
	}

	/** The shared thumbnail loader (the ad images of the carousels). */
	public static ActivityHelper getRequestClient() {
		return instance.requestClient;
	}

	/**
	 * These instance methods forward to the AppPreferences built in onCreate, so before onCreate
	 * they throw NullPointerException.
	 */
	public SharedPreferences.Editor getEditor() {
		return userManager.getEditor();
	}

	public boolean isStressAccessed() {
		return userManager.isStressAccessed();
	}

	/** How many times the app was started. */
	public long getUsageCount() {
		return userManager.getStartCount();
	}

	public boolean isLoggedIn() {
		return UserManager.isLoggedIn();
	}

	/** Keeps the screens of the paid-pictures part; finished ones are dropped as new ones come. */
	public void addActivity(Activity activity) {
		// Removing through the iterator avoids ConcurrentModificationException; a screen that is
		// finishing right now is dropped as well.
		for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activities.add(activity);
	}

	public static GotyeMessage getLatestMessage() {
		return instance.latestMessage;
	}

	public static boolean isInForeground() {
		return instance.inForeground;
	}

	public static MainActivity getMainActivity() {
		return instance.mainActivity;
	}

	/**
	 * Both clients are created on first need, and the primary is also created in onCreate.
	 * Looper.myLooper() is null on a thread without a message loop, such as a plain worker thread,
	 * and such callers get the fallback client; threads with a Looper, like the main thread, get
	 * the primary one.
	 */
	public static a_2 getHttpClient() {
		if (instance.primaryHttpClient == null)
			instance.primaryHttpClient = new a_2();
		if (instance.fallbackHttpClient == null)
			instance.fallbackHttpClient = new ag();
		return Looper.myLooper() == null ? instance.fallbackHttpClient
				: instance.primaryHttpClient;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Any exception from starting the statistics service is swallowed so the rest of startup
		// still runs.
		try {
			String appKey = StatConfig.getAppKey(this);
			StatService.startStatService(this, appKey, "2.0.2");
		} catch (Exception e) {
		}
		WxApiFactory.getApi(this).registerApp("YOUR_WECHAT_APP_ID");
		MobclickAgent.updateOnlineConfig(this);
		new FeedbackAgent(this).sync();
		ChannelUtils.init(this);
		// From here on the static getters work; before this assignment they throw
		// NullPointerException.
		instance = this;
		userManager = new com.talsatec.mtll.util.AppPreferences(this);
		helper = new com.talsatec.mtll.util.BitmapCache(this);
		// settings and userManager are the same object, so getSettings and getUserManager return
		// one instance.
		settings = userManager;
		imageLoader = new com.talsatec.mtll.data.AppDatabase(this);
		dataCache = new com.talsatec.mtll.data.DataCache(this);
		fileCache = new com.talsatec.mtll.data.DatabaseHelper(this);
		primaryHttpClient = new a_2();
		infoManager = InfoManager.getInstance();
		galleryManager = GalleryManager.create(this);
		database = new LiveRoomStore(this);
		searchCache = new ItemCache(this);
		itemCache = new ItemCache(this);
		requestClient = new ActivityHelper(this);
		density = getResources().getDisplayMetrics().density;
		
		// 创建讯飞语音识别
		SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
		
		AppStarter.start(this);
		UserManager.init(this);
		// init and start gotye service
		GotyeAPI.getInstance().init(this, "YOUR_GOTYE_APP_KEY");
		// The delegate is added after init, and from then on received messages are handed to
		// InitTask.
		GotyeAPI.getInstance().addListener(delegate);
		Intent intent = new Intent(this, GotyeService.class);
		this.startService(intent);
		locationClient = new ac(this.getApplicationContext());
		// The listener writes each non-null location into this object's latitude and longitude.
		locationListener = new BackClickListener(this);
		locationClient.b(locationListener);
		// ACTION_TIME_TICK is sent once a minute and only reaches receivers registered at runtime,
		// as this one is.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver();
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Receives the IM messages: keeps the latest (the stress screen shows its picture), stores it
	 * for the new-friend messages screen, then vibrates or notifies.
	 */
	static class InitTask extends GotyeDelegate {

		private final MTApplication application;

		InitTask(MTApplication application) {
			this.application = application;
		}

		@Override
		public void onReceiveMessage(GotyeMessage message) {
			setLatestMessage(message);
			// Only text messages are stored, and only while signed in, because the row carries the
			// current user's id; latestMessage is updated for every message.
			if (message.getText() != null && UserManager.isLoggedIn()) {
				getFileCache().saveMessage(message.getSender().getName(),
						UserManager.getCurrentUser().getUserId(), message.getText(), message.getDate());
			}
			notifyNewMessage(application, message);
		}
	}

	/** Keeps the device location the location client reports; the nearby lists send it. */
	static class BackClickListener implements BDLocationListener {

		private final MTApplication application;

		BackClickListener(MTApplication application) {
			this.application = application;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null report is ignored and the previous coordinates are kept.
			if (location == null) {
				return;
			}
			application.latitude = location.getLatitude();
			application.longitude = location.getLongitude();
		}
	}

}
