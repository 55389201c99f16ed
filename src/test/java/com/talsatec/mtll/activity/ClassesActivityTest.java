/*
 * Robolectric tests for channel management. They cover adding a channel through
 * ClassesAddActivity, the refusal toasts for a blank, over-long or existing name, moving channels
 * between the selected and unselected grids, and the live channel's room list. Results pass
 * between screens by taking the started intent from one shadow and feeding the other screen's
 * result intent back with receiveResult. Channel changes are stored through MTApplication's image
 * loader, so a freshly built MainTabResourceActivity in the same test sees them.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.kklive.KKLiveRepository;
import com.talsatec.mtll.kklive.KKLiveRoomListFragment;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.model.ChannelInfo;
import com.talsatec.mtll.view.Waterfall.MultiColumnListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class ClassesActivityTest {

	/**
	 * Types the name and presses OK directly with a null view; the returned screen shows whether
	 * it finished, what result it set and what toast appeared.
	 */
	static ClassesAddActivity typeName(String name) {
		ClassesAddActivity add = Robolectric.buildActivity(ClassesAddActivity.class).setup().get();
		add.inputText.setText(name);
		add.ok(null);
		return add;
	}

	/**
	 * Walks the tab strip's children and reads each child's tab_text label; true on the first
	 * exact match.
	 */
	static boolean stripShows(MainTabResourceActivity resource, String name) {
		LinearLayout strip = (LinearLayout) resource.findViewById(R.id.tab_container);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (name.equals(((TextView) strip.getChildAt(i).findViewById(R.id.tab_text)).getText().toString()))
				return true;
		}
		return false;
	}

	@Test
	public void addedChannelShowsOnTheResourceTab() {
		MainTabResourceActivity resource = Robolectric.buildActivity(MainTabResourceActivity.class).setup().get();
		resource.mainClasses(null);
		// mainClasses started ClassesActivity for a result; the same intent is kept so the later
		// receiveResult matches that request.
		Intent toClasses = shadowOf(resource).getNextStartedActivityForResult().intent;
		ClassesActivity classes = Robolectric.buildActivity(ClassesActivity.class, toClasses).setup().get();

		classes.add(null);
		ShadowActivity.IntentForResult toAdd = shadowOf(classes).getNextStartedActivityForResult();
		assertEquals(ClassesAddActivity.class.getName(), toAdd.intent.getComponent().getClassName());
		ClassesAddActivity add = typeName("猫咪");
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Delivers the add screen's result to ClassesActivity as the system would after that
		// screen closed.
		shadowOf(classes).receiveResult(toAdd.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());

		boolean stored = false;
		for (ChannelInfo channel : MTApplication.getImageLoader().getChannelList())
			stored |= "猫咪".equals(channel.getName());
		assertTrue(stored);

		// back reports select_change, but the strip only changes once the resource screen receives
		// the result, which the checks on both sides of receiveResult confirm.
		classes.back(null);
		Intent result = shadowOf(classes).getResultIntent();
		assertTrue(result.getBooleanExtra("select_change", false));
		assertFalse(stripShows(resource, "猫咪"));
		shadowOf(resource).receiveResult(toClasses, Activity.RESULT_OK, result);
		assertTrue(stripShows(resource, "猫咪"));
	}

	@Test
	public void emptyNameIsRefused() {
		// Whitespace-only input counts as empty: the screen stays open and shows a toast.
		ClassesAddActivity add = typeName(" \n ");
		assertFalse(add.isFinishing());
		assertEquals("你什么都没有写哦！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nameOfMoreThanTwentyCharactersIsRefused() {
		// Twenty-one characters, one over the limit of 20.
		ClassesAddActivity add = typeName("一二三四五六七八九十一二三四五六七八九十一");
		assertFalse(add.isFinishing());
		assertEquals("最多允许输入20个字符", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void existingChannelIsRefused() {
		// A name already among the channels is refused with its own toast.
		ClassesAddActivity add = typeName("推荐");
		assertFalse(add.isFinishing());
		assertEquals("分类中已经存在了呢:)", ShadowToast.getTextOfLatestToast());
	}

	static void tap(android.widget.GridView grid, int position) {
		// Clicks the cell at its position, then runs up to 1 second of main looper time so work
		// the click posts is done before the next check.
		grid.performItemClick(grid.getChildAt(position), position, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void anOfferedChannelGoesOnTheStripAndARemovedOneIsOfferedAgain() {
		ClassesActivity classes = Robolectric.buildActivity(ClassesActivity.class).setup().get();
		// Four channels are on offer before anything is moved.
		assertEquals(4, classes.unselectedGrid.getAdapter().getCount());
		tap(classes.unselectedGrid, 0); // 早安 onto the strip
		tap(classes.selectedGrid, 0); // 直播 off it
		classes.back(null);
		MainTabResourceActivity resource = Robolectric.buildActivity(MainTabResourceActivity.class).setup().get();
		assertTrue(stripShows(resource, "早安"));
		assertFalse(stripShows(resource, "直播"));

		// A new ClassesActivity reads the stored lists, so the channel removed above must now be
		// on offer again.
		ClassesActivity reopened = Robolectric.buildActivity(ClassesActivity.class).setup().get();
		boolean offered = false;
		for (int i = 0; i < reopened.unselectedAdapter.getCount(); i++)
			offered |= "直播".equals(reopened.unselectedAdapter.getClassItem(i).getName());
		assertTrue(offered);
	}

	@Test
	public void theLiveChannelListsTheRoomsAndOpensOne() throws Exception {
		// A name made unique per run with nanoTime; the callbacks are empty and the test does not
		// wait on them.
		UserManager.login("viewer_" + System.nanoTime(), "Viewer", 1, null, new UserManager.Callback() {
			public void onSuccess(Object result) {
			}

			public void onFailure(String message) {
			}
		});
		MainTabResourceActivity resource = Robolectric.buildActivity(MainTabResourceActivity.class).setup().get();
		assertTrue(stripShows(resource, "直播"));
		LinearLayout strip = (LinearLayout) resource.findViewById(R.id.tab_container);
		// Taps the second tab on the strip.
		strip.getChildAt(1).performClick();
		MultiColumnListView rooms = null;
		// Polls up to 100 times at 50 ms of real time (about 5 s) until the visible
		// KKLiveRoomListFragment's list has an adapter.
		for (int i = 0; i < 100 && (rooms == null || rooms.getAdapter() == null); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			for (Object f : resource.getSupportFragmentManager().getFragments())
				if (f instanceof KKLiveRoomListFragment && ((KKLiveRoomListFragment) f).getUserVisibleHint())
					rooms = (MultiColumnListView) ((KKLiveRoomListFragment) f).getView().findViewById(R.id.material_listview);
		}
		assertTrue(rooms.getAdapter().getCount() > 0);
		// Clicking the first room must start WebPageInfoActivity with a url under the room
		// address.
		rooms.performItemClick(null, 0, 0);
		Intent room = shadowOf(resource).getNextStartedActivity();
		assertEquals(WebPageInfoActivity.class.getName(), room.getComponent().getClassName());
		assertTrue(room.getStringExtra("url").startsWith(KKLiveRepository.ROOM_URL));
	}
}
