/*
 * Every public method funnels into record. record numbers the values in call order into an
 * insertion-ordered map and passes the event name and the map to EventTracker.onEvent.
 */
package com.talsatec.mtll.util;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage statistics of templates, shares, ads and pushes. Each report is recorded as an event
 * ("stat_" + its name) whose properties are its values in order (v0, v1, ...).
 */
public class AdStats {

    /** A generic report: template id and action, push message id and state, ... */
    public static void report(Context context, Object... values) {
        // The values array is passed through unchanged, so v0 is the first argument after context.
        record(context, "stat_report", values);
    }

    /** The text editor of a template was opened ("0") or returned ("1"). */
    public static void reportWords(Context context, Object templateId, String step) {
        record(context, "stat_words", templateId, step);
    }

    /** The crop screen of a template was opened ("0") or returned ("1"). */
    public static void reportCrop(Context context, Object templateId, String step) {
        record(context, "stat_crop", templateId, step);
    }

    /** A share: the text and share tag joined by "##", then the template's ids and the action. */
    public static void reportShare(Context context, String query, Object... values) {
        // Prepends the query so it becomes v0: reportShare(c, "hi##tag", 7, "1") records v0
        // "hi##tag", v1 "7" and v2 "1".
        Object[] all = new Object[values.length + 1];
        all[0] = query;
        System.arraycopy(values, 0, all, 1, values.length);
        record(context, "stat_share", all);
    }

    /** A start of a build from a promotion or partner channel. */
    public static void reportStart(Context context, String channel) {
        record(context, "stat_start", channel);
    }

    public static void reportDownload(Context context, Object adId, Object hostId) {
        record(context, "stat_download", adId, hostId);
    }

    /** A banner page came into view: its ad (comic) id and its place, counted from 1. */
    public static void reportPageSelected(Context context, int adId, int position) {
        record(context, "stat_page_selected", adId, position);
    }

    /** How far a result list was browsed: the page reached, counted from 1, of pageCount. */
    public static void logBrowse(Context context, String keyword, int page, int pageCount) {
        record(context, "stat_browse", keyword, page, pageCount);
    }

    private static void record(Context context, String event, Object... values) {
        // LinkedHashMap keeps v0, v1, ... in the order they were put.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (int i = 0; i < values.length; i++)
            properties.put("v" + i, String.valueOf(values[i]));
        EventTracker.onEvent(context, event, properties);
    }
}
