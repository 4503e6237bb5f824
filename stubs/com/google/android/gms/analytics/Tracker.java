package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for Google Analytics v4's tracker: prints each call with its data. */
public class Tracker {

	public void enableAutoActivityTracking(boolean enabled) {
		System.out.println("Tracker.enableAutoActivityTracking " + enabled);
	}

	public void send(Map<String, String> params) {
		System.out.println("Tracker.send " + params);
	}
}
