/*
 * Material search results for the searched text, built on the shared TemplateListActivity setup.
 * The screen starts TemplateListLoadTask after reading its intent data. SearchActivity opens it in
 * mode 2.
 */
package com.talsatec.mtll.activity;

import android.os.Bundle;

import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.activity.view.TemplateListLoadTask;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class SearchMtrListActivity extends TemplateListActivity {
	@Override
	public final void onRefresh() {
		// Replaces shareTargets with the materials matching title, which is the search text.
		shareTargets = GifSearcher.searchMaterials(this, title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marked as source type 1 before the views and data are set up.
		sourceType = 1;
		this.initViews();
		loadIntentData();

		TemplateListLoadTask task = new TemplateListLoadTask(this);
		task.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}
}
