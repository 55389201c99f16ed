/*
 * Base screen whose constructor fetches the shared GotyeAPI instance into api; delegate starts
 * null.
 */
package com.talsatec.mtll.main.activity;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;

public class GotyeActivity extends BaseActivity {
	public GotyeAPI api;
	public GotyeDelegate delegate = null;

	public GotyeActivity() {
		super();
		api = GotyeAPI.getInstance();
	}

}
