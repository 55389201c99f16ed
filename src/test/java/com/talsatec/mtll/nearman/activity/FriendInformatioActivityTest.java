/*
 * Drives the other-user profile screen against the server. The test seeds a profile and one photo
 * through signed requests, signs in a different viewer, and opens the screen with the seeded id.
 * It waits for the profile to load, then follows a photo tap into the album and confirms a report.
 * The static send helper is reused by the chat tests to seed users.
 */
package com.talsatec.mtll.nearman.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.personal.activity.PersonAddPicActivity;

import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;

import static com.talsatec.mtll.views.login.LoginActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile page: the profile comes from the local server (stubs/server, /usr/ugui), the report goes there (/usr/urbu). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class FriendInformatioActivityTest {

    /**
     * Both outcomes are dropped; whether login worked shows only through the later screen
     * assertions.
     */
    private static final UserManager.Callback IGNORE = new UserManager.Callback() {
        public void onSuccess(Object result) {
        }

        public void onFailure(String message) {
        }
    };

    /** A request to the local server as user u, signed like the app's (md5 of u + ts + u). */
    public static void send(String url, String u, String form) throws Exception {
        // The same timestamp goes into the query and the signature. The form is appended without
        // encoding, so callers pass it already URL-encoded; for example, "hi+there" is shown as
        // "hi there".
        String ts = String.valueOf(System.currentTimeMillis());
        // Only the request matters; the response body is discarded. An HTTP error status makes
        // openStream throw, which fails the test.
        new URL(url + "?u=" + u + "&ts=" + ts + "&s=" + BaseActivity.md5(u + ts + u) + "&" + form).openStream().close();
    }

    @Test
    public void showsTheUserFromTheServerAndReportsThem() throws Exception {
        String lily = "lily_" + System.nanoTime(); // a user the server knows, with a profile and one photo
        send("http://sns.chatapp.example/usr/umui", lily, "nn=Lily&g=2&signature=hi+there");
        send("http://sns.service.example/usr/uaup", lily, "apr=http://sns.service.example/photos/" + lily + "/1.jpg");
        UserManager.init(RuntimeEnvironment.getApplication());
        // The viewer gets its own fresh id, so the profile shown is never the signed-in user's
        // own.
        UserManager.login("me_" + System.nanoTime(), "Me", 1, null, IGNORE);

        Intent intent = new Intent().putExtra("userid", lily).putExtra("from", "search");
        FriendInformatioActivity page = Robolectric.buildActivity(FriendInformatioActivity.class, intent).setup().get();
        TextView nickname = (TextView) page.findViewById(R.id.nearman_info_friend_detial_nickname);
        // The profile arrives on another thread, so the main looper is pumped until the nickname
        // appears.
        waitUntil(() -> "Lily".equals(nickname.getText().toString()));
        assertEquals("Lily", nickname.getText().toString());
        // The gender code 2 sent when seeding is shown as 女.
        assertEquals("女", ((TextView) page.findViewById(R.id.nearman_info_friend_detial_content)).getText().toString());
        assertEquals("hi there", ((TextView) page.findViewById(R.id.nearman_info_friend_detial_signature)).getText().toString());

        ((GridView) page.findViewById(R.id.nearman_info_friend_detial_photo_wall)).performItemClick(null, 0, 0);
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(PersonAddPicActivity.class.getName(), album.getComponent().getClassName());
        // The album gets the friend flag, and the seeded url is its only list entry.
        assertTrue(album.getBooleanExtra("isFromFriend", false));
        assertEquals(Arrays.asList("http://sns.service.example/photos/" + lily + "/1.jpg"), album.getStringArrayListExtra("lists"));

        page.findViewById(R.id.nearman_info_friend_detial_report_button).performClick();
        // The positive button sends the report; the toast comes back asynchronously, hence the
        // wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserTheServerDoesNotKnowIsAFailure() throws Exception {
        // No profile is seeded for this id, so the lookup fails and the screen shows a toast.
        UserManager.init(RuntimeEnvironment.getApplication());
        UserManager.login("me_" + System.nanoTime(), "Me", 1, null, IGNORE);
        Intent intent = new Intent().putExtra("userid", "nobody_" + System.nanoTime());
        Robolectric.buildActivity(FriendInformatioActivity.class, intent).setup();
        // Waits for any toast rather than a set text, so the assertion below shows which message
        // came instead.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("获取用户信息失败", ShadowToast.getTextOfLatestToast());
    }
}
