// Stand-in for the support library's ActionBarActivity (appcompat-v7, which no registry here
// serves). It adds nothing: all that MainActivity calls on it is Activity's own, and the
// platform theme gives the action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
