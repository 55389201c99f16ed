/*
 * Logs in through LoginActivity's fields and button against the local server and checks each
 * outcome: a finished screen with result 200 and the session stored in SharedPreferencesHelper,
 * the server's error text as a toast, or a local check that refuses before any request. waitUntil
 * is shared with the other login-screen tests.
 */
package com.talsatec.mtll.views.login;

import android.os.Looper;
import android.widget.EditText;

import com.talsatec.mtll.R;
import com.talsatec.mtll.utils.SharedPreferencesHelper;
import com.talsatec.mtll.utils.image.AppGlideModule; // compiled for the manifest's GlideModule entry

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login against the local server (stubs/server, its demo account 13800138000 / 123456). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Lets the main looper run until done holds (the local server answers on other threads), at most 10 s. */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // done is tested before each pause; after ten seconds the loop just ends without failing,
        // leaving the asserts to report the timeout.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end && !done.getAsBoolean(); ) {
            Thread.sleep(20);
            // Replies posted to the main looper run only when it is idled, so each pass runs
            // whatever arrived during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private LoginActivity login(String user, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.phone_edit)).setText(user);
        ((EditText) activity.findViewById(R.id.pswd_edit)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        // Success finishes the screen and a refusal shows a toast, so either one ends the wait.
        waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void loginStoresTheTokenAndAnswers200() throws Exception {
        LoginActivity activity = login("13800138000", "123456");
        assertTrue(activity.isFinishing());
        assertEquals(200, shadowOf(activity).getResultCode());
        // A 32-character token shows one was saved from the reply.
        assertEquals(32, SharedPreferencesHelper.getUserToken().length());
        assertEquals("13800138000", SharedPreferencesHelper.getInstance().getUserName());
        assertEquals("100", SharedPreferencesHelper.getInstance().getResourceVersion());
    }

    @Test
    public void wrongPasswordShowsTheServersText() throws Exception {
        LoginActivity activity = login("13800138000", "654321");
        assertFalse(activity.isFinishing());
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyNameIsAskedForBeforeAnyRequest() throws Exception {
        // The empty name is caught on the device, so the toast is there without any server reply.
        LoginActivity activity = login("", "123456");
        assertEquals("请您输入用户名", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
