/*
 * Manages a draggable overlay icon and the user's on/off switch for it. The static side keeps
 * state shared across calls: the application context remembered from the first caller, a cached
 * switch value backed by the preferences, and whether an instance is running. start, stop and
 * showFloatWindow use that state to decide whether to start or stop the service. An instance adds
 * the icon to the WindowManager in onCreate and removes it in onDestroy. DragListener moves the
 * icon, and a tap calls open.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talsatec.mtll.activity.StartFromFloatDesktopActivity;
import com.talsatec.mtll.util.AppPreferences;

/**
 * The floating icon over other apps: tapping it opens the app (StartFromFloatDesktopActivity),
 * dragging moves it. The user switches it on and off; the choice is kept in the preferences.
 */
public class FloatWindowService extends Service {

	static final String KEY_ENABLED = "float_window_enabled";

	private static boolean running;
	private static Boolean enabled;
	/**
	 * Holds the application context rather than the caller's, so this static field keeps no
	 * activity alive.
	 */
	private static Context appContext;

	private WindowManager windowManager;
	private ImageView floatView;

	private static void remember(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
	}

	private static SharedPreferences prefs() {
		return appContext.getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isFloatWindowEnabled() {
		if (enabled == null) {
			// Read once and cached. With no context remembered yet the answer is true, and that
			// value is kept until setFloatWindowEnabled changes it.
			enabled = appContext == null || prefs().getBoolean(KEY_ENABLED, true);
		}
		return enabled;
	}

	/** The switch, read from the preferences even when no context was remembered before. */
	public static boolean isFloatWindowEnabled(Context context) {
		remember(context);
		return isFloatWindowEnabled();
	}

	public static void setFloatWindowEnabled(boolean on) {
		enabled = on;
		if (appContext != null) {
			// commit writes synchronously, so the value is saved when the call returns; without a
			// remembered context only the cached value changes.
			prefs().edit().putBoolean(KEY_ENABLED, on).commit();
		}
	}

	/** Shows the icon, unless the user switched it off. */
	public static void start(Context context) {
		remember(context);
		if (isFloatWindowEnabled()) {
			context.startService(new Intent(context, FloatWindowService.class));
		}
	}

	public static void stop(Context context) {
		remember(context);
		context.stopService(new Intent(context, FloatWindowService.class));
	}

	public static boolean isRunning(Context context) {
		remember(context);
		return running;
	}

	/** Brings the icon in line with the switch: shown when on, removed when off. */
	public static void showFloatWindow(Context context) {
		remember(context);
		if (isFloatWindowEnabled()) {
			start(context);
		} else {
			stop(context);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		remember(this);
		// Set before the permission check; a stop made without the permission still passes through
		// onDestroy, which clears it again.
		running = true;
		// Drawing over other apps needs the overlay permission from API 23 on; without it the
		// service ends before any view exists.
		if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
			stopSelf();
			return;
		}
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		floatView = new ImageView(this);
		floatView.setImageResource(getApplicationInfo().icon);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// Anchored top-left, so params.x and params.y are offsets from that corner; the icon
		// starts 200 px down.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.y = 200;
		floatView.setOnTouchListener(new DragListener(this, params));
		windowManager.addView(floatView, params);
	}

	@Override
	public void onDestroy() {
		running = false;
		// Removes the view only when it was added, which is not the case after the early stop in
		// onCreate.
		if (floatView != null && floatView.getParent() != null) {
			windowManager.removeView(floatView);
		}
		super.onDestroy();
	}

	void open() {
		Intent intent = new Intent(this, StartFromFloatDesktopActivity.class);
		// Needed because the activity is started from a service, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/** Moves the icon with the finger; a touch that hardly moved is a tap and opens the app. */
	static class DragListener implements View.OnTouchListener {

		private final FloatWindowService service;
		private final WindowManager.LayoutParams params;
		private float downX, downY;
		private int startX, startY;

		DragListener(FloatWindowService service, WindowManager.LayoutParams params) {
			this.service = service;
			this.params = params;
		}

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				startX = params.x;
				startY = params.y;
				return true;
			case MotionEvent.ACTION_MOVE:
				// Example: a touch goes down at raw x 100 with params.x at 0, and the finger is
				// now at 250, so params.x becomes 150.
				params.x = startX + (int) (event.getRawX() - downX);
				params.y = startY + (int) (event.getRawY() - downY);
				service.windowManager.updateViewLayout(v, params);
				return true;
			case MotionEvent.ACTION_UP:
				// Less than 10 pixels on both axes counts as a tap, for example a finger that
				// moved 4 right and 6 down.
				if (Math.abs(event.getRawX() - downX) < 10 && Math.abs(event.getRawY() - downY) < 10) {
					service.open();
				}
				return true;
			default:
				return false;
			}
		}
	}
}
