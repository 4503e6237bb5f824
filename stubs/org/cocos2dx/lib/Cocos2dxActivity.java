package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity: the engine and its renderer are not rebuilt. It puts
 * the GL view into the content FrameLayout and hands activity results to Cocos2dxHelper's listeners.
 */
public abstract class Cocos2dxActivity extends Activity {

	public abstract Cocos2dxGLSurfaceView onCreateView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No engine set-up here, unlike Cocos2d-x.
		setContentView(onCreateView());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Cocos2dxHelper.onActivityResult(requestCode, resultCode, data);
	}
}
