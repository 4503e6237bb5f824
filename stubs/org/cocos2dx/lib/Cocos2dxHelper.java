package org.cocos2dx.lib;

import android.content.Intent;
import android.preference.PreferenceManager.OnActivityResultListener;

import java.util.ArrayList;

/**
 * Stand-in for the Cocos2d-x engine's helper: there is no GL thread, so a runnable runs at once on
 * the calling thread, as the GL thread would run it; activity results go to the added listeners.
 */
public class Cocos2dxHelper {

	private static final ArrayList<OnActivityResultListener> listeners = new ArrayList<OnActivityResultListener>();

	public static void runOnGLThread(Runnable runnable) {
		// Runs now; real Cocos2d-x defers it to GL.
		runnable.run();
	}

	public static void addOnActivityResultListener(OnActivityResultListener listener) {
		listeners.add(listener);
	}

	static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (OnActivityResultListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
