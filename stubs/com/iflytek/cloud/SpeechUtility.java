// Stand-in for iFlytek's SpeechUtility (speech service set-up), written for this project: no speech service; the set-up is recorded in the local log.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        Log.i("SpeechUtility", "createUtility " + params);
        return new SpeechUtility();
    }
}
