/*
 * onRefresh runs on a worker thread. On the main thread, onPostExecute then closes the loading
 * dialog if it is open, sets loadedCount and installs the adapter.
 */
package com.talsatec.mtll.activity.view;

import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Loads a template list screen's list (its onRefresh fills shareTargets) away from the main thread,
 * then shows the first page of it.
 */
public class TemplateListLoadTask extends AsyncTask<Boolean, Void, Void> {
	final TemplateListActivity activity;

	public TemplateListLoadTask(TemplateListActivity activity) {
		this.activity = activity;
	}

	protected Void doInBackground(Boolean... params) {
		activity.onRefresh();
		return null;
	}

	protected void onPostExecute(Void result) {
		if (activity.loadingDialog.isShowing())
			activity.loadingDialog.dismiss();
		// A null list counts as empty. loadedCount is one page at most: 3 targets give 3 whenever
		// PAGE_SIZE is larger.
		int size = activity.shareTargets == null ? 0 : activity.shareTargets.size();
		activity.loadedCount = Math.min(size, TemplateListActivity.PAGE_SIZE);
		activity.waterfallList.setAdapter(activity.listAdapter);
		// An empty result still gets the adapter, and also shows a short toast.
		if (size == 0)
			Toast.makeText(activity, "没有找到相关的模板", Toast.LENGTH_SHORT).show();
	}
}
