/*
 * Changes the demo account's password through FindBackActivity and proves the change with fresh
 * logins against the local server. logIn and change fill a screen's fields, click its button and
 * poll until the screen finishes or a toast appears. The server keeps the new password, so the
 * first test puts 123456 back in a finally block for the tests that log in with it.
 */
package com.talsatec.mtll.views.login;

import android.widget.EditText;

import com.talsatec.mtll.R;
import com.talsatec.mtll.utils.image.AppGlideModule; // compiled for the manifest's GlideModule entry

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.talsatec.mtll.views.login.LoginActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Changing the password of the logged-in account (the local server's demo account). */
@RunWith(RobolectricTestRunner.class)
public class FindBackActivityTest {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static LoginActivity logIn(String password) throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phone_edit, "13800138000");
        type(login, R.id.pswd_edit, password);
        // Clearing old toasts stops one left over from an earlier step from ending the wait at
        // once.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        // A finishing screen means signed in; a toast means refused.
        waitUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    private static FindBackActivity change(String oldPassword, String newPassword) throws InterruptedException {
        FindBackActivity activity = Robolectric.setupActivity(FindBackActivity.class);
        type(activity, R.id.old_psd_edit, oldPassword);
        type(activity, R.id.new_psd_edit, newPassword);
        ShadowToast.reset();
        activity.findViewById(R.id.complete_btn).performClick();
        // Success and refusal both show a toast; only success also finishes the screen.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        // The change applies to the logged-in account, so a login comes first.
        assertTrue(logIn("123456").isFinishing());
        FindBackActivity changed = change("123456", "abcdef");
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(changed.isFinishing());
        try {
            assertFalse(logIn("123456").isFinishing());
            assertTrue(logIn("abcdef").isFinishing());
        } finally {
            assertTrue(change("abcdef", "123456").isFinishing());
        }
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        // The correct login first means only the wrong old password can cause the refusal.
        logIn("123456");
        FindBackActivity activity = change("000000", "abcdef");
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
