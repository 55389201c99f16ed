/*
 * Saves a password the user types to the file at PathUtils.getPasswordPath, then closes the
 * screen.
 */
package com.talsatec.mtll.privatechat.activity;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.BaseActivity;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

public class SetPWActivity extends BaseActivity {

	private TextView titleView;
	private TextView backButton;
	private TextView saveButton;
	private EditText passwordInput;

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.IDR_HEAD_BACK:

			finish();

			break;
		case R.id.IDR_HEAD_CREATE:
			Editable p = passwordInput.getText();
			// Blank or whitespace-only input is ignored and the screen stays open.
			if (p == null || p.toString().trim().length() == 0) {

			} else {
				// The trimmed text is written in the platform's default charset, and the screen
				// closes only after the write call returns.
				FileUtils.writeBytes(p.toString().trim().getBytes(),
						PathUtils.getPasswordPath());

				finish();
			}

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_pw_layout);

		titleView = (TextView) this.findViewById(R.id.IDR_TITLE);
		backButton = (TextView) this.findViewById(R.id.IDR_HEAD_BACK);
		backButton.setOnClickListener(this);

		saveButton = (TextView) this.findViewById(R.id.IDR_HEAD_CREATE);
		saveButton.setOnClickListener(this);

		passwordInput = (EditText) this.findViewById(R.id.input);

		backButton.setVisibility(View.VISIBLE);
		titleView.setText("口令设置");

		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("保存口令");
	}
}
