/*
 * Tests the profile editor and its single-line text screen against the server. Touching a field
 * starts the text screen for a result, and the helper fakes that result, so the editor's result
 * handling is what runs. Saving waits for the reply and for the editor to finish, while too long a
 * signature is refused with a toast. waitUntil and signIn are static so other test classes reuse
 * them.
 */
package com.talsatec.mtll.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.user.UserManager;

import com.talsatec.mtll.app.MTApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile editor against the local server (stubs/server, /usr/umui). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class PersonalEditorActivityTest {

    /** Runs the main looper until done holds (the server answers on other threads), at most 10 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is ten billion nanoseconds. On timeout the loop simply ends without error,
        // leaving the caller's assertion to report the failure.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end && !done.getAsBoolean(); ) {
            // Sleeping before each idle gives worker threads time to post their results.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs a user in as LoginActivity does. */
    static void signIn(String userId, String nickname) {
        UserManager.init(RuntimeEnvironment.getApplication());
        // Both outcomes are ignored; callers rely on later assertions rather than the login
        // result.
        UserManager.login(userId, nickname, 1, null, new UserManager.Callback() {
            public void onSuccess(Object result) {
            }

            public void onFailure(String message) {
            }
        });
    }

    /** Touches a field, and answers the text editor it opens with text. */
    private static void enterText(PersonalEditorActivity editor, int field, int type, String text) {
        // The field reacts to a touch-down event, so one is dispatched rather than a click.
        editor.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PersonSingleTextActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The type extra tells the editor which field the text belongs to: 1 for the nickname and
        // 0 for the signature, as the calls below use.
        shadowOf(editor).receiveResult(opened.intent, Activity.RESULT_OK,
                new Intent().putExtra("single_text", text).putExtra("type", type));
    }

    @Before
    public void setUp() {
        signIn("editor_" + System.nanoTime(), "Old Name");
    }

    @Test
    public void savedProfileIsShownOnTheProfilePage() throws Exception {
        PersonalEditorActivity editor = Robolectric.setupActivity(PersonalEditorActivity.class);
        enterText(editor, R.id.cl_personal_editor_nickname, 1, "New Name");
        enterText(editor, R.id.cl_personal_editor_signature, 0, "hello");
        // The female button sets gender 2, which is checked in the user store after saving.
        editor.findViewById(R.id.cl_personal_editor_gender_female).performClick();
        editor.findViewById(R.id.ci_top_right_button_view).performClick();
        // The editor finishes only after the server replies, so the test waits on isFinishing.
        waitUntil(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("New Name", UserManager.getCurrentUser().getNickname());
        assertEquals("hello", UserManager.getCurrentUser().getSignature());
        assertEquals(2, UserManager.getCurrentUser().getGender());
        UserManager.init(RuntimeEnvironment.getApplication()); // the saved profile is read back, as after a restart
        PersonalActivity profile = Robolectric.setupActivity(PersonalActivity.class);
        assertEquals("New Name", ((TextView) profile.findViewById(2131230900)).getText().toString());
        assertEquals("hello", ((TextView) profile.findViewById(2131230903)).getText().toString());
    }

    @Test
    public void signatureOverThirtyCharactersIsRefused() throws Exception {
        PersonalEditorActivity editor = Robolectric.setupActivity(PersonalEditorActivity.class);
        // Thirty-one characters, one over the limit that the toast names.
        enterText(editor, R.id.cl_personal_editor_signature, 0, "1234567890123456789012345678901");
        editor.findViewById(R.id.ci_top_right_button_view).performClick();
        // The toast is checked with no wait, so the refusal happens inside the click itself.
        assertEquals("签名最多为30个字哦.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The nickname is still the one from setUp, so nothing was saved.
        assertEquals("Old Name", UserManager.getCurrentUser().getNickname());
    }

    @Test
    public void singleTextEditorAnswersTextAndType() {
        // The string extra fills the field beforehand; type comes back unchanged in the result.
        Intent intent = new Intent().putExtra("type", 0).putExtra("string", "abc");
        PersonSingleTextActivity text = Robolectric.buildActivity(PersonSingleTextActivity.class, intent).setup().get();
        text.singleLineEdit.setText("new text");
        // Confirming returns the typed text, not the prefilled one, and finishes the screen.
        text.findViewById(2131230896).performClick();
        assertTrue(text.isFinishing());
        assertEquals("new text", shadowOf(text).getResultIntent().getStringExtra("single_text"));
        assertEquals(0, shadowOf(text).getResultIntent().getIntExtra("type", -1));
    }
}
