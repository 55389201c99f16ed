/*
 * Lets the user type a piece of text and, for some callers, choose its alignment, then hands both
 * back to the caller as the activity result. onCreate reads the starting text, alignment and
 * layout id from the launching intent, wires the five buttons to onClick, and marks the button for
 * the incoming alignment as checked. onClick keeps alignType and the three button backgrounds in
 * step. On confirm it returns "input_words" and "align_type" with RESULT_OK. A delayed
 * TabSelectTask focuses the box and raises the keyboard, and VoiceResultListener copies every edit
 * into the text field.
 */
package com.talsatec.mtll.activity.deal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;

public class WordsInputActivity extends SuperActivity implements View.OnClickListener {

	private Button leftAlignButton;
	private Button rightAlignButton;
	private Button centerAlignButton;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Read on confirm and focused by TabSelectTask; it is package-private so the nested helper
	 * classes can reach it.
	 */
	AutoCompleteTextView inputView;
	/**
	 * Mirrors the box's whole content after each edit through VoiceResultListener; the confirm
	 * branch of onClick declares its own local of the same name and reads the box itself.
	 */
	String text="";
	/**
	 * Shown in the box only when the caller passes no non-empty input_words.
	 */
	private String initText;
	//initText初始文字
	private int alignType;
	//align_Type是初始文字的排列模式
	private int layoutId;

	@Override
	public void onClick(View arg0) {
		// Dispatches on the clicked view's id. Each align case stores a gravity and resets all
		// three backgrounds, so exactly one align button shows its checked icon.
		switch(arg0.getId()){

		case R.id.input_words_cancel_button://如果点击取消按钮，
			finish();
			break;
		case R.id.input_words_align_left://点击左对齐按钮
			// The onCreate switch matches this same combined LEFT|CENTER_VERTICAL value when it
			// marks the starting button, so the two places must change together.
			alignType = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			arg0.setBackgroundResource(R.drawable.ic_text_align_left_checked_icon);//改变按钮的背景图片。
			findViewById(R.id.input_words_align_center).setBackgroundResource(R.drawable.ic_text_align_center_icon);
			findViewById(R.id.input_words_align_right).setBackgroundResource(R.drawable.ic_text_align_right_icon);
			break;
		case R.id.input_words_align_center://点击中间对齐按钮
			alignType = Gravity.CENTER;
			arg0.setBackgroundResource(R.drawable.ic_text_align_center_checked_icon);
			findViewById(R.id.input_words_align_right).setBackgroundResource(R.drawable.ic_text_align_right_icon);
			findViewById(R.id.input_words_align_left).setBackgroundResource(R.drawable.ic_text_align_left_icon);
			break;
		case R.id.input_words_align_right:
			alignType = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			arg0.setBackgroundResource(R.drawable.ic_text_align_right_checked_icon);
			findViewById(R.id.input_words_align_center).setBackgroundResource(R.drawable.ic_text_align_center_icon);
			findViewById(R.id.input_words_align_left).setBackgroundResource(R.drawable.ic_text_align_left_icon);
			break;
		case R.id.input_words_confirm_button:
			// Trimmed, so input made only of spaces counts as empty and is refused below.
			String text = inputView.getText().toString().trim();
			if(text==null || text.length() <= 0){
				Toast warringToast = Toast.makeText(this, "你什么都没有写哦！", Toast.LENGTH_SHORT);
				warringToast.setGravity(Gravity.CENTER, 0, 0);
				warringToast.show();
				// Returns without finishing, so the screen stays open for more typing.
				return;
			}
			// With the dialog layout the align buttons are hidden, so whatever alignType came in
			// is replaced by CENTER before it is returned.
			if(R.layout.circle_dialog_words_input == layoutId)
				alignType = Gravity.CENTER;//设置对齐为中间对齐
			Intent data = new Intent();
			data.putExtra("input_words", text);//将输入的文字和对齐的模式返回
			data.putExtra("align_type", alignType);
			// The caller receives the trimmed text under input_words and the gravity int under
			// align_type.
			setResult(Activity.RESULT_OK,data);// 设置结果码
			finish();//结束Activity
			break;
		default:
			break;
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.circle_words_input);
		initText = getIntent().getStringExtra("init_text");
		// Defaults to CENTER when the caller passes no alignment.
		alignType = getIntent().getIntExtra("align_type", Gravity.CENTER);
		// Defaults to the dialog layout id. In that case the align buttons are hidden and the
		// result is always centred.
		layoutId = getIntent().getIntExtra("word_layoutid", R.layout.circle_dialog_words_input);
		inputView = (AutoCompleteTextView) findViewById(R.id.input_words_edit_text);
		String inputWords = getIntent().getStringExtra("input_words");
		// A non-empty input_words wins over init_text. For example, if input_words is null and
		// init_text is set, the box shows init_text.
		inputView.setText(inputWords == null || inputWords.length() == 0 ? initText : inputWords);
		confirmButton = (Button)  findViewById(R.id.input_words_confirm_button);
		confirmButton.setOnClickListener(this);
		cancelButton  = (Button)  findViewById(R.id.input_words_cancel_button);
		cancelButton.setOnClickListener(this);
		leftAlignButton   = (Button)  findViewById(R.id.input_words_align_left);
		leftAlignButton.setOnClickListener(this);
		centerAlignButton = (Button)  findViewById(R.id.input_words_align_center);
		centerAlignButton.setOnClickListener(this);
		rightAlignButton  = (Button)  findViewById(R.id.input_words_align_right);
		rightAlignButton.setOnClickListener(this);
		inputView.setSelection(inputView.length());//光标移到文字最后
		(new Handler()).postDelayed(new TabSelectTask(this), 200);//延迟200毫秒执行TabSelectTask类。
		// Marks the starting alignment. A value that matches none of the three combinations leaves
		// each button with the background the layout gives it.
		switch (alignType) {
		case Gravity.CENTER:
			findViewById(R.id.input_words_align_center).setBackgroundResource(R.drawable.ic_text_align_center_checked_icon);
			findViewById(R.id.input_words_align_left).setBackgroundResource(R.drawable.ic_text_align_left_icon);
			findViewById(R.id.input_words_align_right).setBackgroundResource(R.drawable.ic_text_align_right_icon);
			break;
		case  Gravity.LEFT|Gravity.CENTER_VERTICAL:
			findViewById(R.id.input_words_align_left).setBackgroundResource(R.drawable.ic_text_align_left_checked_icon);
			findViewById(R.id.input_words_align_center).setBackgroundResource(R.drawable.ic_text_align_center_icon);
			findViewById(R.id.input_words_align_right).setBackgroundResource(R.drawable.ic_text_align_right_icon);
			break;
		case Gravity.RIGHT|Gravity.CENTER_VERTICAL:
			findViewById(R.id.input_words_align_left).setBackgroundResource(R.drawable.ic_text_align_left_icon);
			findViewById(R.id.input_words_align_center).setBackgroundResource(R.drawable.ic_text_align_center_icon);
			findViewById(R.id.input_words_align_right).setBackgroundResource(R.drawable.ic_text_align_right_checked_icon);
			break;
		default:
			break;
		}
		// The align row is shown or hidden only by comparing layoutId with the dialog layout.
		if(R.layout.circle_dialog_words_input == layoutId){
			findViewById(R.id.input_words_align_left).setVisibility(View.GONE);
			findViewById(R.id.input_words_align_center).setVisibility(View.GONE);
			findViewById(R.id.input_words_align_right).setVisibility(View.GONE);
		}else{
			findViewById(R.id.input_words_align_left).setVisibility(View.VISIBLE);
			findViewById(R.id.input_words_align_center).setVisibility(View.VISIBLE);
			findViewById(R.id.input_words_align_right).setVisibility(View.VISIBLE);
		}
		// Added after setText, so the initial content does not pass through the listener and text
		// stays empty until the user edits.
		inputView.addTextChangedListener(new VoiceResultListener(this));
	}
	

	/** Brings the keyboard up for the text box once the screen is shown. */
	static class TabSelectTask implements Runnable {
		private final WordsInputActivity activity;

		TabSelectTask(WordsInputActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the main thread 200 ms after onCreate posts it. Focus is requested first because
		 * showSoftInput works on the focused view.
		 */
		public void run() {
			activity.inputView.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
			// getSystemService may return null; the keyboard request is then skipped.
			if (imm != null) {
				imm.showSoftInput(activity.inputView, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/** Keeps text in step with what is typed (or spoken) into the box. */
	static class VoiceResultListener implements TextWatcher {
		private final WordsInputActivity activity;

		VoiceResultListener(WordsInputActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Copies the whole current content, not just the changed part, into the activity's
			// text field.
			activity.text = s.toString();
		}
	}
}
