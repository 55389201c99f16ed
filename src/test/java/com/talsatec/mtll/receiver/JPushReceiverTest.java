/*
 * Checks what happens when a push notification is opened. JPushReceiver looks up the payload saved
 * in the default shared preferences under the message id and routes accordingly. A payload that
 * names a search goes through NotifyClickActivity to SearchListActivity, while a payload without a
 * search goes to the start page. The PushObject extra points at a local address on port 1.
 */
package com.talsatec.mtll.receiver;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.talsatec.mtll.activity.NotifyClickActivity;
import com.talsatec.mtll.activity.SearchListActivity;
import com.talsatec.mtll.activity.StartPageActivity;
import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class JPushReceiverTest {

	@Test
	public void anOpenedPushOpensTheSearchItNames() {
		Application app = RuntimeEnvironment.getApplication();
		// the payload fetched when the push arrived, kept under its message id
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("m1", "{\"type\":\"2\",\"mode\":\"0\",\"word\":\"猫\",\"data\":\"cats\"}").commit();
		// The receiver is called directly with the opened action, the message id whose payload was
		// stored above, and an extra JSON object.
		new JPushReceiver().onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
				.putExtra(JPushInterface.EXTRA_MSG_ID, "m1")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"PushObject\":\"http://127.0.0.1:1/push\"}"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(NotifyClickActivity.class.getName(), opened.getComponent().getClassName());

		NotifyClickActivity click = Robolectric.buildActivity(NotifyClickActivity.class, opened).setup().get();
		// Only the first activity that the click screen starts is inspected.
		Intent next = shadowOf(click).getNextStartedActivity();
		// with the app not running yet, the search waits behind the start page
		Intent search = StartPageActivity.class.getName().equals(next.getComponent().getClassName())
				? MTApplication.launchIntent : next;
		// A payload of type 2 with mode 0 is expected to open SearchListActivity with searchType
		// "data", the word as "text" and the data field passed on unchanged.
		assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("data", search.getStringExtra("searchType"));
		assertEquals("猫", search.getStringExtra("text"));
		assertEquals("cats", search.getStringExtra("data"));
	}

	@Test
	public void aPushWithoutASearchOpensTheStartPage() {
		Application app = RuntimeEnvironment.getApplication();
		// Type 1 carries no search fields, so the receiver itself is expected to start the start
		// page, with no NotifyClickActivity in between.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("m2", "{\"type\":\"1\"}").commit();
		new JPushReceiver().onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
				.putExtra(JPushInterface.EXTRA_MSG_ID, "m2")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"PushObject\":\"http://127.0.0.1:1/push\"}"));
		assertEquals(StartPageActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
