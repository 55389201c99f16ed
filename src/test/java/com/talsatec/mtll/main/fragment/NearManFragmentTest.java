/*
 * Runs the nearby tab of MainActivity against the local server. The first test signs in and waits
 * for the list. It then sets women and the third industry in ScreeningActivity and feeds that
 * result back to the main activity. Finally it checks the refreshed rows by name and gender text.
 * The second test swaps in a single around ad and waits for the banner to get a picture. waitUntil
 * and rows are the polling and row-reading helpers both tests share.
 */
package com.talsatec.mtll.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.adt.MyADViewMtll;
import com.talsatec.mtll.main.activity.MainActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.nativecode.ADLiaoLiaoInfo;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.nearman.activity.ScreeningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The nearby tab asks the local server (stubs/server, /usr/ufau) for the people the filter lets through. */
@RunWith(RobolectricTestRunner.class)
public class NearManFragmentTest {

	/**
	 * Polls for up to 10 s (10_000_000_000 ns), sleeping 20 ms and idling the main looper each
	 * round so posted results get delivered. On timeout it returns silently, leaving the caller's
	 * assertion to fail.
	 */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end && !done.getAsBoolean(); ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Name and gender/age text of each row the list shows. */
	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are inflated fresh through getView with no parent, and rows lacking a name view
			// are left out.
			View row = adapter.getView(i, null, null);
			if (row.findViewById(R.id.nearman_name) != null) {
				rows.add(((TextView) row.findViewById(R.id.nearman_name)).getText() + " "
						+ ((TextView) row.findViewById(R.id.nearman_gender_age)).getText());
			}
		}
		return rows;
	}

	@Test
	public void theFilterSetInScreeningGivesTheListTheServerReturns() throws Exception {
		UserManager.init(RuntimeEnvironment.getApplication());
		// A nanoTime user id gives each run a new account; the callback ignores the outcome.
		UserManager.login("near_" + System.nanoTime(), "Near", 1, null, new UserManager.Callback() {
			public void onSuccess(Object result) {
			}

			public void onFailure(String message) {
			}
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.near_man_radio_button).performClick();
		NearManFragment nearby = main.nearManFragment;
		// The adapter appears only after loading, so the test waits for it before reading rows.
		waitUntil(() -> nearby.listView.getAdapter() != null);
		ListAdapter list = nearby.listView.getAdapter();
		assertFalse(rows(list).isEmpty());

		nearby.getView().findViewById(R.id.screen).performClick();
		// Tapping the filter button starts ScreeningActivity for a result, and the test builds
		// that screen from the same intent.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ScreeningActivity.class.getName(), opened.intent.getComponent().getClassName());
		ScreeningActivity screening = Robolectric.buildActivity(ScreeningActivity.class, opened.intent).setup().get();
		screening.findViewById(R.id.svc_5).performClick(); // women
		screening.findViewById(R.id.nearman_screening_industry).performClick();
		// Item index 2 is zero-based, the third entry of the industry dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // industry 3
		shadowOf(Looper.getMainLooper()).idle();
		screening.findViewById(2131230936).performClick();
		boolean[] changed = {false};
		// The observer goes on the original adapter before the result is delivered, so it proves
		// that this adapter is the one refreshed.
		list.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changed[0] = true;
			}
		});
		// Robolectric does not route results between activities, so the screening result is handed
		// to main by hand together with its request intent.
		shadowOf(main).receiveResult(opened.intent, shadowOf(screening).getResultCode(), shadowOf(screening).getResultIntent());
		waitUntil(() -> changed[0]);
		assertTrue(changed[0]);

		List<String> shown = rows(list);
		// The message argument prints all rows when an assertion fails.
		assertTrue(shown.toString(), shown.stream().anyMatch(row -> row.startsWith("Lily ♀")));
		assertTrue(shown.toString(), shown.stream().allMatch(row -> row.contains("♀")));
		assertFalse(shown.toString(), shown.stream().anyMatch(row -> row.startsWith("Anna ") || row.startsWith("小美 ")));
	}

	@Test
	public void aNearbyAdShowsThePictureTheAdServerGives() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.near_man_radio_button).performClick();
		NearManFragment nearby = main.nearManFragment;
		// Waits until the fragment has loaded its own ad data before replacing it.
		waitUntil(() -> nearby.adData != null);
		ADLiaoLiaoInfo ad = new ADLiaoLiaoInfo();
		ad.setId("2");
		ad.setTs("1");
		ad.setFormat("3");
		nearby.adData = new ADLiaoLiaoList();
		nearby.adData.setAround(Collections.singletonList(ad));
		// showAroundAds runs directly on the replaced adData, so the banner has only the one ad to
		// show.
		NearManFragment.showAroundAds(nearby);
		shadowOf(Looper.getMainLooper()).idle();

		// The picture is cached under a name that ends in neither .gif nor .jpg.
		MyADViewMtll banner = (MyADViewMtll) nearby.adPager.findViewById(R.id.mtll_view_ad);
		waitUntil(() -> banner.getChildCount() > 0 || banner.getBackground() != null);
		assertTrue(banner.getChildCount() > 0 || banner.getBackground() != null);
	}
}
