/*
 * Drives the picture panel end to end under Robolectric. A helper builds the entry activity the
 * way another app would start it, with a calling component set, and a second helper builds
 * MainActivity from the intent that entry started. The tests then tap pictures, or call share or
 * onActivityResult on the panel. They read the result code and data the entry returns, and check
 * whether both activities finish. State that outlives a test lives in ShareState and the share
 * index file, so setUp clears both first.
 */
package com.talsatec.mtll.adt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talsatec.mtll.activity.StartForGetContentActivity;
import com.talsatec.mtll.activity.StartFromFloatQQActivity;
import com.talsatec.mtll.activity.StartLoadingActivity;
import com.talsatec.mtll.activity.adt.DealMainActivity;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class PanelTest {

	@Before
	public void setUp() {
		// ShareState holds the caller kind an entry sets (isThirdApp and isQq are read from it
		// below), and it is static. Clearing it stops one test's entry from steering the next
		// test's share path.
		ShareState.clear();
		// Reports external storage as mounted for every test, since the tests write picture files
		// and read them back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every paused AsyncTask now runs its work at once on the thread that hands it over, so
		// loads and saves have finished when the call returns. Posted results still need the main
		// looper idled.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Deletes the share index file so the recently shared list starts empty; the first test
		// counts exactly one entry in it.
		new File(PathUtils.getIndexPath(PathUtils.SHARE_DIR)).delete();
	}

	/** Another app's request, as it sends it, with the app itself as the caller: the entry it waits on. */
	static StartForGetContentActivity askFrom(Intent request, String callerPackage) {
		ActivityController<StartForGetContentActivity> entry = Robolectric.buildActivity(
				StartForGetContentActivity.class, request.setType("image/*"));
		// The component class is the package name plus .Chat; only the package differs between
		// tests.
		shadowOf(entry.get()).setCallingActivity(new ComponentName(callerPackage, callerPackage + ".Chat"));
		return entry.setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent from the entry shadow's queue, so a later peek on
	 * the entry no longer sees this start.
	 */
	static MainActivity panel(StartForGetContentActivity entry) {
		return Robolectric.buildActivity(MainActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
	}

	/** The hot word's page on show, once its pictures are laid out. */
	static PullRefreshViewFragment hotWordPage(MainActivity panel) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about 5 seconds), for the child page that is
		// user-visible and has more than one picture laid out. Idling the main looper between
		// polls lets posted loads and layout run. More than one child is required because the
		// first test taps the child at index 1.
		for (int i = 0; i < 100; i++) {
			for (Fragment f : panel.tuliaoFragment.getChildFragmentManager().getFragments())
				if (((PullRefreshViewFragment) f).userVisible && ((PullRefreshViewFragment) f).waterfallList.getChildCount() > 1)
					return (PullRefreshViewFragment) f;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Reached only when no page qualified within the 100 polls.
		throw new AssertionError("no pictures on the hot word's page");
	}

	/**
	 * Sends a down and an up 10 ms apart at point (5, 5), which the view receives as one tap.
	 * Callers pass the start time so taps can be spaced a chosen gap apart, as the first test does
	 * with 100 ms.
	 */
	static void tap(View view, long at) {
		view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Writes a blank 8 by 8 ARGB_8888 bitmap at the path made for the name and returns that path.
	 * This gives share and the gallery result a real file whose bytes can be compared.
	 */
	static String picture(String name) {
		String path = PathUtils.createImagePath(name);
		BitmapUtils.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), path);
		return path;
	}

	/**
	 * True when any log line under the EventTracker tag has exactly this message.
	 */
	static boolean logged(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker"))
			if (item.msg.equals(event))
				return true;
		return false;
	}

	@Test
	public void aHotWordPictureAskedForByWeChatGoesBackAndIsListedUntilDeleted() throws Exception {
		// A GET_CONTENT request from com.tencent.mm must hand over straight to MainActivity rather
		// than to a loading screen.
		StartForGetContentActivity entry = askFrom(new Intent(Intent.ACTION_GET_CONTENT), "com.tencent.mm");
		assertEquals(MainActivity.class.getName(), shadowOf(entry).peekNextStartedActivity().getComponent().getClassName());
		MainActivity panel = panel(entry);
		// The second picture is used; its tag carries the ImageItem whose cached file should come
		// back to the caller.
		View second = hotWordPage(panel).waterfallList.getChildAt(1);
		ImageItem item = (ImageItem) second.getTag();
		long now = SystemClock.uptimeMillis();
		// Two taps on the same picture, 100 ms apart. The caller must then get RESULT_OK with data
		// pointing at a file whose bytes equal the item's cached copy, and both activities must
		// finish.
		tap(second, now);
		tap(second, now + 100);
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
		assertArrayEquals(bytes(PathUtils.getCachePath(item.getPath())),
				bytes(shadowOf(entry).getResultIntent().getData().getPath()));
		assertTrue(entry.isFinishing() && panel.isFinishing());

		// A fresh panel with no entry opens the recently shared tab. The shared picture must
		// appear once, and its stored file must match the cached copy byte for byte.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.tabFragment.tabListener.onLatelyShareTab();
		shadowOf(Looper.getMainLooper()).idle();
		LatelyShareFragment list = again.latelyShareFragment;
		assertEquals(1, list.waterfallView.getAdapter().getCount());
		String shared = ((LatelyShareFragment.ShareItem) list.items.get(0)).path;
		assertArrayEquals(bytes(PathUtils.getCachePath(item.getPath())), bytes(shared));

		// Edit mode, select all, then the delete button. This must empty the list and also remove
		// the stored file from disk.
		again.tabFragment.tabListener.onEdit();
		list.toggleCheckAll();
		again.tabLatelyShareEditFragment.getView().findViewById(
				ResourceHelper.getInstance(again).getId("mtll_btn_del")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.items.size());
		assertFalse(new File(shared).exists());
	}

	@Test
	public void aTapOpensThePictureTappedWhileTheOthersArrive() throws Exception {
		// Opened without an entry, so a tap opens the picture's detail instead of returning it to
		// a caller.
		MainActivity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
		PullRefreshViewFragment page = hotWordPage(panel);
		View first = page.waterfallList.getChildAt(0);
		ImageItem item = (ImageItem) first.getTag();
		// A single tap is followed by a data change in the same adapter before the tap settles.
		// After 300 ms of looper time, the panel must still open the tapped item's cached file.
		tap(first, SystemClock.uptimeMillis());
		page.adapter.notifyDataSetChanged(); // another picture arrives before the tap is confirmed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The detail fragment appears asynchronously, so it is polled for up to 100 times, 50 ms
		// apart.
		for (int i = 0; i < 100 && panel.templateInfoFragment == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(PathUtils.getCachePath(item.getPath()), panel.templateInfoFragment.imagePath);
	}

	@Test
	public void backingOutOfThePanelCancelsTheRequest() {
		// An ACTION_PICK request from com.baihe. A back key on the panel must finish both
		// activities and return RESULT_CANCELED to the caller.
		StartForGetContentActivity entry = askFrom(new Intent(Intent.ACTION_PICK), "com.baihe");
		MainActivity panel = panel(entry);
		panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(panel.isFinishing() && entry.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
	}

	@Test
	public void eachEntryRecordsItsChannel() {
		// Each entry logs its own event: this caller logs boot_3rd_sg and marks the share state as
		// a third-party app.
		askFrom(new Intent(Intent.ACTION_PICK), "com.sohu.inputmethod.sogou");
		assertTrue(logged("boot_3rd_sg"));
		assertTrue(ShareState.isThirdApp());

		// A caller package outside the ones the entry recognises is sent to StartLoadingActivity
		// instead of the panel.
		StartForGetContentActivity toLoading = askFrom(new Intent(Intent.ACTION_GET_CONTENT), "org.example.notes");
		assertEquals(StartLoadingActivity.class.getName(),
				shadowOf(toLoading).getNextStartedActivity().getComponent().getClassName());

		// The floating entry needs no caller. It marks the share state with isQq, logs
		// boot_float_qq and opens MainActivity directly.
		StartFromFloatQQActivity qq = Robolectric.buildActivity(StartFromFloatQQActivity.class).setup().get();
		assertTrue(ShareState.isQq());
		assertTrue(logged("boot_float_qq"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(qq).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPhotoAskedForByWeChatIsWrittenToItsFileAndALauncherRunOffersTheTargets() throws Exception {
		// The capture request names an output file. The shared picture's bytes must be written
		// there with RESULT_OK, and both activities must finish.
		File output = new File(PathUtils.createImagePath("wx_photo.jpg"));
		StartForGetContentActivity entry = askFrom(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)), "com.tencent.mm");
		MainActivity panel = panel(entry);
		String path = picture("local_photo.jpg");
		// Only the path and the name carry meaning here; the other arguments are empty or zero.
		panel.share(path, "local_photo.jpg", "", 0, 0, "", 0);
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
		assertArrayEquals(bytes(path), bytes(output.getPath()));
		assertTrue(entry.isFinishing() && panel.isFinishing());

		// With no entry behind the panel, share starts an ACTION_CHOOSER intent instead of
		// returning a result.
		MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
		plain.share(picture("local_plain.jpg"), "local_plain.jpg", "", 0, 0, "", 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(plain).getNextStartedActivity().getAction());
	}

	@Test
	public void thePanelKeepsTheHeightItWasGiven() {
		// A stored window_height of 700 must come back as the height of the mtll_parent layout.
		AppPreferences prefs = MTApplication.getUserManager();
		prefs.getEditor().putInt("window_height", 700).commit();
		MainActivity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(700, ((FrameLayout.LayoutParams) panel.findViewById(
				ResourceHelper.getInstance(panel).getId("mtll_parent")).getLayoutParams()).height);

		// With the key removed, getPanelHeight must equal three fifths of the display height,
		// using integer division. For example, a 1920 px display gives 1920 * 3 / 5 = 1152.
		prefs.getEditor().remove("window_height").commit();
		MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
		int screen = fresh.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals(screen * 3 / 5, prefs.getPanelHeight());
	}

	@Test
	public void aGalleryPictureGoesThroughTheEditorAndBack() {
		StartForGetContentActivity entry = askFrom(new Intent(Intent.ACTION_GET_CONTENT), "com.baihe");
		MainActivity panel = panel(entry);
		String path = picture("gallery.jpg");
		// The gallery result is fed to the panel directly, and the panel must start the editor for
		// a result with request code 4.
		panel.onActivityResult(panel.galleryRequestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		ShadowActivity.IntentForResult toEditor = shadowOf(panel).getNextStartedActivityForResult();
		assertEquals(4, toEditor.requestCode);

		// The editor is built from that intent and shares with a null argument. Its result goes
		// back to the panel under code 4, and the caller must then receive the gallery file's own
		// URI.
		DealMainActivity editor = Robolectric.buildActivity(DealMainActivity.class, toEditor.intent).setup().get();
		editor.share(null);
		panel.onActivityResult(4, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(Uri.fromFile(new File(path)), shadowOf(entry).getResultIntent().getData());
	}
}
