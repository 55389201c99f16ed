/*
 * A subclass sets showTitleBar before onCreate, then calls setContentView, which looks up the
 * three title-bar views once the layout is inflated. It overrides onClick, which does nothing
 * here. md5 is static, so it can sign requests without an activity instance.
 */
package com.talsatec.mtll.main.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

/**
 * Base of the social screens: title-bar fields that the subclasses bind, the request time stamp and signature
 * (md5 of user id + time stamp + user id) that the server calls carry, and the birthday formats.
 */
public class BaseActivity extends FragmentActivity implements OnClickListener {

	/** Time stamp sent as "ts" beside each signed request. */
	public SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Each activity gets its own format instances; they are plain fields that a subclass may use
	 * or replace.
	 */
	public SimpleDateFormat sdf_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	public SimpleDateFormat sdf_BIRTHDAY = new SimpleDateFormat("yyyy-MM-dd");

	/** Subclasses set this to false before super.onCreate to drop the window title. */
	protected boolean showTitleBar = true;

	protected TextView titleText;
	protected TextView titleView;
	protected TextView rightButton;
	protected TextView backButton;
	protected TextView titleRightButton;
	protected TextView titleBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate and before any content is set,
		// because Android accepts it only before the window's content is added.
		if (!showTitleBar) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
	}

	/** Binds the title-bar fields to the layout's title bar (R.layout.comic_title_bar), where it has one. */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each pair of fields points to the same view; they stay null when the layout has no view
		// with that id.
		titleText = titleView = (TextView) findViewById(com.talsatec.mtll.R.id.title_text);
		backButton = titleBackButton = (TextView) findViewById(com.talsatec.mtll.R.id.title_left_button);
		rightButton = titleRightButton = (TextView) findViewById(com.talsatec.mtll.R.id.title_right_button);
	}

	@Override
	public void onClick(View v) {
	}

	/** Lower-case hex MD5 of the UTF-8 bytes of text. */
	public static String md5(String text) {
		try {
			// Text is hashed as UTF-8, so the same string gives the same digest on every device.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask after the shift drops the sign extension. For example, byte -1 (0xff)
				// gives 15 and 15, which is written as "ff"; Character.forDigit gives lower-case
				// letters.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (Exception e) {
			// Java always provides MD5 and UTF-8, so this only turns the checked exceptions into
			// an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
