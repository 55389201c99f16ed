/*
 * Entry screen for launches from Sina Weibo. It records start events, then finishes at once if the
 * launching Intent carries no action. Otherwise it marks the start as external in ActivityStack
 * and opens StartLoadingActivity. onPause and onResume pair the Tencent StatService calls.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsatec.mtll.app.ActivityStack;
import com.tencent.stat.StatService;

import java.util.Properties;

/**
 * 从新浪微博启动
 * 
 */
public class StartFromSinaActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 统计计数
        StatService.trackCustomKVEvent(this, "start_sina_300", new Properties());
        com.umeng.a.a.a(this, "count_boot");
        
        Intent intent = getIntent();
        String action = intent.getAction();
        // The events above are recorded before this check, so a launch without an action is still
        // counted.
        if (action == null) {
            finish();
        } else {
            ActivityStack.markExternalStart(this);
            startActivity(new Intent(this, StartLoadingActivity.class));
        }
    }
    
    protected void onPause() {
        super.onPause();
        com.tencent.stat.StatService.onPause(this);
        com.umeng.a.a.a(this);
    }

    protected void onResume() {
        super.onResume();
        com.tencent.stat.StatService.onResume(this);
        com.umeng.a.a.b(this);
    }
}
