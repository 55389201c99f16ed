/*
 * Starts MainActivity under Robolectric and drives it through its tabs, list, picture click and
 * login result. The list fills asynchronously, so the tests wait before reading it. Intents the
 * activity starts are read from its shadow, skipping those without a component.
 */
package com.talsatec.mtll;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsatec.mtll.utils.SharedPreferencesHelper;

import com.talsatec.mtll.utils.image.AppGlideModule; // compiled for the manifest's GlideModule entry
import com.talsatec.mtll.views.login.LoginActivity;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talsatec.mtll.views.login.LoginActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paid-picture home against the local server (stubs/server): four tabs, lists, the unpaid path, the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** RecyclerView reads its own R.styleable: named so that rtest compiles it too (the Maven build always does). */
    static final Class<?> RECYCLERVIEW_R = android.support.v7.recyclerview.R.styleable.class;

    @Test
    public void fourTabsAndTheVipListFromTheServer() throws Exception {
        // setupActivity runs the activity through create, start and resume before any check.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(4, ((RadioGroup) activity.findViewById(R.id.controller)).getChildCount());
        RecyclerView list = activity.findViewById(R.id.vip_list);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // The server's answer for this list has twelve pictures.
        assertEquals(12, list.getAdapter().getItemCount());
        // The tab strip's first child holds one tab per group.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.title_tab)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
    }

    @Test
    public void tappingAPictureTakesTheUnpaidPathToTheEditor() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.vip_list);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        // An exact 480 x 800 measure and layout makes the RecyclerView create its rows; without it
        // findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // the billing stand-in knows no phone number, so the order is opened with an empty one
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity(); // the first is the permission request
            // Only intents naming a component are kept, and the loop stops at the first one.
            if (next != null && next.getComponent() != null) started[0] = next;
            return started[0] != null;
        });
        // The editor must receive the picture address, its id, its fee as text and an order id
        // starting with "MT".
        assertEquals(EditImageActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("http://api.service.example:8080/BeautifulImgChat/img/10101.png", started[0].getStringExtra("file_path"));
        assertEquals("10101", started[0].getStringExtra("image_id"));
        assertEquals("200", started[0].getStringExtra("fee"));
        assertTrue(started[0].getStringExtra("billing_id").startsWith("MT"));
    }

    @Test
    public void mineTabShowsTheAccountOnceLoginAnswers200() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((RadioButton) ((RadioGroup) activity.findViewById(R.id.controller)).getChildAt(3)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.login_btn).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        while (request != null && request.getComponent() == null) // skip the permission request
            request = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());

        // Stored before the result arrives, since the account view reads them when the result is
        // handled.
        SharedPreferencesHelper.getInstance().setUserName("13800138000");
        SharedPreferencesHelper.getInstance().setResourceVersion("100");
        // Result code 200 with login set to true marks a successful login.
        shadowOf(activity).receiveResult(request, 200, new Intent().putExtra("login", true));
        assertEquals(View.GONE, activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logined_view).getVisibility());
        // The score field is expected to show the stored resource version, and app_name the stored
        // user name.
        assertEquals("100", ((TextView) activity.findViewById(R.id.score_tv)).getText().toString());
        assertEquals("13800138000", ((TextView) activity.findViewById(R.id.app_name)).getText().toString());
    }
}
