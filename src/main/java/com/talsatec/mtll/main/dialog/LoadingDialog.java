/*
 * A fixed loading dialog whose style and layout come from resources; callers show and dismiss it
 * themselves.
 */
package com.talsatec.mtll.main.dialog;

import android.app.Dialog;
import android.content.Context;

import com.talsatec.mtll.R;

/**
 * Small borderless dialog with a spinner and "加载中...", shown while a screen waits for the
 * network or a file job. Back dismisses it unless the screen calls setCancelable(false).
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.widgets_loading_dialog);
		setContentView(R.layout.widgets_loading_dialog);
		// Taps outside the dialog do not close it, so only Back, or the screen itself, ends the
		// wait.
		setCanceledOnTouchOutside(false);
	}
}
