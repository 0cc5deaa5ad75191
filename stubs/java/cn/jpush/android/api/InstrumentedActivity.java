// Plain stand-in for the Android JPush SDK's InstrumentedActivity (served by no registry).
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
