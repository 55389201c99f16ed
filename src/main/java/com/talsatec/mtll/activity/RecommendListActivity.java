/*
 * Template list for one recommendation whose data comes from dataUrl. Instead of loading another
 * page, it opens SearchActivity in template mode with the list title as hint. Screen setup follows
 * the shared TemplateListActivity steps and starts TemplateListLoadTask.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talsatec.mtll.data.GifSearcher;
import com.talsatec.mtll.activity.view.TemplateListActivity;
import com.talsatec.mtll.activity.view.TemplateListLoadTask;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.Properties;

public class RecommendListActivity extends TemplateListActivity {
	@Override
	public final void onRefresh() {
		// Replaces shareTargets with the list fetched from dataUrl.
		shareTargets = GifSearcher.loadList(dataUrl);
	}

	@Override
	public final void onLoadMore() {
		// SearchActivity shows "text" as the input hint, uses mode 1 (template search) and shows
		// the type choice and hot words.
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("text", this.title);
		intent.putExtra("search_mode", 1);
		intent.putExtra("show_type_select", true);
		intent.putExtra("show_hot_words", true);
		String eventName = "search_template_list_300";
		// Request 18. SearchActivity returns RESULT_OK after its own result screen does.
		this.startActivityForResult(intent, 18);
		Properties properties = new Properties();
		properties.put("classify", title);
		StatService.trackCustomKVEvent(this, eventName, properties);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sourceType = 2;
		this.initViews();
		loadIntentData();
		// The left button is made visible only after initViews has built the views.
		this.leftButton.setVisibility(View.VISIBLE);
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
