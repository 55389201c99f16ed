// Stand-in for the ZBar scanner screen com.zbar.lib.CaptureActivity, written for this project: no camera scanning; it finishes at once with RESULT_CANCELED.
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
