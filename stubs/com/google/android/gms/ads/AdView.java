package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view: no ad is fetched. It is a plain grey bar of the
 * banner's size; loading always succeeds and is told to the listener on the main thread.
 */
public class AdView extends View {

	private AdSize adSize;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		System.out.println("AdView.setAdUnitId " + adUnitId);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		System.out.println("AdView.loadAd " + adSize);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdLoaded();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The width stays 320 dp whatever size is set, unlike the real view.
		setMeasuredDimension((int) (320 * density), adSize.getHeightInPixels(getContext()));
	}

	public void pause() {
		System.out.println("AdView.pause");
	}

	public void resume() {
		System.out.println("AdView.resume");
	}
}
