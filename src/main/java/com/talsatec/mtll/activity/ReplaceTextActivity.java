/*
 * Edits a piece of text for the caller and returns it as a result. The start intent supplies the
 * initial text and the limit inputMax. While the user types, a watcher updates a counter and an
 * over-limit hint. Confirm refuses text over the limit, or else returns it under "repalceText"
 * with RESULT_OK; cancel finishes without setting a result.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.view.VoiceDialog;

public class ReplaceTextActivity extends SuperActivity {
	
	private Button confirmButton;
	private Button cancelButton;
	
	AutoCompleteTextView textInput;
	/**
	 * From inputMax; 0 or less, including a missing extra, means no limit, since both confirm and
	 * the watcher check maxLength > 0.
	 */
	int maxLength;
	TextView counterView;
	TextView hintView;
	TextView titleView;
	LinearLayout inputContainer;
	
	Toast toast;
	VoiceDialog loadingDialog;
	
	String originalText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.replace_text);
		
		textInput = (AutoCompleteTextView)findViewById(R.id.text_input);
		counterView = (TextView)findViewById(R.id.input_counter);
		hintView = (TextView)findViewById(R.id.input_hint);
		inputContainer = (LinearLayout)findViewById(R.id.input_layout);
		titleView = (TextView)findViewById(R.id.input_title);

		maxLength = getIntent().getIntExtra("inputMax", 0);
		// Stays at 0 even when initial text is set below, because the watcher is added only at the
		// end of onCreate; the count updates on the first edit.
		counterView.setText("0/" + maxLength);
		
		String text = getIntent().getStringExtra("text");
		if(text != null && text.length() > 0){
			textInput.setText(text);
		}
		
		confirmButton = (Button)findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(new ConfirmClickListener(this));
		cancelButton = (Button)findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		
		final long delay = 200;
		// The keyboard is requested 200 ms later, after the window has had time to come up.
		new Handler().postDelayed(new ShowInputTask(this), delay);
		
		// Puts the cursor at the end of any initial text.
		textInput.setSelection(textInput.length());
		findViewById(R.id.clear_btn).setOnClickListener(new ClearClickListener(this));
		
		textInput.addTextChangedListener(new ReplaceTextWatcher(this));
	}
	

	/** Returns the words under "repalceText" (the key the editors read); over the limit they are refused. */
	static class ConfirmClickListener implements View.OnClickListener {
		private final ReplaceTextActivity activity;

		ConfirmClickListener(ReplaceTextActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			String text = activity.textInput.getText().toString();
			// For example, with a limit of 10, 12 characters show the toast and the screen stays
			// open; a limit of 0 accepts any length.
			if (activity.maxLength > 0 && text.length() > activity.maxLength) {
				Toast.makeText(activity, "最多输入" + activity.maxLength + "个字", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("repalceText", text);
			activity.setResult(RESULT_OK, intent);
			activity.finish();
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		private final ReplaceTextActivity activity;

		CancelClickListener(ReplaceTextActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// No setResult is called, so the caller gets RESULT_CANCELED.
			activity.finish();
		}
	}

	static class ClearClickListener implements View.OnClickListener {
		private final ReplaceTextActivity activity;

		ClearClickListener(ReplaceTextActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Clearing fires the watcher, which resets the counter to 0 and hides the hint.
			activity.textInput.setText("");
		}
	}

	/** Brings the keyboard up for the text box. */
	static class ShowInputTask implements Runnable {
		private final ReplaceTextActivity activity;

		ShowInputTask(ReplaceTextActivity activity) {
			this.activity = activity;
		}

		public void run() {
			activity.textInput.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(activity.textInput, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/** Counts the words against the limit; the hint shows while they are over it. */
	static class ReplaceTextWatcher implements TextWatcher {
		private final ReplaceTextActivity activity;

		ReplaceTextWatcher(ReplaceTextActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			activity.counterView.setText(s.length() + "/" + activity.maxLength);
			// For example, with a limit of 5, a length of 6 shows the hint; INVISIBLE keeps the
			// hint's space, so the layout does not shift.
			boolean over = activity.maxLength > 0 && s.length() > activity.maxLength;
			activity.hintView.setVisibility(over ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
