/*
 * imagePath is the one shared value: setImage must run before share, and each call replaces the
 * earlier picture. share tries the waiting app, then a fixed target package, then the system
 * chooser, and stops at the first that applies. needsShareDialog is true only for a launcher run
 * that is in neither send nor pick mode.
 */
package com.talsatec.mtll.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;

/**
 * The picture a share hands on. setImage keeps it in the recently-shared history (a copy in
 * PathUtils.SHARE_DIR under its name, the name put first in the "#"-separated index there);
 * share hands it back to the app waiting for a picture (ShareState.answer), sends it to the app
 * this run was started for (WeChat, QQ or another app, see ShareState), or offers the system's
 * share targets. A run started from the launcher has no such app: its shares go through the
 * share dialog first (needsShareDialog).
 */
public class FileSaver {

    private static String imagePath;

    public static boolean needsShareDialog(Context context) {
        return !ShareState.isActive() && !ActivityStack.isSendMode() && !ActivityStack.isPickMode();
    }

    public static void setImage(String path, String name) {
        // Kept even when the copy below fails, so share still works and only the history update is
        // skipped.
        imagePath = path;
        if (!FileUtils.copyFile(path, PathUtils.SHARE_DIR + name))
            return;
        String index = PathUtils.getIndexPath(PathUtils.SHARE_DIR);
        StringBuilder names = new StringBuilder(name);
        // Rebuilds the index with the new name first and each earlier name once: index "a#b#c"
        // after setImage(p, "b") becomes "b#a#c", and empty pieces from a blank index are dropped.
        for (String old : FileUtils.readString(index).split("#")) {
            if (old.length() > 0 && !old.equals(name))
                names.append('#').append(old);
        }
        FileUtils.writeBytes(names.toString().getBytes(), index);
    }

    public static void share(Context context) {
        if (imagePath == null || ShareState.answer(imagePath))
            return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        String target = ShareState.isWeixinApp() || ShareState.isWeixinPlugin() ? "com.tencent.mm"
                : ShareState.isQq() || ShareState.isQzone() ? "com.tencent.mobileqq"
                : ShareState.isThirdApp() || ShareState.isThirdPlugin() ? ShareState.tag.split("/")[0] : "";
        if (target.length() > 0)
            send.setPackage(target);
        Intent intent = target.length() > 0 ? send : Intent.createChooser(send, null);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
