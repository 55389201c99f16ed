/*
 * Base fragment that reports page start and end to the analytics agent under pageName, and shows
 * or hides its view along with its menu visibility.
 */
package com.talsatec.mtll.app;

import android.support.v4.app.Fragment;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

public class SuperFragment extends Fragment {

	public String pageName = "";

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(pageName);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Before onCreateView there is no view to hide.
		if(getView() != null)
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
	}
}
