/*
 * Lists GIF templates for the title from the intent, through the shared list screen and its load
 * task. onRefresh takes a one-shot result list cached on TuLiaoMainActivity when one is present,
 * and otherwise runs a search.
 */
package com.talsatec.mtll.activity;

import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.activity.view.TemplateListLoadTask;
import com.talsatec.mtll.data.GifSearcher;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class TuLiaoBlendListActivity extends TemplateListActivity {

	@Override
	public final void onRefresh() {
		// The cache is cleared after it is taken, so the next refresh searches again.
		if (TuLiaoMainActivity.sparseArrayCache != null
				&& TuLiaoMainActivity.sparseArrayCache.size() > 0) {
			shareTargets = TuLiaoMainActivity.sparseArrayCache;
			TuLiaoMainActivity.sparseArrayCache = null;
		} else {
			// Searches by the title that loadIntentData set.
			shareTargets = GifSearcher.search(this, this.title);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sourceType = 3;
		initViews();
		loadIntentData();
		rightButton.setVisibility(View.VISIBLE);
		// The empty Boolean array fills the task's varargs parameter.
		new TemplateListLoadTask(this).execute(new Boolean[0]);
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
