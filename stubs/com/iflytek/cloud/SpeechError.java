// Stand-in for iFlytek's SpeechError (a recognition error with its code), written for this project.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** iFlytek's code for "the speech component is not installed". */
    public static final int NO_SPEECH_SERVICE = 21001;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    /** The description, followed by the code when withCode is set. */
    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(错误码:" + errorCode + ")" : getMessage();
    }
}
