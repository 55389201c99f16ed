/*
 * Settings screen that maps each row click to an action: closing, clearing the app's
 * default-handler choices and stored preferences, emptying the image cache, or opening the
 * recommend, subtool or guide screens. The cache size is first measured by CacheSizeTask off the
 * main thread, then measured again on the main thread after each clear.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;

public class SettingActivity extends SuperActivity implements View.OnClickListener 
{
	

	// 本地数据
	public AppPreferences dataManager;
	// 缓存路径
	String cachePath = PathUtils.getCachePath();
	// 按钮
	private Button closeButton;
	private LinearLayout clearDataLayout;
    private LinearLayout clearCacheLayout;
    private LinearLayout recommendLayout;
    private LinearLayout subtoolLayout;
    private LinearLayout guidePageLayout;
    // 缓存大小
    TextView cacheSizeText;
    
	/**
	 * Routes every row's click to this activity's onClick and starts measuring the cache. The size
	 * text keeps its layout value until the task finishes.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
        
		// 初始化布局
        dataManager = new AppPreferences(this);
        
        closeButton= (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        
        clearDataLayout= (LinearLayout) findViewById(R.id.clearDataLayout);
        clearDataLayout.setOnClickListener(this);
        
        clearCacheLayout= (LinearLayout) findViewById(R.id.clearCacheLayout);
        clearCacheLayout.setOnClickListener(this);
        cacheSizeText=(TextView) findViewById(R.id.cacheSizeText);
        recommendLayout=(LinearLayout) findViewById(R.id.recommendLayout);
        recommendLayout.setOnClickListener(this);
        
        subtoolLayout=(LinearLayout) findViewById(R.id.subtoolLayout);
        subtoolLayout.setOnClickListener(this);
        
        guidePageLayout=(LinearLayout) findViewById(R.id.guidePageLayout);
        guidePageLayout.setOnClickListener(this);
        
        // 获取缓存大小
        new CacheSizeTask(this).execute();
	}
	
	public void onClick(View view)
	{
		switch (view.getId()) {
		case R.id.closeButton:
			finish();
			break;

		case R.id.clearDataLayout:
			// 清除默认打开方式和本地数据
			getPackageManager().clearPackagePreferredActivities(getPackageName());
			dataManager.clear();
			Toast.makeText(SettingActivity.this, "清除成功，现在可以使用图库发送照片了", Toast.LENGTH_SHORT).show();
			break;
		// Deletes first and then measures again on the main thread, so the shown size reflects
		// what is left after the delete.
		case R.id.clearCacheLayout:
			
			// 清空缓存文件
			FileUtils.delete(cachePath);
			// 更新大小
			cacheSizeText.setText(FileUtils.getSize(cachePath));

			break;
		case R.id.recommendLayout:
			//推荐
			Intent intent = new Intent();
				intent.setClass(SettingActivity.this, RecommendActivity.class);
		    	startActivity(intent);
			break;
		case R.id.subtoolLayout:
				intent = new Intent();
				intent.setClass(SettingActivity.this, SubtoolActivity.class);
		    	startActivity(intent);
			break;
		case R.id.guidePageLayout:
			Intent intent1 = new Intent(SettingActivity.this, GuidePageActivity.class);
			// The guide screen gets a flag telling it that it was opened from settings.
			intent1.putExtra("from_setting", true);
			startActivity(intent1);
			EventTracker.onEvent(SettingActivity.this, "setting_guidepage");
			break;
		default:
			break;
		}
	}
	
	// Measures the cache directory off the main thread and shows the size.
	static class CacheSizeTask extends AsyncTask<Void, Void, String> {
		/**
		 * Measures on a background thread and writes the result to the text view on the main
		 * thread. It keeps a reference to the activity until it completes.
		 */
		final SettingActivity activity;

		CacheSizeTask(SettingActivity activity) {
			this.activity = activity;
		}

		protected String doInBackground(Void... params) {
			return FileUtils.getSize(activity.cachePath);
		}

		protected void onPostExecute(String size) {
			activity.cacheSizeText.setText(size);
		}
	}

}
