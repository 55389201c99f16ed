/*
 * Checks the Weibo row of the bind screen: it starts with the bound icon hidden, and tapping the
 * unbound icon swaps the two icons once the main looper has run.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** 绑定微博: each platform shows the icon of its bind state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class BindWeiboActivityTest {

	@Test
	public void bindingAPlatformShowsItsBoundIcon() {
		// Clearing the stored account first makes the test start unbound, whatever an earlier test
		// left in the shared SDK state.
		ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), SinaWeibo.NAME).removeAccount();
		BindWeiboActivity screen = Robolectric.setupActivity(BindWeiboActivity.class);
		assertEquals(View.GONE, screen.findViewById(R.id.sinaBoundIcon).getVisibility());

		screen.findViewById(R.id.sinaUnboundIcon).performClick();
		// Idling runs whatever the click posted to the main looper before the icons are checked.
		ShadowLooper.idleMainLooper();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.sinaBoundIcon).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.sinaUnboundIcon).getVisibility());
	}
}
