/*
 * Places a WebpageFragment in the ad content area and calls its setFinishOnClose. It then asks the
 * fragment to load the ad named by the intent's adId and timestamp extras. Loading is skipped when
 * either extra is missing and so left at its default of -1.
 */
package com.talsatec.mtll.adt;

import android.os.Bundle;
import com.talsatec.mtll.R;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class AdWebShowActivity extends FragmentActivity {

	private int adId = -1;
	private long timestamp = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903201);

		this.adId = this.getIntent().getIntExtra("adId", -1);
		this.timestamp = this.getIntent().getLongExtra("timestamp", -1);

		WebpageFragment webpage = new WebpageFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.fly_content_ad_view, webpage);
		transaction.commit();
		webpage.setFinishOnClose();
		if (this.adId != -1 && this.timestamp != -1) {
			webpage.load(this.adId, this.timestamp);
		}
	}

}
