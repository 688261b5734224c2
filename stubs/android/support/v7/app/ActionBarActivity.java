/*
 * Stand-in for the support library's ActionBarActivity, which no registry here serves: only what
 * MainActivity calls, handed on to the platform Activity and its ActionBar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {

	/**
	 * Gives the platform ActionBar, not the support library's ActionBar type.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
