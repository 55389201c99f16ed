package com.talsatec.mtll;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app under Robolectric. Creates the Application from the manifest,
 * opens the launcher activity (or -Dstart.activity=CLASS with -Dstart.extras=key=value,...), follows the
 * activities it starts (letting posted delays run), prints the screen that shows and saves it to target/screen.png.
 * Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "");
		Intent intent;
		if (name.isEmpty()) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, PackageManager.MATCH_ALL);
			if (found.isEmpty()) {
				System.out.println("START: the manifest has no launcher activity in the build yet"
						+ " (activity.StartPageActivity is not built); give -Dstart.activity=CLASS");
				return;
			}
			name = found.get(0).activityInfo.name;
			intent = main;
		} else {
			if (!name.contains(".")) name = "com.talsatec.mtll." + name;
			intent = new Intent();
		}
		if (name.startsWith(".")) name = "com.talsatec.mtll" + name;
		for (String pair : System.getProperty("start.extras", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("START: " + name + " is not in the build yet");
			return;
		}
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
		for (int step = 0; step < 20; step++) {
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			settle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) next = shadowOf(shown).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				if (!shown.isFinishing()) break;
				continue;
			}
			System.out.println("START: " + shown.getClass().getName() + " -> " + next.getComponent().getClassName());
			Class<? extends Activity> nc;
			try {
				nc = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				System.out.println("START: " + next.getComponent().getClassName() + " is not in the build yet");
				break;
			}
			shown = Robolectric.buildActivity(nc, next).setup().get();
		}
		settle();
		System.out.println("SCREEN: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		print(root, shown.getResources(), "  ");
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/screen.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	/** Lets answers from the network and background threads land: real time passes while the main looper runs. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void print(View view, Resources res, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(res.getResourceEntryName(view.getId()));
			} catch (Resources.NotFoundException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), res, indent + "  ");
		}
	}
}
