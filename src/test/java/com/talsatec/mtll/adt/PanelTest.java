package com.talsatec.mtll.adt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;

import com.talsatec.mtll.activity.StartForGetContentActivity;
import com.talsatec.mtll.activity.StartFromFloatQQActivity;
import com.talsatec.mtll.activity.StartLoadingActivity;
import com.talsatec.mtll.activity.adt.DealMainActivity;
import com.talsatec.mtll.adt.res.ResourceHelper;
import com.talsatec.mtll.app.MTApplication;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class PanelTest {

	@Before
	public void setUp() {
		ShareState.clear();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		new File(PathUtils.getIndexPath(PathUtils.SHARE_DIR)).delete();
	}

	/** Another app's request, as it sends it: the action, and the app itself as the caller. */
	static Intent askFrom(String action, String callerPackage) {
		ActivityController<StartForGetContentActivity> entry = Robolectric.buildActivity(
				StartForGetContentActivity.class, new Intent(action).setType("image/*"));
		shadowOf(entry.get()).setCallingActivity(new ComponentName(callerPackage, callerPackage + ".Chat"));
		return shadowOf(entry.setup().get()).getNextStartedActivity();
	}

	static String picture(String name) {
		String path = PathUtils.createImagePath(name);
		BitmapUtils.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), path);
		return path;
	}

	static boolean logged(String event) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker"))
			if (item.msg.equals(event))
				return true;
		return false;
	}

	@Test
	public void aPictureAskedForByWeChatGoesBackAndIsListedUntilDeleted() {
		Intent toPanel = askFrom(Intent.ACTION_GET_CONTENT, "com.tencent.mm");
		assertEquals(MainActivity.class.getName(), toPanel.getComponent().getClassName());
		MainActivity panel = Robolectric.buildActivity(MainActivity.class, toPanel).setup().get();

		String path = picture("local_pick.jpg");
		panel.share(path, "local_pick.jpg", "", 0, 0, "", 0);
		Intent sent = shadowOf(panel).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(panel.isFinishing());

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.tabFragment.tabListener.onLatelyShareTab();
		shadowOf(Looper.getMainLooper()).idle();
		LatelyShareFragment list = again.latelyShareFragment;
		assertEquals(1, list.waterfallView.getAdapter().getCount());

		again.tabFragment.tabListener.onEdit();
		list.toggleCheckAll();
		again.tabLatelyShareEditFragment.getView().findViewById(
				ResourceHelper.getInstance(again).getId("mtll_btn_del")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.items.size());
		assertFalse(new File(PathUtils.SHARE_DIR + "local_pick.jpg").exists());
	}

	@Test
	public void eachEntryRecordsItsChannel() {
		askFrom(Intent.ACTION_PICK, "com.sohu.inputmethod.sogou");
		assertTrue(logged("boot_3rd_sg"));
		assertTrue(ShareState.isThirdApp());

		Intent toLoading = askFrom(Intent.ACTION_GET_CONTENT, "org.example.notes");
		assertEquals(StartLoadingActivity.class.getName(), toLoading.getComponent().getClassName());

		StartFromFloatQQActivity qq = Robolectric.buildActivity(StartFromFloatQQActivity.class).setup().get();
		assertTrue(ShareState.isQq());
		assertTrue(logged("boot_float_qq"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(qq).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPhotoAskedForByQqGoesToQqAndALauncherRunOffersTheTargets() {
		MainActivity panel = Robolectric.buildActivity(MainActivity.class,
				askFrom(MediaStore.ACTION_IMAGE_CAPTURE, "com.tencent.mobileqq")).setup().get();
		panel.share(picture("local_photo.jpg"), "local_photo.jpg", "", 0, 0, "", 0);
		assertEquals("com.tencent.mobileqq", shadowOf(panel).getNextStartedActivity().getPackage());

		MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
		plain.share(picture("local_plain.jpg"), "local_plain.jpg", "", 0, 0, "", 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(plain).getNextStartedActivity().getAction());
	}

	@Test
	public void thePanelKeepsTheHeightItWasGiven() {
		AppPreferences prefs = MTApplication.getUserManager();
		prefs.getEditor().putInt("window_height", 700).commit();
		MainActivity panel = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(700, ((FrameLayout.LayoutParams) panel.findViewById(
				ResourceHelper.getInstance(panel).getId("mtll_parent")).getLayoutParams()).height);

		prefs.getEditor().remove("window_height").commit();
		MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
		int screen = fresh.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals(screen * 3 / 5, prefs.getPanelHeight());
	}

	@Test
	public void aGalleryPictureGoesThroughTheEditorAndBack() {
		MainActivity panel = Robolectric.buildActivity(MainActivity.class,
				askFrom(Intent.ACTION_GET_CONTENT, "com.baihe")).setup().get();
		String path = picture("gallery.jpg");
		panel.onActivityResult(panel.galleryRequestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		ShadowActivity.IntentForResult toEditor = shadowOf(panel).getNextStartedActivityForResult();
		assertEquals(4, toEditor.requestCode);

		DealMainActivity editor = Robolectric.buildActivity(DealMainActivity.class, toEditor.intent).setup().get();
		editor.share(null);
		panel.onActivityResult(4, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		Intent sent = shadowOf(panel).getNextStartedActivity();
		assertEquals("com.baihe", sent.getPackage());
		assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
