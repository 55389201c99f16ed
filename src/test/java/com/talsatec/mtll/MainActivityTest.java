package com.talsatec.mtll;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talsatec.mtll.utils.image.AppGlideModule; // compiled for the manifest's GlideModule entry
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talsatec.mtll.views.login.LoginActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paid-picture home against the local server (stubs/server): four tabs, lists, and the unpaid path. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** RecyclerView reads its own R.styleable: named so that rtest compiles it too (the Maven build always does). */
    static final Class<?> RECYCLERVIEW_R = android.support.v7.recyclerview.R.styleable.class;

    @Test
    public void fourTabsAndTheVipListFromTheServer() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(4, ((RadioGroup) activity.findViewById(R.id.controller)).getChildCount());
        RecyclerView list = activity.findViewById(R.id.vip_list);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(12, list.getAdapter().getItemCount());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.title_tab)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
    }

    @Test
    public void tappingAPictureTakesTheUnpaidPathToTheEditor() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.vip_list);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // the billing stand-in knows no phone number, so the order is opened with an empty one
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity(); // the first is the permission request
            if (next != null && next.getComponent() != null) started[0] = next;
            return started[0] != null;
        });
        assertEquals(EditImageActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("http://api.service.example:8080/BeautifulImgChat/img/10101.png", started[0].getStringExtra("file_path"));
        assertEquals("10101", started[0].getStringExtra("image_id"));
        assertEquals("200", started[0].getStringExtra("fee"));
        assertTrue(started[0].getStringExtra("billing_id").startsWith("MT"));
    }
}
