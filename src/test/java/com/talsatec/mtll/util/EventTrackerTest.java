/*
 * Checks that EventTracker writes each event as a log line under the "EventTracker" tag, and that
 * AdStats statistics are recorded through the same tracker. ShadowLog captures the lines and is
 * cleared before each test, so lastEvent only sees this test's output.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /**
     * Returns the newest message for the tag; it throws if nothing was logged, so each assertion
     * must follow a call that logs.
     */
    private String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EventTracker");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void eventsAreRecordedWithTheirProperties() {
        EventTracker.onEvent(context, "count_boot");
        assertEquals("count_boot", lastEvent());

        Properties properties = new Properties();
        properties.put("mode", "default");
        EventTracker.onEvent(context, "trend_boot_count", properties);
        // Properties follow the name in their map form; null properties give the bare name, as a
        // call without properties does.
        assertEquals("trend_boot_count {mode=default}", lastEvent());

        EventTracker.onEvent(context, "mosaic_cancel", null);
        assertEquals("mosaic_cancel", lastEvent());
    }

    @Test
    public void statisticsAreRecordedAsEventsWithTheirValuesInOrder() {
        AdStats.reportWords(context, 12, "0");
        // AdStats arguments become properties v0, v1 and so on in argument order, and a null
        // argument is written as "null".
        assertEquals("stat_words {v0=12, v1=0}", lastEvent());

        AdStats.reportShare(context, "hi##qq", 12, 1, "0", "/t.jpg", 3);
        assertEquals("stat_share {v0=hi##qq, v1=12, v2=1, v3=0, v4=/t.jpg, v5=3}", lastEvent());

        AdStats.report(context, 7, 0, "2", null);
        assertEquals("stat_report {v0=7, v1=0, v2=2, v3=null}", lastEvent());
    }

    @Test
    public void theModeIsTheDefaultChannelWithoutManifestChannel() {
        ChannelUtils.init(context);
        // With no channel in the test manifest, ChannelUtils.init leaves the default channel as
        // the tracker's mode.
        assertEquals(ChannelUtils.DEFAULT_CHANNEL, EventTracker.getMode());
        assertEquals(false, ChannelUtils.isPromotionChannel(context));
    }
}
