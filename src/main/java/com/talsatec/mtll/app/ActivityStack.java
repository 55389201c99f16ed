/*
 * Keeps process-wide static state that the screens share: a list of weakly held activities that
 * finishAll closes in one pass, and the start mode with its shareSent flag. Screens register
 * through add as they open, and finishAll later finishes whichever of them are still alive and
 * empties the list. setMode, and markExternalStart through it, switch the mode and also clear
 * shareSent, so a new start never inherits an earlier hand-back.
 */
package com.talsatec.mtll.app;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens to close together once an image has been handed back, and the mode the app was
 * started in: normally, to send an image back to the app that opened it (WeChat, Weibo), or to
 * pick one for an app that asked for content.
 */
public class ActivityStack {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SEND = 1;
    public static final int MODE_PICK = 2;

    /**
     * Weak references let a closed screen be collected even if finishAll never runs. add and
     * finishAll both lock on the class while they touch this list.
     */
    private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
    private static int mode = MODE_NORMAL;

    /** Set once the image has been handed back to the calling app. */
    public static boolean shareSent;

    public static synchronized void add(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    /** Finishes every registered screen that is still open, and forgets them. */
    public static synchronized void finishAll() {
        for (WeakReference<Activity> reference : activities) {
            Activity activity = reference.get();
            // A reference is null once its screen has been collected, and a screen that is already
            // finishing needs no second finish call.
            if (activity != null && !activity.isFinishing())
                activity.finish();
        }
        // The list is cleared after the pass, so the next batch of screens starts from empty.
        activities.clear();
    }

    public static void setMode(int newMode) {
        mode = newMode;
        // Every mode change resets the flag, so a hand-back recorded under one start does not
        // carry into the next.
        shareSent = false;
    }

    /** Started by another app (Weibo) that waits for an image to be sent back. */
    public static void markExternalStart(Context context) {
        setMode(MODE_SEND);
    }

    public static boolean isSendMode() {
        return mode == MODE_SEND;
    }

    public static boolean isPickMode() {
        return mode == MODE_PICK;
    }

    /** QQ is offered as a share target only in a normal start, not while an app waits for an image. */
    public static boolean isQqShareEnabled() {
        return mode == MODE_NORMAL;
    }
}
