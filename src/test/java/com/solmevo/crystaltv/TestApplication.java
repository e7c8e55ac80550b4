/*
 * Overrides onTerminate with an empty body and no super call, so AndroidTVApplication's terminate
 * handling never runs between tests.
 */
package com.solmevo.crystaltv;

/**
 * The app as the tests run it: Robolectric calls onTerminate after every test, which no device
 * does, and the app's terminate() stops its process-wide scheduler for good. Tests that need the
 * app after a first test in the same sandbox run this (robolectric.properties).
 */
public class TestApplication extends AndroidTVApplication {
	@Override
	public void onTerminate() {
	}
}
