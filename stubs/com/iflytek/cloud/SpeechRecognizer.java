// Stand-in for iFlytek's SpeechRecognizer (cloud speech recognition), written for this project:
// there is no speech service here, so start-up and every startListening answer, on the main
// thread, with a SpeechError (no speech service).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (initListener != null) {
            recognizer.handler.post(new Runnable() {
                public void run() {
                    initListener.onInit(SpeechError.NO_SPEECH_SERVICE);
                }
            });
        }
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /**
     * Returns 21001 here, not the 0 that iFlytek's recognizer returns once listening has begun.
     */
    public int startListening(RecognizerListener recognizerListener) {
        listener = recognizerListener;
        handler.post(new Runnable() {
            public void run() {
                RecognizerListener current = listener;
                listener = null;
                if (current != null)
                    current.onError(new SpeechError(SpeechError.NO_SPEECH_SERVICE, "没有可用的语音服务"));
            }
        });
        return SpeechError.NO_SPEECH_SERVICE;
    }

    /**
     * Empty in this stub; iFlytek's stopListening ends recording and waits for the final result.
     */
    public void stopListening() {
    }

    /** Drops the session: a pending answer is not delivered. */
    public void cancel() {
        listener = null;
    }
}
