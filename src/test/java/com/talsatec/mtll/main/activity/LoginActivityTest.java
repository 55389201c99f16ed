/*
 * Drives sign-in end to end. MainActivity's me tab starts LoginActivity for a result, and
 * LoginActivity's item signs the user in through UserManager, starts GotyeService and sets
 * RESULT_OK. Handing that result back to MainActivity refreshes the name on the tab. UserManager
 * is initialised and logged out first, so the tab opens with its signed-out label.
 */
package com.talsatec.mtll.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.service.GotyeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Signing in from the "me" tab: the platform account (stubs/sharesdk.properties) becomes the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void signingInShowsTheUserOnTheMeTab() throws Exception {
		UserManager.init(RuntimeEnvironment.getApplication());
		UserManager.logout();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.personal_radio_button).performClick();
		// Runs what the tab click posted to the main looper before personalFragment's view is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		TextView name = (TextView) main.personalFragment.getView().findViewById(R.id.name);
		assertEquals("未登录", name.getText().toString());

		main.personalFragment.getView().findViewById(R.id.ll_mine_layout).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), opened.intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened.intent).setup().get();
		// Drops services started during setup, so the check below only sees services started by
		// the sign-in click.
		shadowOf(login).clearStartedServices();
		login.findViewById(R.id.personal_qq_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The sign-in has finished by the time the looper is idle, so the result code, the started
		// service and the current user can all be read at once.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getAllStartedServices().stream()
				.anyMatch(i -> GotyeService.class.getName().equals(i.getComponent().getClassName())));
		assertEquals("qq10001", UserManager.getCurrentUser().getUserId());
		// Robolectric does not pass the result between the two activities, so it is delivered to
		// MainActivity by hand. The TextView captured earlier then shows the new name.
		shadowOf(main).receiveResult(opened.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("mtll_tester", name.getText().toString());
	}
}
