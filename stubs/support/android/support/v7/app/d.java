/*
 * Stand-in for the Android support library's activity base (android.support.v7.app.d): a platform
 * Activity. f() gives the fragment manager wrapper, a(toolbar) makes the toolbar the action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class d extends Activity {

	public FragmentManager f() {
		// Builds a new wrapper on every call, while the support activity keeps one fragment
		// manager for its lifetime.
		return new FragmentManager(getFragmentManager());
	}

	public void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}
}
