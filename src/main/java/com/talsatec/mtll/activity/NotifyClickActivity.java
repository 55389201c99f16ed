/*
 * Handles a tap on a notification: it cancels notification 0 and, for type "2" with mode "0" and
 * both word and data present, opens SearchListActivity on that data. When DensityUtil.isAppRunning
 * returns true the search page opens directly; otherwise the intent is stored in
 * MTApplication.launchIntent and the start page opens first. Every other case only finishes.
 */
package com.talsatec.mtll.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.DensityUtil;

/**
 * 点击通知栏之后的处理
 */
public class NotifyClickActivity extends SuperActivity {
	private String type, word, data, mode;
	private boolean isFirstLaunch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstLaunch = DensityUtil.isAppRunning(this);
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(0);//清除通知
		type = getIntent().getStringExtra("type");
		mode = getIntent().getStringExtra("mode");
		word = getIntent().getStringExtra("word");
		data = getIntent().getStringExtra("data");
		Intent intent = new Intent();
		if ("2".equals(type) && "0".equals(mode)) {// 搜索
			if (mode == null || word == null || data == null) {
				finish();
			} else {
				intent.setClass(this, SearchListActivity.class);
				intent.putExtra("searchType", "data");
				intent.putExtra("text", word);
				intent.putExtra("data", data);
				if (isFirstLaunch) {
					startActivity(intent);
				} else {// 先进入启动页，之后再打开搜索结果页
					MTApplication.launchIntent=intent;
					startActivity(new Intent(this, StartPageActivity.class));
				}
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
	}
}
