// Stand-in for the JPush push SDK's cn.jpush.android.api.InstrumentedActivity (the SDK is not served):
// a plain Activity, as the app's launcher extends it.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
