/*
 * Drives BaseActivity's page counter and toast throttle through a started LoginActivity, reading
 * and setting its page, isLoading and hasMore fields directly in place of a real load finishing.
 */
package com.talsatec.mtll.views.base;

import com.talsatec.mtll.views.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The paging and toast rules of views.base.BaseActivity, seen through one of its screens. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void pagingAdvancesOncePerLoadAndRestartsAtPageOne() {
        BaseActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // On a fresh screen a load-more is allowed, moves page to 2 and marks a load as running.
        assertTrue(activity.canLoadMoreData());
        assertEquals(2, activity.page);
        assertFalse("a load is in flight", activity.canLoadMoreData());
        // A top refresh is refused too while that load runs, and page is left as it was.
        assertFalse(activity.canLoadTopData());
        assertEquals(2, activity.page);

        // Clearing isLoading stands for the load finishing; a top refresh is then allowed and
        // resets page to 1.
        activity.isLoading = false;
        assertTrue(activity.canLoadTopData());
        assertEquals(1, activity.page);

        activity.isLoading = false;
        // Without more data, load-more must neither turn the page nor mark a load as running.
        activity.hasMore = false;
        assertFalse("nothing more to load", activity.canLoadMoreData());
        assertEquals(1, activity.page);
        assertFalse(activity.isLoading);
    }

    @Test
    public void toastsWithinTwoSecondsOfTheLastAreDropped() throws Exception {
        BaseActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.showToast("one");
        // The second toast falls inside the two-second gap, so only "one" is shown.
        activity.showToast("two");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("one", ShadowToast.getTextOfLatestToast());

        // 2.1 s just clears the two-second gap, so this test always takes over two seconds.
        Thread.sleep(2100); // showToast reads the wall clock
        activity.showToast("three");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("three", ShadowToast.getTextOfLatestToast());
    }
}
