package com.talsatec.mtll.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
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
		// Must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.replace_text);
		
		textInput = (AutoCompleteTextView)findViewById(R.id.text_input);
		counterView = (TextView)findViewById(R.id.input_counter);
		hintView = (TextView)findViewById(R.id.input_hint);
		inputContainer = (LinearLayout)findViewById(R.id.input_layout);
		titleView = (TextView)findViewById(R.id.input_title);

		// A missing "inputMax" gives 0, so the counter reads "0/0". It starts at 0 even with
		// prefilled text, because the text watcher is added last and setText below does not
		// trigger it.
		maxLength = getIntent().getIntExtra("inputMax", 0);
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
		// Input is shown 200 ms later, once the layout is attached.
		new Handler().postDelayed(new ShowInputTask(this), delay);
		
		// Places the caret after any prefilled text.
		textInput.setSelection(textInput.length());
		findViewById(R.id.clear_btn).setOnClickListener(new ClearClickListener(this));
		
		textInput.addTextChangedListener(new ReplaceTextWatcher(this));
	}
	
}
