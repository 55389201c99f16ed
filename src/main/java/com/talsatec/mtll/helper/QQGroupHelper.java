/*
 * Sends a view intent with a QQ link that carries GROUP_KEY at its end, and reports whether an app
 * took it.
 */
package com.talsatec.mtll.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens QQ on the page that joins the app's user group.
 */
public class QQGroupHelper {

    /** The group's key, as QQ's group-join link carries it. */
    public static final String GROUP_KEY = "YOUR_QQ_GROUP_KEY";

    /** False (with a toast) when no QQ is installed to open the page. */
    public static boolean joinGroup(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr"
                + "%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + GROUP_KEY));
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
