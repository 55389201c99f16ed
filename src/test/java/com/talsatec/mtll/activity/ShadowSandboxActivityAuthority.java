/*
 * Provides Robolectric shadows that let tab-based activities run real framework code. The sandbox
 * check answers false, so LocalActivityManager can start tab content. The empty nested shadows
 * name TabHost, TabSpec, ActivityGroup and TabActivity as shadowed without overriding any of their
 * methods.
 */
package com.talsatec.mtll.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets LocalActivityManager (TabActivity content) start activities under Robolectric: the SDK 35
 * ActivityThread asks whether the intent is an SDK-sandbox activity through a system context and a
 * package-manager call Robolectric does not have. No activity of this app is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Answering false for every intent sends each start down the ordinary activity path.
		return false;
	}

	/**
	 * TabHost and TabActivity run their real code: Robolectric's own shadows only record the tab specs (no
	 * indicators, no content started) and hand out a detached TabHost and an unset current activity.
	 * Tests take shadowOf((Activity) tabActivity): the TabActivity overload casts to Robolectric's shadow.
	 */
	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	/**
	 * ShadowRealTabActivity extends this class so the shadow hierarchy follows TabActivity
	 * extending ActivityGroup, and it extends ShadowActivity so the activity shadow calls keep
	 * working.
	 */
	@Implements(android.app.ActivityGroup.class)
	public static class ShadowRealActivityGroup extends ShadowActivity {
	}

	@Implements(android.app.TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowRealActivityGroup {
	}
}
