/*
 * Hosts an ApkDownloadFragment in the ad content area and passes it the ad id, timestamp and hid
 * from the launching intent. The fragment is started only when all three extras are present.
 * Pressing back sets the fragment's shared cancelled flag, so a running download stops at its next
 * read.
 */
package com.talsatec.mtll.adt;

import android.os.Bundle;
import com.talsatec.mtll.R;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

public class APKDownActivity extends FragmentActivity {

	private int adId = -1;
	private long timestamp = -1;
	private int hid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903201);

		this.adId = this.getIntent().getIntExtra("adId", -1);
		this.timestamp = this.getIntent().getLongExtra("timestamp", -1);
		this.hid = this.getIntent().getIntExtra("hid", -1);

		ApkDownloadFragment webpage = new ApkDownloadFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.fly_content_ad_view, webpage);
		transaction.commit();
		webpage.setFinishOnExit();
		// A missing extra stays at its default of -1, and then nothing is loaded.
		if (this.adId != -1 && this.timestamp != -1 && this.hid != -1) {
			webpage.start(this.adId, this.timestamp, this.hid);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ApkDownloadFragment.cancelled = true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
