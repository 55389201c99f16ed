/*
 * Shows a screen titled for downloading a QR code, hands the image view and a fixed picture
 * address to com.e.a.b.f.a().a, and closes when its back button is tapped.
 */
package com.talsatec.mtll.personal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.activity.BaseActivity;

public class QrCodeActivity extends BaseActivity {
	private TextView backView;
	private TextView titleView;
	private ImageView qrImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cl_item_profile_qr_code);
		backView = (TextView) findViewById(R.id.ci_top_left_button_view);
		titleView = (TextView) findViewById(R.id.ci_top_title_view);
		qrImageView = (ImageView) findViewById(R.id.cl_profile_qr_code);
		
		backView.setVisibility(View.VISIBLE);
		titleView.setText("下载二维码");
		// The address is fixed and the same for every user, unlike the per-user code path in
		// AddFriendActivity.
		com.e.a.b.f.a().a("http://sns.chatapp.example/mldl.png", qrImageView);
		backView.setOnClickListener(new QrCodeClickListener(this));
	}

	/** Back. */
	static class QrCodeClickListener implements View.OnClickListener {
		private final QrCodeActivity activity;

		QrCodeClickListener(QrCodeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Finishes without setting a result.
			activity.finish();
		}
	}
}
