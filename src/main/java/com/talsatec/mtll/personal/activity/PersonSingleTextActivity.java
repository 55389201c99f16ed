/*
 * Edits one text value for a caller. The "type" extra picks the single-line editor for 0 and the
 * multi-line one for any other value, "string" fills it, and the keyboard is raised on create and
 * on every resume. Save returns the trimmed text and the type; back finishes without a result.
 */
package com.talsatec.mtll.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.mtll.activity.parent.SuperActivity;

public class PersonSingleTextActivity extends SuperActivity {

	/**
	 * Holds -1 until onCreate reads the extra, which defaults to 0 (single line).
	 */
	int type = -1;
	EditText singleLineEdit, multiLineEdit;
	private TextView backButton, saveButton;
	InputMethodManager inputMethodManager;
	/**
	 * Can become null from getStringExtra; the checks in onCreate turn null into an empty field.
	 */
	private String initialText = "";

	/**
	 * SHOW_FORCED keeps the keyboard up until it is hidden explicitly; both exit listeners call
	 * hideKeyboard before finishing.
	 */
	private void showKeyboard(EditText editText) {
		// 设置可获得焦点
		editText.setFocusable(true);
		// 调用系统输入法
		inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	// 单行输入框失去焦点并收起输入法
	static void hideKeyboard(PersonSingleTextActivity activity) {
		activity.singleLineEdit.clearFocus();
		activity.inputMethodManager.hideSoftInputFromWindow(activity.singleLineEdit.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window rejects the feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(2130903061);
		Intent intent = getIntent();

		type = intent.getIntExtra("type", 0);
		initialText = intent.getStringExtra("string");

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		singleLineEdit = (EditText) findViewById(2131230897);
		multiLineEdit = (EditText) findViewById(2131230898);

		backButton = (TextView) findViewById(2131230813);
		saveButton = (TextView) findViewById(2131230896);
		// 单行
		if (type == 0) {
			multiLineEdit.setVisibility(View.GONE);
			singleLineEdit.setVisibility(View.VISIBLE);
			showKeyboard(singleLineEdit);
			singleLineEdit.setText((initialText == null) || (initialText.equals("")) ? "" : initialText);// 设置初始值
			CharSequence text = singleLineEdit.getText();
			// Puts the cursor after the last character of the initial text; an empty text puts it
			// at 0.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

		} else {
			// 多行
			singleLineEdit.setVisibility(View.GONE);
			multiLineEdit.setVisibility(View.VISIBLE);
			multiLineEdit.setText((initialText == null) || (initialText.equals("")) ? "" : initialText);
			showKeyboard(multiLineEdit);

			CharSequence text = multiLineEdit.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

		}

		saveButton.setOnClickListener(new SaveClickListener(this));
		backButton.setOnClickListener(new BackClickListener(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks for the keyboard again on every resume, for the editor chosen by type.
		if (type == 0)
			showKeyboard(singleLineEdit);
		else
			showKeyboard(multiLineEdit);
	}


	/** Save: the text goes back with its type as "single_text" and "type". */
	static class SaveClickListener implements View.OnClickListener {
		private final PersonSingleTextActivity activity;

		SaveClickListener(PersonSingleTextActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Reads the editor that type made visible in onCreate.
			EditText edit = activity.type == 0 ? activity.singleLineEdit : activity.multiLineEdit;
			hideKeyboard(activity);
			Intent intent = new Intent();
			// trim drops leading and trailing whitespace, so a text of only spaces comes back
			// empty.
			intent.putExtra("single_text", edit.getText().toString().trim());
			intent.putExtra("type", activity.type);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}

	/** Back: closes without an answer. */
	static class BackClickListener implements View.OnClickListener {
		private final PersonSingleTextActivity activity;

		BackClickListener(PersonSingleTextActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// No setResult call, so the caller receives RESULT_CANCELED.
			hideKeyboard(activity);
			activity.finish();
		}
	}
}
