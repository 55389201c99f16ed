/*
 * Runs a Runnable on a new thread while a spinner dialog blocks the screen, then hides the dialog
 * on the handler's thread. The job does not get the dialog or the handler, so it must post its own
 * results.
 */
package com.talsatec.mtll.view.crop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

/**
 * Runs a crop screen's slow job (decoding, cropping, saving) on a worker thread behind a
 * non-cancellable progress dialog; the dialog goes away through the screen's handler once the job
 * has returned.
 */
public class LoadingUtils {

	public static void runWithProgress(Activity activity, String message, Runnable job, Handler handler) {
		// Shown indeterminate and not cancelable, so the user waits until the job returns.
		ProgressDialog dialog = ProgressDialog.show(activity, null, message, true, false);
		new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
	}

	static class BackgroundJob implements Runnable {
		private final Activity activity;
		private final Runnable job;
		private final ProgressDialog dialog;
		private final Handler handler;

		BackgroundJob(Activity activity, Runnable job, ProgressDialog dialog, Handler handler) {
			this.activity = activity;
			this.job = job;
			this.dialog = dialog;
			this.handler = handler;
		}

		public void run() {
			try {
				job.run();
			} finally {
				handler.post(new Runnable() {
					public void run() {
						// Skips dismissal if the dialog is already gone or the activity is
						// finishing.
						if (dialog.isShowing() && !activity.isFinishing()) {
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
}
