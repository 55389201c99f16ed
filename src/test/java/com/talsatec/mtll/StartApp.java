/*
 * Runs the app under Robolectric as a start command and saves what it ends up showing. It mounts
 * external storage and installs Photos as the media store, then launches either the manifest's
 * launcher activity or the one named by -Dstart.activity, with string extras taken from
 * -Dstart.extras. A loop then follows each newly started activity for up to 20 hops. Each hop
 * idles the main looper, lets real time pass through settle, and runs started services through
 * runServices. The last screen's decor view is laid out at 480 by 800, printed as an indented view
 * tree and drawn to a PNG. The services map and startId live across all runServices calls, so each
 * service class is created once and its start commands get rising ids.
 */
package com.talsatec.mtll;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app under Robolectric. Creates the Application from the manifest,
 * mounts the external storage, registers a media store (Photos), opens the launcher activity (or
 * -Dstart.activity=CLASS with -Dstart.extras=key=value,...; a fragment class is shown in a plain FragmentActivity),
 * follows the activities it starts (letting posted delays run), runs the services it starts, prints the screen that
 * shows and saves it to target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Services already created, keyed by class name, so a later start intent for the same class
	 * reaches the same instance instead of building a new one.
	 */
	private final Map<String, Service> services = new HashMap<String, Service>();
	/**
	 * Last id handed to onStartCommand; it is pre-incremented, so the first command gets 1.
	 */
	private int startId;

	@Test
	public void start() throws Exception {
		// Storage is mounted first because Photos.insert creates and writes into the public
		// Pictures folder of external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY so the app's MediaStore queries, inserts and file
		// opens land in Photos; the instance is kept so its database can be closed at the end.
		Photos photos = Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
		String name = System.getProperty("start.activity", "");
		Intent intent;
		// With no property, the launcher activity of this package is resolved, and the
		// MAIN/LAUNCHER intent itself becomes the launch intent.
		if (name.isEmpty()) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, PackageManager.MATCH_ALL);
			// With no launcher activity the run ends with a message and a return, so the test does
			// not fail.
			if (found.isEmpty()) {
				System.out.println("START: the manifest has no launcher activity in the build yet"
						+ " (activity.StartPageActivity is not built); give -Dstart.activity=CLASS");
				return;
			}
			name = found.get(0).activityInfo.name;
			intent = main;
		} else {
			// A bare simple name such as "StartPageActivity" becomes
			// "com.talsatec.mtll.StartPageActivity"; any name containing a dot is kept as it is.
			if (!name.contains(".")) name = "com.talsatec.mtll." + name;
			intent = new Intent();
		}
		if (name.startsWith(".")) name = "com.talsatec.mtll" + name;
		// "a=1,b=2" becomes string extras a="1" and b="2". Pieces without '=' or with '=' first
		// (an empty key) are skipped, so the unset default adds nothing. All values are strings,
		// so a screen reading an int extra gets its default.
		for (String pair : System.getProperty("start.extras", "").split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
		}
		Class<?> cls;
		try {
			// A class that cannot be loaded ends the run with a message rather than a failure.
			cls = Class.forName(name);
		} catch (ClassNotFoundException e) {
			System.out.println("START: " + name + " is not in the build yet");
			return;
		}
		Activity shown;
		// A fragment needs a host, so a plain FragmentActivity is started and the fragment gets
		// the same extras as its arguments.
		if (Fragment.class.isAssignableFrom(cls)) {
			intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), FragmentActivity.class));
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
			Fragment fragment = (Fragment) cls.newInstance();
			fragment.setArguments(intent.getExtras());
			// commitNow attaches the fragment synchronously, so its view exists before the visible
			// hint is set on the next line.
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
			fragment.setUserVisibleHint(true); // the page shown, as a pager tells it
			System.out.println("START: " + name + " in a plain " + FragmentActivity.class.getName());
			shown = host;
		} else {
			intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
			// asSubclass throws ClassCastException when the named class is neither a Fragment nor
			// an Activity.
			shown = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
		}
		// The cap of 20 hops ends a chain of screens that keep starting one another.
		for (int step = 0; step < 20; step++) {
			// Runs tasks posted up to 3 seconds ahead in looper time, so a delayed start posted by
			// a screen fires within this hop.
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			settle();
			runServices();
			// Each call consumes one queued intent; the application's queue is checked first, then
			// the current activity's.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) next = shadowOf(shown).getNextStartedActivity();
			// With nothing to follow, the loop stops if the screen stays. If the screen is
			// finishing, the loop goes on in case a later idle starts its successor, still bounded
			// by the hop count.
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
			// The started activity becomes the shown one; the previous one is left as it is.
			shown = Robolectric.buildActivity(nc, next).setup().get();
		}
		// Settle, run, settle again, so results that services post back to the main thread are
		// delivered before the screen is read.
		settle();
		runServices();
		settle();
		System.out.println("SCREEN: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		// Measuring and laying out with EXACTLY specs at a fixed 480 by 800 gives every view a
		// size, so print and draw see laid-out views.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		print(root, shown.getResources(), "  ");
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// -Dstart.png overrides the output path.
		File png = new File(System.getProperty("start.png", "target/screen.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
		// Closes the provider's in-memory database once the screen is saved.
		photos.shutdown();
	}

	/** Runs the services the app started, as the system would: created once, then a start command per intent. */
	private void runServices() {
		Intent started;
		// Drains every queued start intent in order; each one is either delivered to a cached
		// service or to one built on first sight.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			Service service = services.get(name);
			// On the first intent for a class, the service is built and created once, then cached
			// for later intents.
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
				} catch (ClassNotFoundException e) {
					System.out.println("START: " + name + " is not in the build yet");
					// A class that cannot be loaded is skipped, and the loop goes on with the next
					// intent.
					continue;
				}
				services.put(name, service);
			}
			// Flags are 0 and ids rise across the whole run (1, 2, 3 ...). The return value is
			// ignored, so no intent is ever redelivered.
			service.onStartCommand(started, 0, ++startId);
			System.out.println("SERVICE: " + name + (started.getAction() == null ? "" : " " + started.getAction()));
		}
	}

	/**
	 * The device's media store, small (authority "media", table of images): holds the pictures of the folder
	 * -Dstart.photos=DIR, takes what the app saves to the album (insert, then written through openFile into the
	 * storage's Pictures folder) and the files it asks to scan (the camera's output).
	 */
	public static class Photos extends ContentProvider {
		/**
		 * Created by SQLiteDatabase.create(null), which is in memory only, so each run starts with
		 * just the scanned folder.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, description TEXT,"
					+ " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER)");
			// When -Dstart.photos names no readable directory, listFiles gives null and the loop
			// scans nothing.
			File[] files = new File(System.getProperty("start.photos", "")).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				// Case-insensitive match on whole names ending in an image extension: "IMG.JPG",
				// "a.jpeg" and "b.webp" are scanned, "c.txt" is not.
				if (files[i].getName().matches("(?i).*\\.(jpe?g|png|gif|webp|bmp)")) scan(files[i]);
			}
			return true;
		}

		/**
		 * Adds a row for a file that already exists: its absolute path, and its modified time in
		 * seconds (milliseconds / 1000) as both dates. Because DATA is set, insert keeps that
		 * path.
		 */
		private Uri scan(File file) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
			values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
			return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		/** One row's uri (external/images/media/ID) selects that row. */
		private static String where(Uri uri, String selection) {
			// "external/images/media/7" has 4 path segments, so "_id=?" is ANDed onto any caller
			// selection. The collection uri has 3 segments and passes the selection unchanged.
			return uri.getPathSegments().size() > 3 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
		}

		private static String[] args(Uri uri, String[] args) {
			// Supplies the value for the "?" that where adds: the row id from the last segment
			// ("7") goes after the caller's args, matching its place at the end of the clause.
			return uri.getPathSegments().size() > 3
					? DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() }) : args;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("images", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// An app saving to the album gives no path, so the file is placed in external Pictures
			// as DISPLAY_NAME + ".jpg"; "card" becomes Pictures/card.jpg.
			if (!values.containsKey(MediaStore.Images.Media.DATA)) {
				File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				album.mkdirs();
				values.put(MediaStore.Images.Media.DATA,
						new File(album, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) + ".jpg").getPath());
			}
			// Always answers with an external-images uri carrying the new row id, whatever uri was
			// passed in.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("images", values, where(uri, selection), args(uri, args));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("images", where(uri, selection), args(uri, args));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public void shutdown() {
			db.close();
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Looks up the row's stored path and opens that file in the mode parsed by parseMode,
			// so bytes the app writes through the insert uri go to the Pictures file. A uri with
			// no row gives FileNotFoundException, and the cursor is closed either way.
			try (Cursor row = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
				return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
			}
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Only "scan_file" is handled: arg is a file path, and the reply holds the new row's
			// uri under EXTRA_STREAM. Other methods go to the default call.
			if (!"scan_file".equals(method)) return super.call(method, arg, extras);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
			return out;
		}
	}

	/** Lets answers from the network and background threads land: real time passes while the main looper runs. */
	private static void settle() throws InterruptedException {
		// Fifteen rounds of a real 100 ms sleep followed by a looper idle, about 1.5 s in all, so
		// work finishing on other threads that posts to the main thread is delivered.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void print(View view, Resources res, String indent) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				// Ids defined in resources print by entry name; ids without a resource entry print
				// as the number.
				line.append(" #").append(res.getResourceEntryName(view.getId()));
			} catch (Resources.NotFoundException e) {
				line.append(" #").append(view.getId());
			}
		}
		// TextView and its subclasses show non-empty text in quotes.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Each level of children is indented two more spaces.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), res, indent + "  ");
		}
	}
}
