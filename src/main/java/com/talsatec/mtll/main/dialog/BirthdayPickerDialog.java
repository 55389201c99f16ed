/*
 * Wraps DatePickerDialog so callers work with 1-12 months in both directions.
 */
package com.talsatec.mtll.main.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;

/**
 * Date picker opened at once on the given birthday (month 1-12). A chosen date goes to the
 * handler as a message whose what is the id of the tapped view and whose obj is
 * int[] {year, month (1-12), day}.
 */
public class BirthdayPickerDialog {

	public BirthdayPickerDialog(Activity activity, final Handler handler, final View anchor, int year, int month,
			int day) {
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int y, int m, int d) {
				// DatePicker months are 0-based, so one is added back: picking May gives m = 4 and
				// sends {year, 5, day}.
				Message.obtain(handler, anchor.getId(), new int[] { y, m + 1, d }).sendToTarget();
			}
		}, year, month - 1, day);
		// Capped at the moment the dialog opens, so no future date can be picked.
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		dialog.show();
	}
}
