/*
 * Sets no layout of its own: it passes the name and file_path extras to FileUtils.installApk, asks
 * ApkCleaner to clean by that name, and finishes at once.
 */
package com.talsatec.mtll.activity;

import android.os.Bundle;

import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.ApkCleaner;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.StatusBarUtils;

public class InstallAPKActivity extends SuperActivity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		StatusBarUtils.init(this);

		// 启动安装
		String fileName = getIntent().getStringExtra("name");
		String filePath = getIntent().getStringExtra("file_path");
		FileUtils.installApk(this, filePath, fileName);

		ApkCleaner.clean(this, fileName);

		finish();
	}
}
