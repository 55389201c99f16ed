/*
 * imageLoading is true from before getCaption starts on a worker thread until onPostExecute, on
 * the main thread, clears it. Only then does onPostExecute call onReset, so onReset sees loading
 * finished.
 */
package com.talsatec.mtll.activity.view;

import android.os.AsyncTask;

/** Gets a detail screen's picture (its getCaption: cached, rendered or downloaded) in the background, then shows it. */
public class TemplateInfoLoadTask extends AsyncTask<Void, Void, String> {
	final TemplateInfoActivity activity;

	public TemplateInfoLoadTask(TemplateInfoActivity activity) {
		this.activity = activity;
	}

	protected void onPreExecute() {
		activity.imageLoading = true;
	}

	protected String doInBackground(Void... params) {
		return activity.getCaption();
	}

	protected void onPostExecute(String path) {
		activity.imageLoading = false;
		activity.onReset();
	}
}
