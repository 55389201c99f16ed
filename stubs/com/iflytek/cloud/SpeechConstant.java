// Stand-in for iFlytek's SpeechConstant (recognizer parameter names), written for this project.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String RESULT_TYPE = "result_type";
}
