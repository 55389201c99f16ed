package com.talsatec.mtll.personal.activity;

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

import static com.talsatec.mtll.personal.activity.PersonalEditorActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** "我的名片": the card code comes from the local server (stubs/server, /qr/<user>.png) and is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class PersonalCodeTest {

    @Test
    public void showsTheUsersCodeAndName() throws InterruptedException {
        String userId = "card_" + System.nanoTime();
        signIn(userId, "Card Owner");
        PersonalCode card = Robolectric.setupActivity(PersonalCode.class);
        LoginActivityTest.waitUntil(() -> ((ImageView) card.findViewById(2131230908)).getDrawable() != null);
        assertTrue(FileUtils.exists(PathUtils.getQrCodePath(userId)));
        assertNotNull(((ImageView) card.findViewById(2131230908)).getDrawable());
        assertEquals("Card Owner", ((TextView) card.findViewById(2131230910)).getText().toString());
        assertEquals("我的名片", ((TextView) card.findViewById(2131230812)).getText().toString());
    }
}
