/*
 * Shows an input screen for adding a hot word. onCreate binds the input box and hides the hint
 * once the application's usage count exceeds 3, so counts 0 to 3 keep it visible and 4 hides it.
 * It attaches the search and history listeners, then posts DelayedShowRunnable to run 200 ms later
 * on a Handler bound to the UI thread.
 */
package com.talsatec.mtll.activity.adt;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperActivity;

public class AddHotWordActivity extends SuperActivity {

	private TextView hintView;
	AutoCompleteTextView searchInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adt_add_hotword);

		searchInput = (AutoCompleteTextView) findViewById(R.id.adt_add_hotword_input_box);

		hintView = (TextView) findViewById(R.id.adt_add_hotword_hint_view);
		boolean isHintMsgShown = MTApplication.getInstance().getUsageCount() > 3;
		if (isHintMsgShown) {
			hintView.setVisibility(View.GONE);
		}

		findViewById(R.id.adt_add_hotword_search_btn).setOnClickListener(
				new SearchClickListener(this));

		findViewById(R.id.adt_add_hotword_history_btn).setOnClickListener(
				new HistoryClickListener(this));

		new Handler().postDelayed(new DelayedShowRunnable(this), 200);
	}

}
