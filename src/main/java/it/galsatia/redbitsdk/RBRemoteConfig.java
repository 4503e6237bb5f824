/*
 * Keeps the config as one JSON string in Cocos2dxPrefsFile. initDefaultsIfNeeded copies the
 * bundled defaults only when the key is absent, so it never replaces a stored value.
 * loadRemoteConfig fetches on an AsyncTask and overwrites the value only when the server answers
 * with status OK.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The game's remote config, kept for the game in Cocos2dxPrefsFile under "rb_remoteConfig": the
 * defaults of R.raw.remote_config_defaults until the studio's server gives its own.
 */
public class RBRemoteConfig {

	private static RBRemoteConfig mInstance = null;

	private Context context;

	private RBRemoteConfig(Context context) {
		this.context = context;
	}

	public static RBRemoteConfig getInstance(Context context) {
		if (mInstance == null)
			mInstance = new RBRemoteConfig(context);
		return mInstance;
	}

	public void initDefaultsIfNeeded() {
		SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		if (!settings.contains("rb_remoteConfig")) {
			InputStream defaults = context.getResources().openRawResource(R.raw.remote_config_defaults);
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// resource as one token.
			String config = new Scanner(defaults, "UTF-8").useDelimiter("\\A").next();
			settings.edit().putString("rb_remoteConfig", config).commit();
		}
	}

	public void loadRemoteConfig() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					JSONObject json = RBUtils.getJSON("http://cloud.gamestudio.example/product/GRAVSLLM/remote_config.php?os=AND&c=GRAVSLLM&v=" + version);
					if (json.getString("status").equals("OK")) {
						SharedPreferences settings = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
						// Only the data object is stored, re-serialised, not the whole reply.
						settings.edit().putString("rb_remoteConfig", json.getJSONObject("data").toString()).commit();
					}
				} catch (Exception e) {
					// Network, parse and missing-key failures are only logged, and the stored
					// value stays as it was.
					RBUtils.debugLog("loadRemoteConfig: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
