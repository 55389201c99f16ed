/*
 * Shows the app's version and wires the about screen's three rows to their actions: the guide
 * pages, the feedback screen and a mail draft. Each row has its own static listener that holds the
 * activity, and each click only starts another screen or app.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.util.ChannelUtils;
import com.umeng.fb.FeedbackAgent;

public class AboutActivity extends SuperActivity {

	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_app);

		versionText = (TextView) findViewById(R.id.version);
		// The version name comes from ChannelUtils and is appended to a fixed label, so the view
		// always shows the label even if the name is empty.
		versionText.setText("软件版本：" + ChannelUtils.getVersionName(this));

		findViewById(R.id.help).setOnClickListener(
				new AboutFirstClickListener(this));
		findViewById(R.id.suggestion).setOnClickListener(
				new AboutSecondClickListener(this));
		findViewById(R.id.intention).setOnClickListener(
				new AboutThirdClickListener(this));
	}

	// Help row: opens the guide pages as the settings screen does.
	static class AboutFirstClickListener implements View.OnClickListener {
		final AboutActivity activity;

		AboutFirstClickListener(AboutActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			Intent intent = new Intent(activity, GuidePageActivity.class);
			// With from_setting true, GuidePageActivity shows all its pages and closes back here
			// instead of opening the main screen.
			intent.putExtra("from_setting", true);
			activity.startActivity(intent);
		}
	}

	// Suggestion row: the feedback screen.
	static class AboutSecondClickListener implements View.OnClickListener {
		final AboutActivity activity;

		AboutSecondClickListener(AboutActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// A new agent is made on each click and synced before its feedback screen is started.
			FeedbackAgent agent = new FeedbackAgent(activity);
			agent.sync();
			agent.startFeedbackActivity();
		}
	}

	// Intention (cooperation) row: a mail to the makers.
	static class AboutThirdClickListener implements View.OnClickListener {
		final AboutActivity activity;

		AboutThirdClickListener(AboutActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// ACTION_SENDTO with a bare mailto: URI offers only mail apps; no recipient is filled
			// in, only the subject.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, "合作意向");
			// With no app to handle the intent, startActivity throws, and the catch drops it so
			// the click has no effect.
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

}
