/*
 * Shows the screen's progress dialog and runs onPrepare on a worker thread. On the main thread it
 * then dismisses the dialog and calls refreshGrid, so the grid redraws only after loading ends.
 */
package com.talsatec.mtll.activity.view;

import android.os.AsyncTask;

/** Reads a gallery screen's pictures (its onPrepare) away from the main thread, then shows them. */
public class LoadLocalFilesTask extends AsyncTask<Void, Void, Void> {
	final LocalGalleryActivity activity;

	public LoadLocalFilesTask(LocalGalleryActivity activity) {
		this.activity = activity;
	}

	protected void onPreExecute() {
		activity.progressDialog.show();
	}

	protected Void doInBackground(Void... params) {
		activity.onPrepare();
		return null;
	}

	protected void onPostExecute(Void result) {
		activity.progressDialog.dismiss();
		activity.refreshGrid();
	}
}
