package it.galsatia.redbitsdk;

import android.content.Context;

/**
 * The studio's own messages over the game: its interstitial once per launch and its popup on each
 * resume. RBUtils' tasks ask the studio's server and apply its rules.
 */
public class RBCustomAlertView {

	private static RBCustomAlertView mInstance = null;

	private Context context;

	private RBCustomAlertView(Context context) {
		this.context = context;
	}

	/**
	 * Only the first caller's context is kept. Later calls ignore their argument.
	 */
	public static RBCustomAlertView getInstance(Context context) {
		if (mInstance == null)
			mInstance = new RBCustomAlertView(context);
		return mInstance;
	}

	public void init() {
		// Each call needs a new task, since an AsyncTask can be executed only once.
		new RBUtils.InternalInterstitialTask().execute(context);
	}

	public void displayAlertViewIfNeeded() {
		new RBUtils.PopupCheckTask().execute(context);
	}
}
