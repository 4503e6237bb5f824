package com.umeng.analytics;

import android.content.Context;

/** Stand-in for Umeng's analytics agent: prints each call; nothing is sent anywhere. */
public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
		System.out.println("MobclickAgent.updateOnlineConfig");
	}

	public static void onError(Context context) {
		System.out.println("MobclickAgent.onError");
	}

	public static void onResume(Context context) {
		System.out.println("MobclickAgent.onResume");
	}

	public static void onPause(Context context) {
		System.out.println("MobclickAgent.onPause");
	}
}
