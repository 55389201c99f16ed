package com.talsatec.mtll.util;

import android.content.Context;

import java.util.HashMap;

/**
 * Records what users do with a template: opening it in an editor (log), editing its text or
 * crop, and sharing the result.
 */
public class ActionLogger {

    /** type: "0" chat template, "1" effects template, "2" gif, "3" mtr. */
    public static void log(Context context, String templateId, String type) {
        record(context, "template_action", templateId, type);
    }

    /** step: "0" when the text editor opens, "1" when it returns. */
    public static void logText(Context context, String templateId, String step) {
        record(context, "template_text", templateId, step);
    }

    /** step: "0" when the crop screen opens, "1" when it returns. */
    public static void logCrop(Context context, String templateId, String step) {
        record(context, "template_crop", templateId, step);
    }

    /** query is the shared text and the share tag, joined by "##". */
    public static void logShare(Context context, String query, String templateId, String hostId, String act) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("query", String.valueOf(query));
        properties.put("template_id", String.valueOf(templateId));
        properties.put("host_id", String.valueOf(hostId));
        properties.put("act", String.valueOf(act));
        EventTracker.onEvent(context, "template_share", properties);
    }

    private static void record(Context context, String event, String templateId, String type) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("template_id", String.valueOf(templateId));
        properties.put("type", String.valueOf(type));
        EventTracker.onEvent(context, event, properties);
    }
}
