/*
 * Launch path for another floating-entry source, following the same sequence as the other float
 * launchers. It broadcasts the close action, records its source in ShareState, opens the adt
 * MainActivity, logs its own event and the shared boot counters, then finishes itself.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.InstrumentedActivity;

import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.EventTracker;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Properties;

public class StartFromFloatQZoneActivity extends InstrumentedActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The close broadcast goes out first, before the source is recorded and the next screen
        // opens.
        sendBroadcast(new Intent("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY"));
        ShareState.fromFloatQZone(this);
        Intent it = new Intent();
        it.setClass(this, com.talsatec.mtll.adt.MainActivity.class);
        startActivity(it);
        EventTracker.onEvent(this, "boot_float_qzone");

        EventTracker.onEvent(this, "count_boot");
        Properties sp = new Properties();
        sp.put("mode", EventTracker.getMode());
        EventTracker.onEvent(this, "trend_boot_count", sp);
        // Finishing after startActivity means Back from the new screen skips this one.
        finish();
    }

    protected void onPause() {
        super.onPause();
        // 统计时长
        StatService.onPause(this);
        // Paired with onResume so both analytics libraries can measure time on this screen.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        // 统计时长
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }

}
