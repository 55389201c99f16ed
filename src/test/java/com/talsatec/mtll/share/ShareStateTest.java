/*
 * Tests ShareState and ActivityStack, which hold static flags for how the app was started: by
 * another app asking for content, by a share entry, or by the launcher. They also hold a one-shot
 * share callback and a list of open screens. Because all of this state is static, reset clears it
 * after every test.
 */
package com.talsatec.mtll.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talsatec.mtll.app.ActivityStack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareStateTest {

    @After
    public void reset() {
        ShareState.clear();
    }

    @Test
    public void anAppAskingForContentPutsTheAppInPickMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A content request from another app is expected to set pick mode, mark the start as
        // coming from a third-party app and turn off QQ sharing until the state is cleared.
        ShareState.handleGetContent(activity, "com.example.app/.Main");

        assertTrue(ShareState.isActive());
        assertTrue(ShareState.isThirdApp());
        assertTrue(ActivityStack.isPickMode());
        assertFalse(ActivityStack.isSendMode());
        assertFalse(ActivityStack.isQqShareEnabled());

        // clear must undo every flag, and QQ sharing is enabled again.
        ShareState.clear();
        assertFalse(ShareState.isActive());
        assertFalse(ActivityStack.isPickMode());
        assertTrue(ActivityStack.isQqShareEnabled());
    }

    @Test
    public void eachLauncherRecordsItsSource() {
        // Each from call replaces the recorded source, so after fromSdkBeautify isQq is false; a
        // null context is accepted by these calls.
        ShareState.fromFloatQQ(null);
        assertTrue(ShareState.isQq());
        assertEquals("qq", ShareState.tag);
        ShareState.fromSdkBeautify(null);
        assertTrue(ShareState.isSogou());
        assertFalse(ShareState.isQq());
        // markExternalStart sets send mode on its own, independent of the source recorded in
        // ShareState.
        ActivityStack.markExternalStart(null);
        assertTrue(ActivityStack.isSendMode());
    }

    @Test
    public void notifySharedRunsTheCallbackOnce() {
        final int[] calls = { 0 };
        ShareState.shareCallback = new ShareState.ShareCallback() {
            public void onShareFinish() {
                calls[0]++;
            }
        };
        // The second call finds no callback, because notifyShared clears it after running it once.
        ShareState.notifyShared();
        ShareState.notifyShared();
        assertEquals(1, calls[0]);
        assertNull(ShareState.shareCallback);
    }

    @Test
    public void finishAllClosesTheRegisteredScreens() {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStack.add(first);
        ActivityStack.add(second);

        // Every activity added to the stack must be finishing afterwards.
        ActivityStack.finishAll();

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }
}
