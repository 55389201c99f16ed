package com.talsatec.mtll.nativecode;

import com.talsatec.mtll.activity.notice.WebsiteActivity;
import com.talsatec.mtll.c.QQGroupHelper;

public class NoticeWebsiteMethodForJS {

	private WebsiteActivity websiteActivity;
	
	public NoticeWebsiteMethodForJS(WebsiteActivity websiteActivity) {
		this.websiteActivity = websiteActivity;
	}
	
	/**
	 * 公告页粉丝入群
	 */
	public void fansToQQGroup() {
		QQGroupHelper.joinGroup(websiteActivity);
	}
}
