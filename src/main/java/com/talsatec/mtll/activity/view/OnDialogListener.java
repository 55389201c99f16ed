/*
 * Called after the sheet has already been dismissed, once per tap.
 */
package com.talsatec.mtll.activity.view;

/** Told which button of a SaveDialog was tapped, by the name it has in the dialog ("btn_save", "btn_share_to_qq"...). */
public interface OnDialogListener {
	void onDialogClick(String button);
}
