/*
 * Launch path for an SDK caller that passes an image path. After the close broadcast and recording
 * the source, it wraps the path in a single ImageItem, stores that one-item list in the info
 * manager, and opens TemplateInfoActivity on it. It logs the launch and does not finish itself.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.InstrumentedActivity;

import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.share.ShareState;
import com.talsatec.mtll.util.EventTracker;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StartFromSDKSGBeautifyActivity extends InstrumentedActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendBroadcast(new Intent("com.talsatec.mtll.Intent.ACTION_CLOSE_ACTIVITY"));
        ShareState.fromSdkBeautify(this);
        Intent it = new Intent(this, TemplateInfoActivity.class);
        // If building the item throws, the list stays empty and is still handed over, so the
        // detail screen opens with no items.
        List keys = new ArrayList<>();
        try {
            ImageItem item = new ImageItem();
            // A missing "image_path" extra gives a null path; nothing here checks it.
            item.setPath(getIntent().getStringExtra("image_path"));
            item.setType(3);
            keys.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list must be stored before the screen starts, because the intent itself carries no
        // items.
        MTApplication.getInfoManager().setItems(keys);
        startActivity(it);
        EventTracker.onEvent(this, "boot_sdk_sg_beautify");
        EventTracker.onEvent(this, "count_boot");
        Properties sp = new Properties();
        sp.put("mode", EventTracker.getMode());
        // Like the other launchers, each launch counts toward the shared boot counters, with the
        // current mode attached to the trend event.
        EventTracker.onEvent(this, "trend_boot_count", sp);
    }

    protected void onPause() {
        super.onPause();
        // 统计时长
        StatService.onPause(this);
        // Both analytics libraries receive the paired pause and resume calls used to measure time
        // on this screen.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        // 统计时长
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }
}
