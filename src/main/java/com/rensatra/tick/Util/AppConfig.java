package com.rensatra.tick.Util;

/**
 * The application's settings: server addresses, the features the settings server allows and the
 * polling delays (milliseconds)
 */
public class AppConfig
{
	// The settings server, chosen by LoginActivity
	public static String settingsServerUrl = "";

	// The broker's web site, chosen by LoginActivity
	public static String websiteUrl = "";

	// The trading server, as named by the settings server
	public static String baseUrl = "";

	// The features the settings server allows
	public static boolean isShortSellAllowed = false;
	/**
	 * All start false, so each feature stays off until it is set to true.
	 */
	public static boolean isLBBuyAllowed = false;
	public static boolean isLBSellAllowed = false;
	public static boolean isPMEXAllowed = false;
	public static boolean isFOKAllowed = false;
	public static boolean isMITAllowed = false;
	public static boolean isMBOMBPAllowed = false;

	// Shows the Register button on the login screen
	public static boolean isRegisterAllowed = true;

	// Asks for the secondary password before an order is placed
	public static boolean secondaryPasswordEnabled = true;

	// Hides the price caps of future contracts
	public static boolean capEnabled = true;

	// Writes the debug log
	public static boolean debugEnabled = false;

	/**
	 * Every value below is in milliseconds. For example, pingDelay 10000 is 10 seconds and
	 * marketDelay 3000 is 3 seconds.
	 */
	public static long pingDelay = 10000;
	public static long messagePeriod = 5000;
	public static long indicesDelay = 5000;
	/**
	 * The resume delays of 500 ms are shorter than the regular periods of 3000 or 5000 ms.
	 */
	public static long indicesResumeDelay = 500;
	public static long marketDelay = 3000;
	public static long marketResumeDelay = 500;
	public static long refreshInterval = 5000;
	public static long initialDelay = 500;
	public static long initialFeedDelay = 500;
	public static long feedPollInterval = 3000;
	public static long firstPollDelay = 500;
	public static long pollInterval = 3000;
	public static long feedRefreshInterval = 3000;
	public static long feedStartDelay = 500;
	public static long singleFeedDelay = 3000;
	public static long feedResumeDelay = 500;
}
