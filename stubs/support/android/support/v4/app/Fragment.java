/*
 * Stand-in for the Android support library's Fragment (android.support.v4.app.Fragment): a platform
 * android.app.Fragment whose callbacks are handed on to the obfuscated hooks the app's fragments
 * override (a(inflater, container, state), a(view, state), c(state), d(state), k(), l(), o(),
 * a(requestCode, resultCode, data)), plus the short accessors c(), b(), d(), i() and a(intent, code).
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extends the platform android.app.Fragment, unlike the support library's Fragment, which is a
 * separate class and not a platform fragment, so getActivity, getArguments, getView and
 * startActivityForResult here are the platform ones.
 */
public class Fragment extends android.app.Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		a(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		d(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		k();
	}

	@Override
	public void onPause() {
		super.onPause();
		l();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		o();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		a(requestCode, resultCode, data);
	}

	/** onCreate */
	public void c(Bundle savedInstanceState) {
	}

	/** onCreateView */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** onViewCreated */
	public void a(View view, Bundle savedInstanceState) {
	}

	/** onActivityCreated */
	public void d(Bundle savedInstanceState) {
	}

	/** onResume */
	public void k() {
	}

	/** onPause */
	public void l() {
	}

	/** onDestroy */
	public void o() {
	}

	/** onActivityResult; empty, so an override calling super ends here. */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	public Activity c() {
		return getActivity();
	}

	public Bundle b() {
		return getArguments();
	}

	public Resources d() {
		return getResources();
	}

	public View i() {
		return getView();
	}

	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
