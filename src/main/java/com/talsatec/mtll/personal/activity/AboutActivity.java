/*
 * Shows the app's about screen. onCreate wires the two buttons to onClick and fills the version
 * label from the installed package's versionName. onClick then either closes the screen or starts
 * joining the QQ group and logs an analytics event.
 */
package com.talsatec.mtll.personal.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talsatec.mtll.helper.QQGroupHelper;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.util.EventTracker;

public class AboutActivity extends BaseActivity {
	private TextView backButton, qqGroupButton;
	private TextView versionText;// 版本号

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Matches the id that onCreate looked up for backButton.
		case 2131230803:
			finish();
			break;
		// Matches qqGroupButton's id; the join is started before the event is logged.
		case 2131230802:
			QQGroupHelper.joinGroup(AboutActivity.this);//点击加入QQ群
			EventTracker.onEvent(AboutActivity.this, "personal_about_qqgroup", null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903041);
		backButton = (TextView) findViewById(2131230803);
		qqGroupButton = (TextView) findViewById(2131230802);
		versionText = (TextView) findViewById(2131230807);

		backButton.setOnClickListener(this);
		qqGroupButton.setOnClickListener(this);

		try {
			// Looks up this app's own package by name; if NameNotFoundException is thrown, only
			// the stack trace is printed and the label keeps its layout text.
			PackageInfo packInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String versionName = packInfo.versionName;
			versionText.setText("当前版本:" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}
}
