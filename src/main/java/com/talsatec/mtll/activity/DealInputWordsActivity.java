/*
 * Dialog-style screen for typing a text and picking its alignment, returning both to the caller.
 * The starting text and alignment come from the "input_words" and "align_type" extras, where 1, 2
 * and 3 match the left, centre and right buttons and 2 is the default. Each alignment button
 * stores its code and re-skins all three buttons so that only one shows as selected. OK returns
 * the text and code with RESULT_OK, but only for non-empty text. The close button and taps on the
 * root finish without setting a result, so the caller gets RESULT_CANCELED; the keyboard is raised
 * shortly after start.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.ContentHolder;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class DealInputWordsActivity extends SuperActivity implements View.OnClickListener {
	
	EditText wordsInput;
	private Button okButton;
	private Button closeButton;
	
	private Button alignLeftButton;
	private Button alignCenterButton;
	private Button alignRightButton;
	
	ContentHolder inputHelper;
	
	/**
	 * Alignment code sent back; a value other than 1 to 3 highlights no button but is still
	 * returned unchanged.
	 */
	private int alignType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_input_words);
		
		alignType = getIntent().getIntExtra("align_type", 2);
		
		wordsInput = (EditText) findViewById(R.id.input_text_words);
		// A missing extra leaves the field empty.
		wordsInput.setText(getIntent().getStringExtra("input_words"));
		
		okButton = (Button) findViewById(R.id.input_ok);
		okButton.setOnClickListener(this);
		
		closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		
		alignLeftButton = (Button) findViewById(R.id.input_draw_align_left);
		alignLeftButton.setOnClickListener(this);
		
		alignCenterButton = (Button) findViewById(R.id.input_draw_align_center);
		alignCenterButton.setOnClickListener(this);
		
		alignRightButton = (Button) findViewById(R.id.input_draw_align_right);
		alignRightButton.setOnClickListener(this);		
		
		// Puts the cursor after any text passed in, so typing appends to it.
		wordsInput.setSelection(wordsInput.length());
		
		View root = findViewById(R.id.input_words_root);
		root.setOnClickListener(new CloseClickListener(this));
		
		// showSoftInput needs the field focused in a window that is already shown, which is not
		// yet the case during onCreate, hence the 200 ms delay.
		new Handler().postDelayed(new ShowKeyboardRunnable(this), 200);
		
		// Uses the same skin for each code as the alignment cases in onClick; both places must
		// change together.
		switch(alignType)
		{
			case 1:
				findViewById(R.id.input_draw_align_left).setBackgroundResource(R.drawable.bg_img_draw_align_left_selected);
				findViewById(R.id.input_draw_align_center).setBackgroundResource(R.drawable.bg_img_draw_align_center);
				findViewById(R.id.input_draw_align_right).setBackgroundResource(R.drawable.bg_img_draw_align_right);
				break;
			case 2:
				findViewById(R.id.input_draw_align_left).setBackgroundResource(R.drawable.bg_img_draw_align_left);
				findViewById(R.id.input_draw_align_center).setBackgroundResource(R.drawable.bg_img_draw_align_center_selected);
				findViewById(R.id.input_draw_align_right).setBackgroundResource(R.drawable.bg_img_draw_align_right);
				break;				
			case 3:
				findViewById(R.id.input_draw_align_left).setBackgroundResource(R.drawable.bg_img_draw_align_left);
				findViewById(R.id.input_draw_align_center).setBackgroundResource(R.drawable.bg_img_draw_align_center);
				findViewById(R.id.input_draw_align_right).setBackgroundResource(R.drawable.bg_img_draw_align_right_selected);
				break;				
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.input_ok:
				
				String str = wordsInput.getText().toString();
				// Empty text keeps the dialog open and shows a centred toast instead of returning.
				if (str != null && str.length() > 0) {
					Intent intent = new Intent();
					intent.putExtra("input_words", str);
					intent.putExtra("align_type", alignType);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast toast = Toast.makeText(DealInputWordsActivity.this, R.string.alert_content_null, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				
				break;
				
			// Finishes without a result, so the caller receives RESULT_CANCELED.
			case R.id.close_button:
				
				finish();
				
				break;
				
			// Each alignment case stores its code, gives the tapped button the selected skin and
			// sets the plain skin on the other two.
			case R.id.input_draw_align_left:
				alignType = 1;
				v.setBackgroundResource(R.drawable.bg_img_draw_align_left_selected);
				findViewById(R.id.input_draw_align_center).setBackgroundResource(R.drawable.bg_img_draw_align_center);
				findViewById(R.id.input_draw_align_right).setBackgroundResource(R.drawable.bg_img_draw_align_right);
				break;
				
			case R.id.input_draw_align_center:
				alignType = 2;
				v.setBackgroundResource(R.drawable.bg_img_draw_align_center_selected);
				findViewById(R.id.input_draw_align_left).setBackgroundResource(R.drawable.bg_img_draw_align_left);
				findViewById(R.id.input_draw_align_right).setBackgroundResource(R.drawable.bg_img_draw_align_right);
				break;
				
			case R.id.input_draw_align_right:
				alignType = 3;
				v.setBackgroundResource(R.drawable.bg_img_draw_align_right_selected);
				findViewById(R.id.input_draw_align_center).setBackgroundResource(R.drawable.bg_img_draw_align_center);
				findViewById(R.id.input_draw_align_left).setBackgroundResource(R.drawable.bg_img_draw_align_left);
				break;				
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}	
	/** A tap outside the dialog's content closes it unanswered. */
	static class CloseClickListener implements View.OnClickListener {
		private final DealInputWordsActivity activity;

		CloseClickListener(DealInputWordsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	static class ShowKeyboardRunnable implements Runnable {
		private final DealInputWordsActivity activity;

		ShowKeyboardRunnable(DealInputWordsActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// The field is focused first because the input method shows the keyboard only for the
			// focused view.
			activity.wordsInput.requestFocus();
			((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(activity.wordsInput, 0);
		}
	}
}
