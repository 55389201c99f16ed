/*
 * Object handed to a WebView so page JavaScript can call initShare. Both overloads only forward to
 * the WebpageActivity given at construction: one passes the share fields separately, the other
 * passes them in a single string.
 */
package com.talsatec.mtll.nativecode;

import android.webkit.JavascriptInterface;

import com.talsatec.mtll.activity.ad.WebpageActivity;

public class AdWebpageMethodForJS {

	private WebpageActivity adWebpageActivity;
	
	public AdWebpageMethodForJS(WebpageActivity adWebpageActivity) {
		this.adWebpageActivity = adWebpageActivity;
	}
	
	/**
	 * 
	 * @param entries 分享渠道
	 * @param title 标题
	 * @param content 分享内容
	 * @param url 网页地址
	 */
	@JavascriptInterface
	public void initShare(String[] entries, String title, String content, String url) {
		adWebpageActivity.addEntries(entries, title, content, url);
	}
	@JavascriptInterface
	public void initShare(String params) {
		adWebpageActivity.parseParams(params);
	}
}
