package com.talsatec.mtll.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;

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
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.AppStarter;
import com.talsatec.mtll.util.ChannelUtils;
import com.talsatec.mtll.util.ChartletHandlerCallback;
import com.talsatec.mtll.util.DoneTask;
import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.main.activity.MessageNotifyClickActivity;
import com.talsatec.mtll.main.manager.UserManager;
import com.talsatec.mtll.receiver.MyBroadcastReceiver;
import com.talsatec.mtll.service.GotyeService;
import com.talsatec.mtll.wxapi.WXApiManager;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

/**
 * Application singleton. Every static accessor dereferences instance, so it must only be called
 * after onCreate has assigned it.
 */
public class MTApplication extends Application {

	public static String appTag;
	public static boolean enabled = true;
	static MTApplication instance;
	private AppPreferences userManager;
	private ChartletHandlerCallback helper;
	private DoneTask settings;
	private AppDatabase imageLoader;
	private DataCache dataCache;
	private DatabaseHelper fileCache;
	private InfoManager infoManager;
	private GalleryManager galleryManager;

	GotyeUser currentUser;
	GotyeChatTarget chatTarget;

	private GotyeMessage latestMessage;
	private boolean inForeground;
	private MainActivity mainActivity;

	private a_2 primaryHttpClient;
	private a_2 fallbackHttpClient;

	public ac locationClient;
	public BackClickListener locationListener;
	public double latitude = 0d;
	public double longitude = 0d;

	public static Intent launchIntent;

	private GotyeDelegate delegate = new InitTask(this);

	public static MTApplication getInstance() {
		return instance;
	}
	
	/**
	 * Always posts under notification id 0, so a newer message replaces the previous notification,
	 * and cancel(0) in the setters below clears it.
	 */
	public static void showMessageNotification(Context ctx){
		Intent notificationIntent = new Intent(ctx,
				MessageNotifyClickActivity.class);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.ic_launcher_trans,"美图聊聊", when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
		PendingIntent contentIntent = PendingIntent
				.getActivity(ctx, 0, notificationIntent,
						Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(ctx, "美图聊聊", "小美给您发了一条新笑话哦！", contentIntent);
		NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
		mgr.notify(0, notification);
	}
	
	/**
	 * The field is assigned before the comparison, so any non-null target cancels the id 0 message
	 * notification.
	 */
	public static void setChatTarget(Context ctx,GotyeChatTarget target) {
		instance.chatTarget = target;
		if(instance.chatTarget != null && target != null)
		{
			if(instance.chatTarget.getName().equals(target.getName()))
			{
				NotificationManager mgr = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
				mgr.cancel(0);
			}
		}
	}

	/**
	 * Cancels the message notification when the user now being chatted with is the stored chat
	 * target.
	 */
	public static void setChatUser(Context ctx,GotyeUser user) {
		instance.currentUser = user;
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
			// Remembers the sender so that opening a chat with that user later cancels this
			// notification through setChatUser.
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

	public static ChartletHandlerCallback getHelper() {
		return instance.helper;
	}

	public static DoneTask getSettings() {
		return instance.settings;
	}

	public static InfoManager getInfoManager() {
		return instance.infoManager;
	}

	public static GalleryManager getGalleryManager() {
		return instance.galleryManager;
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
	 * Both clients are created lazily. Threads without a Looper, such as plain worker threads, get
	 * the fallback client; threads with one, such as the main thread, get the primary client.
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
		// A failure to start the stat service is ignored so that the rest of startup still runs.
		try {
			String appKey = StatConfig.getAppKey(this);
			StatService.startStatService(this, appKey, "2.0.2");
		} catch (Exception e) {
		}
		WXApiManager.getApi(this).registerApp("YOUR_WECHAT_APP_ID");
		MobclickAgent.updateOnlineConfig(this);
		new FeedbackAgent(this).sync();
		ChannelUtils.init(this);
		// Assigned before the managers below are built, so code run from here on can use the
		// static getters. The SDK calls above run before this and must not use them.
		instance = this;
		userManager = new com.talsatec.mtll.util.AppPreferences(this);
		helper = new com.talsatec.mtll.util.ChartletHandlerCallback(this);
		settings = new com.talsatec.mtll.util.DoneTask();
		imageLoader = new com.talsatec.mtll.data.AppDatabase(this);
		dataCache = new com.talsatec.mtll.data.DataCache(this);
		fileCache = new com.talsatec.mtll.data.DatabaseHelper(this);
		primaryHttpClient = new a_2();
		infoManager = InfoManager.getInstance();
		galleryManager = GalleryManager.create(this);
		
		// 创建讯飞语音识别
		SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
		
		AppStarter.start(this);
		UserManager.init();
		// init and start gotye service
		GotyeAPI.getInstance().init(this, "YOUR_GOTYE_APP_KEY");
		// The listener is added only after init, so message callbacks reach the delegate from the
		// start.
		GotyeAPI.getInstance().addListener(delegate);
		Intent intent = new Intent(this, GotyeService.class);
		this.startService(intent);
		locationClient = new ac(this.getApplicationContext());
		locationListener = new BackClickListener(this);
		locationClient.b(locationListener);
		// ACTION_TIME_TICK is delivered only to receivers registered at runtime, once a minute.
		// This receiver is never unregistered here, so it lives as long as the process.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver();
		registerReceiver(mBroadcastReceiver, filter);
	}

}
