/*
 * Subclasses call checkPermission with a listener. It is called at once if every permission is
 * held; otherwise a request goes out, sometimes after a rationale dialog. The answer arrives in
 * onRequestPermissionsResult, which calls the stored listener only when everything was granted.
 */
package com.talsatec.mtll.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Base of the views screens: asks for runtime permissions and calls back once they are all granted.
 */
public class PermissionActivity extends FragmentActivity {

    /**
     * Request code that marks this class's requests, so other results are ignored.
     */
    protected static final int RC_PERM = 123;

    public interface CheckPermListener {
        /** Called once every permission asked for is granted. */
        void superPermission();
    }

    /**
     * Replaced on every checkPermission call, so only the latest caller is answered.
     */
    private CheckPermListener mListener;
    private int rationaleRes;

    /**
     * Calls the listener at once when the permissions are already held; otherwise asks for them, first explaining
     * why with rationaleRes when the system says an explanation is due.
     */
    public void checkPermission(CheckPermListener listener, int rationaleRes, String... perms) {
        mListener = listener;
        this.rationaleRes = rationaleRes;
        // With no permissions given, the check passes and the listener runs at once.
        if (hasPermissions(perms)) {
            if (mListener != null)
                mListener.superPermission();
            return;
        }
        // A final copy so the anonymous click listener can use the array.
        final String[] wanted = perms;
        boolean explain = false;
        for (String perm : perms) {
            // One permission needing an explanation is enough to show the dialog.
            explain = explain || ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
        }
        if (explain) {
            new AlertDialog.Builder(this)
                    .setMessage(rationaleRes)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PermissionActivity.this, wanted, RC_PERM);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, perms, RC_PERM);
        }
    }

    private boolean hasPermissions(String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_PERM)
            return;
        // Any denial shows the rationale text as a toast and skips the listener.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, rationaleRes, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // An empty grantResults, as for an interrupted request, calls nothing.
        if (mListener != null && grantResults.length > 0)
            mListener.superPermission();
    }
}
