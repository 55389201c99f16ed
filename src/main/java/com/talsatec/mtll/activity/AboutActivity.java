package com.talsatec.mtll.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperActivity;
import com.talsatec.mtll.util.ChannelUtils;

/**
 * Screen showing the app version and three entries, each handled by its own listener class that
 * holds this activity.
 */
public class AboutActivity extends SuperActivity {

	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		versionText = (TextView) findViewById(R.id.version);
		// The version name is shown after a fixed Chinese caption.
		versionText.setText("软件版本：" + ChannelUtils.getVersionName(this));

		findViewById(R.id.help).setOnClickListener(
				new AboutFirstClickListener(this));
		findViewById(R.id.suggestion).setOnClickListener(
				new AboutSecondClickListener(this));
		findViewById(R.id.intention).setOnClickListener(
				new AboutThirdClickListener(this));
	}

}
