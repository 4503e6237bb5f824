/*
 * Fixed identifiers the SDK reads: leaderboard ids, the in-app product ids that RBIABManager asks
 * the store about, and the AdMob and Unity Ads ids.
 */
package it.galsatia.redbitsdk;

/**
 * The game's ids at the stores and ad networks (placeholders).
 */
public class RBAppConstants {

	public static final String[] kLeaderboardsIDAndroid = { "leaderboard_best_score", "leaderboard_best_distance" };

	/**
	 * The tests treat index 0 as the small product and index 1 as the big one.
	 */
	public static final String[] kIABItemsIDs = { "it.galsatia.gravsllm.coins_small", "it.galsatia.gravsllm.coins_big" };

	public static final String kAdMobBannerID = "ca-app-pub-0000000000000000/0000000000";

	public static final String kAdMobInterstitialID = "ca-app-pub-0000000000000000/0000000001";

	public static final String kUnityAdsGameID = "0000000";
}
