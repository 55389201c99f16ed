/*
 * JavaScript bridge for the notice web page: when the page calls fansToQQGroup, joining the QQ
 * group is handed to QQGroupHelper together with the hosting WebsiteActivity.
 */
package com.talsatec.mtll.nativecode;

import android.webkit.JavascriptInterface;

import com.talsatec.mtll.activity.notice.WebsiteActivity;
import com.talsatec.mtll.helper.QQGroupHelper;

public class NoticeWebsiteMethodForJS {

	private WebsiteActivity websiteActivity;
	
	public NoticeWebsiteMethodForJS(WebsiteActivity websiteActivity) {
		this.websiteActivity = websiteActivity;
	}
	
	/**
	 * 公告页粉丝入群
	 */
	@JavascriptInterface
	public void fansToQQGroup() {
		QQGroupHelper.joinGroup(websiteActivity);
	}
}
