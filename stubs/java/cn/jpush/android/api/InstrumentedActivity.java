/* Stand-in for the JPush client's base activity: a plain Activity here. */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
