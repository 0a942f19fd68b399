/*
 * Stand-in for the Android support library's fragment manager: what android.support.v7.app.d.f()
 * returns. a(id) finds a fragment by id (also one declared by a <fragment> tag in a layout) through
 * the activity's platform android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {

	private final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public Fragment a(int id) {
		// A platform fragment that is not this Fragment makes the cast throw ClassCastException.
		return (Fragment) manager.findFragmentById(id);
	}
}
