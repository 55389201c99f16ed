package com.talsatec.mtll.nearman.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.model.UserInfo;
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

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile page; the report goes to the local server (stubs/server, /usr/urbu). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class FriendInformatioActivityTest {

    private static final UserManager.Callback IGNORE = new UserManager.Callback() {
        public void onSuccess(Object result) {
        }

        public void onFailure(String message) {
        }
    };

    @Test
    public void showsTheUserAndReportsThem() throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication());
        UserManager.login("demo_lily", "Lily", 2, null, IGNORE); // a user this device has seen (a server demo user)
        UserInfo lily = UserManager.getUserInfo("demo_lily");
        lily.setSignature("hi there");
        lily.setPhotoList(Arrays.asList("http://sns.service.example/photos/demo_lily/1.jpg"));
        UserManager.login("me_" + System.nanoTime(), "Me", 1, null, IGNORE);

        Intent intent = new Intent().putExtra("userid", "demo_lily").putExtra("from", "search");
        FriendInformatioActivity page = Robolectric.buildActivity(FriendInformatioActivity.class, intent).setup().get();
        assertEquals("Lily", ((TextView) page.findViewById(R.id.nearman_info_friend_detial_nickname)).getText().toString());
        assertEquals("女", ((TextView) page.findViewById(R.id.nearman_info_friend_detial_content)).getText().toString());
        assertEquals("hi there", ((TextView) page.findViewById(R.id.nearman_info_friend_detial_signature)).getText().toString());

        ((GridView) page.findViewById(R.id.nearman_info_friend_detial_photo_wall)).performItemClick(null, 0, 0);
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(PersonAddPicActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(album.getBooleanExtra("isFromFriend", false));
        assertEquals(lily.getPhotoList(), album.getStringArrayListExtra("lists"));

        page.findViewById(R.id.nearman_info_friend_detial_report_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end
                && !"举报成功".equals(ShadowToast.getTextOfLatestToast()); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }
}
