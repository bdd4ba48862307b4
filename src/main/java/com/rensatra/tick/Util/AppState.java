package com.rensatra.tick.Util;

import android.content.Context;
import android.os.Build;

import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.model.IndexData;
import com.rensatra.tick.model.LogMessage;
import com.rensatra.tick.model.Pair;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.TickData;
import com.rensatra.tick.model.TickRecord;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A class containing all the application states
 */
public class AppState
{
	// The current user's ID, stored in the account table and appended to the database name
	public static String clientCode = "";

	// The logged in user's login password, which the relogin sends (the user's id is clientCode)
	public static String loginPassword = "";

	// The session id (FeedSessionID) the login answer gives, sent as SESSION_ID
	public static String sessionId = "";

	/**
	 * The status code (identifier) of the last login answer; -10 until one comes.
	 */
	public static int loginStatus = -10;

	// The last session token received from server
	public static String sessionToken = "";

	/**
	 * Starts at 1 and is reset to 1.
	 */
	public static long requestId = 1;

	public static String checkPriceLimit = "";

	// The login answer's account
	public static String account = "";

	// The login answer's versionDetails
	public static String versionDetails = "";

	// The titles of the exposure buttons, "collateral,open positions", from the login answer
	public static String positionTitles = "";

	// The currently active tab
	public static String selectedTab = "1";

	// The login answer's customErrorMessage
	public static String customErrorMessage = "";

	// The login answer's customMessage, shown by the login screen
	public static String lastMessage = "";

	// The time of the last login, hh:mm:ss
	public static String loginTime = "";

	// App version number
	public static String appVersion = "v1.1";

	// The market's state (Open, Closed, Pre-Open, OHO, OHP) from the last feed
	public static String marketStatus = "";

	// The preferred account's number, which the order screen selects first
	public static String accountNumber = "";

	// That account's name
	public static String accountName = "";

	// The OS version number
	public static String osVersion = Build.VERSION.RELEASE;

	// The last response received from server
	public static String lastResponse = "";

	// The number of session re-establishment attempts
	public static int reconnectAttempts = 0;

	// Flag to indicate if relogin is pending
	public static boolean reloginPending = false;

	// Indicates if the device if offline
	public static boolean isOffline = false;

	// Indicates if the user is logged in
	public static boolean isLoggedIn = false;

	// Indicates if the user is logged out
	public static boolean isLoggedOut = false;

	// Indicates that this is the first run
	public static boolean isFirstRun = true;

	// The logged in session date
	public static String currentDate = "";

	// The application context
	public static Context appContext;

	// The session date
	public static Date sessionDate;

	// The last MBO-FEED entry that the MBO or MBP screen received
	public static String mboFeed = "";

	// The last MBP-FEED entry that the MBO or MBP screen received
	public static String mbpFeed = "";

	// Format the price to two decimal places
	public static DecimalFormat priceFormat = new DecimalFormat("###,###,##0.00");

	// Format the quantity with digit grouping
	public static DecimalFormat quantityFormat = new DecimalFormat("##,###,###,###");

	// Map of all loaded scrips by key
	public static Map<String, Quote> scripByKey = new HashMap<String, Quote>();

	// Maps market metadata to market code
	public static Map<String, IndexData> marketInfoByCode = new HashMap<String, IndexData>();

	// Maps scrips by market name
	public static Map<String, ArrayList<Quote>> scripListsByMarket = new HashMap<String, ArrayList<Quote>>();

	// Maps scrips by sector name
	public static Map<String, ArrayList<Quote>> scripListsBySector = new HashMap<String, ArrayList<Quote>>();

	// Maps quotes by scrip code
	public static Map<String, TickData> quotesByCode = new HashMap<String, TickData>();

	// Maps orders by key
	public static LinkedHashMap<String, LogMessage> ordersByKey = new LinkedHashMap<String, LogMessage>();

	// The order list
	public static ArrayList<LogMessage> orderList = new ArrayList<LogMessage>();

	// The scrip name list
	public static TreeSet<String> scripNames = new TreeSet<String>();

	// The contract name list
	public static TreeSet<String> contractNames = new TreeSet<String>();

	// The scrip key list
	public static TreeSet<String> scripKeys = new TreeSet<String>();

	// The contract key list
	public static TreeSet<String> contractKeys = new TreeSet<String>();

	// A list of the accounts belonging to the current user
	public static ArrayList<Pair> accountList = new ArrayList<Pair>();

	// A list of scrip codes
	public static ArrayList<String> codeList = new ArrayList<String>();

	// The scrip list
	public static ArrayList<Quote> scripList = new ArrayList<Quote>();

	// The future contract list
	public static ArrayList<TickRecord> contractList = new ArrayList<TickRecord>();

	// Treats scrips with the same "last : code" text, ignoring case, as already contained
	public static ArrayList<Quote> scripSearchList = new ArrayList<Quote>()
	{
		// Falls back to normal equality when no text match is found.
		@Override
		public boolean contains(Object object) {
			Quote q = (Quote) object;
			// Builds "last : code", e.g. "REG : ABC", compared ignoring case.
			String newScrip = q.getMarket() + " : "+ q.getCode();
			boolean found = false;
			for(int i = 0; i < scripSearchList.size(); i++)
			{
				String existingScrip =  scripSearchList.get(i).getMarket() + " : "+ scripSearchList.get(i).getCode();
				if(newScrip.equalsIgnoreCase(existingScrip))
				{
					found = true;
					break;
				}
			}
			return found || super.contains(object);
		}
	};

	// A list of ticker requests sent to server
	public static ArrayList<String> sessionList = new ArrayList<String>()
	{
		@Override
		public String toString()
		{
			// The string to return
			StringBuffer returnString = new StringBuffer();
			// Build semicolon-separated list of session entries
			for (int i = 0; i < size(); i++)
			{
				returnString.append(AppState.sessionList.get(i) + ";");
			}
			// An empty list yields "ABC:REG" instead of an empty string.
			if(returnString.length() <= 0)
				returnString.append("ABC:REG");

			return returnString.toString();
		}
	};

	public static void resetState()
	{
		clientCode = "";
		loginPassword = "";
		sessionId = "";
		loginStatus = -10;
		sessionToken = "";
		requestId = 1;
		checkPriceLimit = "";
		account = "";
		versionDetails = "";
		positionTitles = "";
		customErrorMessage = "";
		loginTime = "";
		marketStatus = "";
		// Unlike the other strings, these become null, so readers must check for null.
		accountNumber = null;
		accountName = null;
		lastResponse = "";
		// contractList, contractNames, scripKeys, contractKeys and scripSearchList are not cleared
		// here.
		scripByKey.clear();
		marketInfoByCode.clear();
		scripListsByMarket.clear();
		scripListsBySector.clear();
		quotesByCode.clear();
		ordersByKey.clear();
		orderList.clear();
		scripNames.clear();
		accountList.clear();
		codeList.clear();
		scripList.clear();
		sessionList.clear();
		HomeActivity.profileLoaded = false;
		sessionDate = null;
		reloginPending = false;
		isLoggedIn = false;
		isOffline = false;
		isLoggedOut = false;
		mboFeed = "";
		mbpFeed = "";
		currentDate = "";
		reconnectAttempts = 0;
	}
}
