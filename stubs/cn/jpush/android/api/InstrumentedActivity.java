// Stand-in for JPush's InstrumentedActivity, written for this project: a plain Activity base class (no push statistics).
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
