/*
 * Serves notices from a JSON file in the data directory and keeps that file fresh in the
 * background. getNotices checks the file's age, may start refresh, and then parses whatever the
 * file holds right now. refresh runs at most one fetch thread at a time, guarded by the shared
 * refreshing flag under the class lock. That thread overwrites the file only with an answer that
 * looks like a JSON array.
 */
package com.talsatec.mtll.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talsatec.mtll.model.Notice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The notice board. The notices are kept in a file and handed out from there at once; when the
 * file is missing or older than REFRESH_MS, a background fetch from the notice server replaces it,
 * so the next call sees the new notices.
 */
public class NoticeStore {

    static final String NOTICE_URL = "http://api.example:9080/mtllnotice";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    static final long REFRESH_MS = 60 * 60 * 1000L;

    /**
     * Read and written only under the NoticeStore class lock, so two callers cannot both start a
     * fetch.
     */
    private static boolean refreshing;

    static String file() {
        return PathUtils.DATA_DIR + "notices.json";
    }

    /** The stored notices (empty before the first fetch has finished). */
    public static List<Notice> getNotices() {
        File stored = new File(file());
        // The file is read right after refresh returns, without waiting for the thread, so a stale
        // file still yields its old notices on this call.
        if (!stored.exists() || System.currentTimeMillis() - stored.lastModified() > REFRESH_MS)
            refresh();
        return parse(FileUtils.readString(file()));
    }

    private static synchronized void refresh() {
        if (refreshing)
            return;
        refreshing = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String json = HttpHelper.request(NOTICE_URL, "GET", null);
                    // Anything that is not an array, including a null answer, leaves the last
                    // stored file in place.
                    if (json != null && json.trim().startsWith("["))
                        FileUtils.writeBytes(json.getBytes(), file());
                } finally {
                    // The flag is cleared in finally, also when the request throws; otherwise no
                    // later call could start a fetch again.
                    synchronized (NoticeStore.class) {
                        refreshing = false;
                    }
                }
            }
        }, "NoticeStore").start();
    }

    /** The notices of a JSON array; empty for anything else. */
    static List<Notice> parse(String json) {
        try {
            List<Notice> notices = new Gson().fromJson(json, new TypeToken<List<Notice>>() {
            }.getType());
            // Gson gives null for empty input, which becomes an empty list here.
            return notices == null ? new ArrayList<Notice>() : notices;
        } catch (RuntimeException e) {
            return new ArrayList<Notice>();
        }
    }
}
