/*
 * Launch path for the emoji source. It records the source in ShareState, opens the adt
 * MainActivity, and logs the launch under its own event plus the shared boot counters. It neither
 * sends the close broadcast nor calls finish(), so it stays beneath the screen it starts.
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

public class StartFromEmojiActivity extends InstrumentedActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareState.fromEmoji(this);
        Intent it = new Intent();
        it.setClass(this, com.talsatec.mtll.adt.MainActivity.class);
        startActivity(it);
        EventTracker.onEvent(this, "boot_liaoliao_emoji");
        EventTracker.onEvent(this, "count_boot");

        Properties sp = new Properties();
        sp.put("mode", EventTracker.getMode());
        // The trend event carries the current mode, so launches can be counted per mode.
        EventTracker.onEvent(this, "trend_boot_count", sp);
    }
    protected void onPause() {
        super.onPause();
        // 统计时长
        StatService.onPause(this);
        // Screen time is reported to both analytics libraries through the paired pause and resume
        // calls.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        // 统计时长
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }
}
