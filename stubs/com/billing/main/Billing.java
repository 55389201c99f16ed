// Stand-in for the carrier billing SDK (com.billing.main.Billing), written for this project: it answers unpaid,
// with no phone number and no purchase; init is only recorded.
package com.billing.main;

import android.content.Context;
import android.util.Log;

public class Billing {
    private static final String TAG = "Billing";
    private static Billing instance;
    private PhoneNumListener phoneNumListener;

    public static synchronized Billing getInstance() {
        if (instance == null) {
            instance = new Billing();
        }
        return instance;
    }

    public void init(Context context, String appId, String spId, String channel) {
        Log.i(TAG, "init appid=" + appId + " spid=" + spId + " channel=" + channel);
    }

    public void setPhoneNumListener(PhoneNumListener listener) {
        phoneNumListener = listener;
    }

    /** No carrier here: the number is never known, so the listener hears the failure. */
    public void GETPhoneNum(Context context) {
        Log.i(TAG, "GETPhoneNum: no phone number (unpaid)");
        if (phoneNumListener != null) {
            phoneNumListener.faile("no phone number");
        }
    }
}
