/*
 * Forwards a web view's file-chooser requests to a CallBackListener, which receives the
 * ValueCallback that the chosen files must be delivered through. Array-result requests go to
 * callBackFilePathCallback, and single-result requests go to callBackUploadMsg.
 */
package com.talsatec.lib.meiyin;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 
 * 文件访问回调
 *
 */
public class MyWebChromeClient extends WebChromeClient {

	private CallBackListener callBack;

	public MyWebChromeClient(CallBackListener callBack) {
		this.callBack = callBack;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onShowFileChooser(WebView mWebView,
			ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {
		// A null listener is allowed; the request is then simply not forwarded.
		if (callBack != null) {
			callBack.callBackFilePathCallback(filePathCallback);
		}
		// Returning true tells WebView that the app will deliver the result through
		// filePathCallback.
		return true;
	}

	public void openFileChooser(ValueCallback uploadMsg) {
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

		if (callBack != null) {
			callBack.callBackUploadMsg(uploadMsg);
		}
	}

	public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
		openFileChooser(uploadMsg, acceptType);
	}

}
