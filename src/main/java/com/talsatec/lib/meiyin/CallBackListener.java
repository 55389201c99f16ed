/*
 * Declares the two hooks that receive a web page's pending file-chooser callbacks.
 */
package com.talsatec.lib.meiyin;

import android.webkit.ValueCallback;

public interface CallBackListener {
	public void callBackFilePathCallback(ValueCallback filePathCallback);
	public void callBackUploadMsg(ValueCallback uploadMsg);
}
