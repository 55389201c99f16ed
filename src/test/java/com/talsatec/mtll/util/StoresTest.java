/*
 * Covers the stores that read JSON lists from their files, DensityUtil's dip conversion and
 * ViewRecycler's teardown of a view tree. The stores are fed by writing their files directly, so
 * nothing here touches the network.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.graphics.drawable.ColorDrawable;

import com.talsatec.mtll.adt.util.ViewRecycler;
import com.talsatec.mtll.model.Notice;
import com.talsatec.mtll.model.SplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedNoticesAreHandedOut() {
        // The JSON goes to the path NoticeStore itself reports, which getNotices then reads and
        // parses.
        FileUtils.writeBytes("[{\"title\":\"new faces\",\"url\":\"http://w/1\",\"top\":true}]".getBytes(),
                NoticeStore.file());
        List<Notice> notices = NoticeStore.getNotices();
        assertEquals(1, notices.size());
        assertEquals("new faces", notices.get(0).getTitle());
        assertTrue(notices.get(0).isTop());
        // Text that is not JSON parses to an empty list rather than throwing.
        assertTrue(NoticeStore.parse("not json").isEmpty());
    }

    @Test
    public void storedSplashAdsAreHandedOut() {
        FileUtils.writeBytes("[{\"imageUrl\":\"http://a/s.jpg\",\"startTime\":800,\"endTime\":1200}]".getBytes(),
                AdRepository.splashFile());
        List<SplashAd> ads = AdRepository.getSplashAds();
        assertEquals(1, ads.size());
        // Only one field is checked; endTime comes through as written.
        assertEquals(1200, ads.get(0).getEndTime());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dipsAreConvertedWithTheScreenDensity() {
        // xhdpi has density 2, so 10 dip is 20 px.
        assertEquals(20, DensityUtil.dip2px(context, 10f));
        // The item margin is expected to equal 5 dip converted the same way.
        assertEquals(DensityUtil.dip2px(context, 5f), DensityUtil.getItemMargin(context));
    }

    @Test
    public void recyclingAViewTreeDropsItsImages() {
        LinearLayout root = new LinearLayout(context);
        ImageView image = new ImageView(context);
        image.setImageDrawable(new ColorDrawable(0xff00ff00));
        root.setBackgroundDrawable(new ColorDrawable(0xff0000ff));
        root.addView(image);

        // On a one-level tree, recycle clears the image's drawable, the parent's background, and
        // removes the children.
        ViewRecycler.recycle(root);

        assertEquals(null, image.getDrawable());
        assertEquals(null, root.getBackground());
        assertEquals(0, root.getChildCount());
    }
}
