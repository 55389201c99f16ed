/*
 * Checks RegisterActivity's refusals against the local server: a wrong picture code, a wrong SMS
 * code and a malformed phone number. open() waits until the screen's private sessionId, read by
 * reflection, has been set from the server, so every check starts after the screen's picture-code
 * session has arrived.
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The register screen's checks, against the local server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** Opens the screen and waits for its picture-code session from the server. */
    private RegisterActivity open(String phone) throws Exception {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        // If sessionId is renamed, getDeclaredField throws NoSuchFieldException and every test
        // errors here.
        java.lang.reflect.Field session = RegisterActivity.class.getDeclaredField("sessionId");
        session.setAccessible(true);
        waitUntil(() -> {
            try {
                return session.get(activity) != null;
            } catch (IllegalAccessException e) {
                // BooleanSupplier cannot throw checked exceptions, so an access failure is
                // rethrown as a test failure.
                throw new AssertionError(e);
            }
        });
        ((EditText) activity.findViewById(R.id.phone_edit)).setText(phone);
        return activity;
    }

    @Test
    public void wrongPictureCodeIsRefusedWithTheServersText() throws Exception {
        // Eleven digits pass the local phone check, so the request does reach the server.
        RegisterActivity activity = open("13912345678");
        ((EditText) activity.findViewById(R.id.img_code_edit)).setText("0000");
        activity.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongSmsCodeIsRefusedWithTheServersText() throws Exception {
        RegisterActivity activity = open("13912345678");
        ((EditText) activity.findViewById(R.id.phone_msg_edit)).setText("000000");
        activity.findViewById(R.id.next_btn).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused SMS code must neither open the next screen nor close this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void badPhoneNumberIsRefusedBeforeAnyRequest() throws Exception {
        // Seven digits are refused on the device, so the toast is checked at once with no wait.
        RegisterActivity activity = open("1391234");
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals("请您输入正确的手机号", ShadowToast.getTextOfLatestToast());
    }
}
