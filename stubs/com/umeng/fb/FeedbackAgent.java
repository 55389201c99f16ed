// Stand-in for Umeng's FeedbackAgent (user feedback), written for this project: no feedback service; calls are recorded in the local log only.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    private static final String TAG = "FeedbackAgent";

    public FeedbackAgent(Context context) {
    }

    public void sync() {
        Log.i(TAG, "sync");
    }

    public void startFeedbackActivity() {
        Log.i(TAG, "feedback screen requested");
    }
}
