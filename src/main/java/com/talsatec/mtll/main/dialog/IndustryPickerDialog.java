/*
 * Builds the name list from IndustryCodes and converts between 1-based codes and 0-based list rows
 * in both directions.
 */
package com.talsatec.mtll.main.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.talsatec.mtll.main.constant.IndustryCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the industries (codes 1, 2, ... as long as IndustryCodes names them) opened at once with
 * the current one checked. A pick goes to the handler as a message whose what is the id of the
 * tapped view and whose arg1 is the industry code.
 */
public class IndustryPickerDialog {

	public IndustryPickerDialog(Activity activity, final View anchor, final Handler handler, int industry) {
		List<String> names = new ArrayList<String>();
		// The loop stops at the first code whose name is empty. With the current table that is
		// code 18, so codes 1 to 17 are listed.
		for (int code = 1; !TextUtils.isEmpty(IndustryCodes.getName(code)); code++) {
			names.add(IndustryCodes.getName(code));
		}
		// The code becomes a 0-based row to check: code 3 checks the third row, and code 0 gives
		// -1, so no row is checked.
		new AlertDialog.Builder(activity).setSingleChoiceItems(names.toArray(new String[0]), industry - 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The row goes back to a code: the third row (which = 2) sends arg1 3, and
						// arg2 is always 0.
						Message.obtain(handler, anchor.getId(), which + 1, 0).sendToTarget();
						dialog.dismiss();
					}
				}).show();
	}
}
