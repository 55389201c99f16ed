/*
 * Checks the card screen against the local server. After sign-in, PersonalCode must show the
 * downloaded code image, the user's name and its title, and the code file must exist at
 * PathUtils.getQrCodePath. A second test shares while the code is still loading and expects a wait
 * toast and no dialog.
 */
package com.talsatec.mtll.personal.activity;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.views.login.LoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static com.talsatec.mtll.personal.activity.PersonalEditorActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** "我的名片": the card code comes from the local server (stubs/server, /qr/<user>.png) and is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class PersonalCodeTest {

    @Test
    public void showsTheUsersCodeAndName() throws InterruptedException {
        // A unique id means no code file for it is on disk yet, so the file check proves a
        // download.
        String userId = "card_" + System.nanoTime();
        signIn(userId, "Card Owner");
        PersonalCode card = Robolectric.setupActivity(PersonalCode.class);
        // The image is set after the download, so the test polls until the view has a drawable.
        LoginActivityTest.waitUntil(() -> ((ImageView) card.findViewById(2131230908)).getDrawable() != null);
        assertTrue(FileUtils.exists(PathUtils.getQrCodePath(userId)));
        assertNotNull(((ImageView) card.findViewById(2131230908)).getDrawable());
        assertEquals("Card Owner", ((TextView) card.findViewById(2131230910)).getText().toString());
        assertEquals("我的名片", ((TextView) card.findViewById(2131230812)).getText().toString());
    }

    /** Sharing before the card is drawn shares no stale card; the screen asks to wait. */
    @Test
    public void shareWaitsForTheCard() throws InterruptedException {
        signIn("card_" + System.nanoTime(), "Card Owner");
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.execute uses the default serial executor, so any AsyncTask work the screen
        // queues there waits behind this latch.
        AsyncTask.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        PersonalCode card = Robolectric.setupActivity(PersonalCode.class);
        card.findViewById(2131230820).performClick();
        // The latch opens only after the click, so the share is tried while the card is still
        // loading.
        slowNetwork.countDown();

        assertEquals("图片正在加载中，请稍候...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
