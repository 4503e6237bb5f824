/*
 * Prints each call; getInstance builds a new object every time, unlike the library's shared
 * instance.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Google Analytics v4: prints each call with its data; nothing is sent anywhere. */
public class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context);
	}

	public Tracker newTracker(int configResId) {
		System.out.println("GoogleAnalytics.newTracker " + context.getResources().getResourceName(configResId));
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
		System.out.println("GoogleAnalytics.reportActivityStart " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		System.out.println("GoogleAnalytics.reportActivityStop " + activity.getClass().getSimpleName());
	}
}
