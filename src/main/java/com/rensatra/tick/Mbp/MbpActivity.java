/*
 * Shows market depth for one symbol chosen from an auto-complete list: buy and sell rows, total
 * volume and volume-weighted average price per side, price limits and the last update time.
 * Picking a suggestion splits it into symbol and market and requests the single feed for the limit
 * values; a new pick also subscribes to the depth feed. A successful subscribe schedules
 * refreshTask on the main-thread handler. Each poll fetches the feed, processFeed stores the depth
 * packet in AppState.mbpFeed and redraws through refreshSummary, then schedules the next poll. The
 * polling flag, set in onResume and cleared in onPause, decides whether any callback schedules
 * another poll, and a 'logout' response sends the user to the login screen.
 */
package com.rensatra.tick.Mbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Quote;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Mbp Activity for Symbol, total and detail Market Depth.
 * This screen polls the feed periodically while it is shown.
 */
public class MbpActivity extends Activity implements LogoutListener, ResultCallback {

	/**
	 * Symbol and market, joined by a colon, of the last pick that triggered a subscribe; a pick
	 * whose text equals it only refreshes the single feed.
	 */
	private String lastSymbolKey = "";
	/**
	 * True only between onResume and onPause; the HTTP callbacks check it before rescheduling, so
	 * a response arriving after the screen is paused does not restart the poll loop.
	 */
	private boolean polling = false;
	/**
	 * Created with the activity, so posted polls run on the main thread, where the views are
	 * touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Sorted, duplicate-free union of scrip and contract keys that feeds the auto-complete list;
	 * filled once by loadSuggestions.
	 */
	private TreeSet<String> suggestions = new TreeSet<String>();
	/**
	 * Replaced on each pick; holds the AppState entry for the symbol and market when one exists,
	 * otherwise a bare Quote with only code and market set.
	 */
	private Quote symbolInfo = new Quote();
	/**
	 * Non-null only while a spinner from showProgress is current; dismissProgress resets it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built once in onCreate and reused by showResultMessage, which only swaps its message.
	 */
	private AlertDialog alertDialog;
	

	// Stop the polling on screen paused
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag before removing the callback also stops a response already in flight
		// from scheduling a new poll.
		polling = false;
		handler.removeCallbacks(refreshTask);
	}

	// Start the polling on screen resumed
	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this activity as the current context in shared state.
		AppState.appContext = this;
		polling = true;
		loadSuggestions();
		// Polling restarts only when a symbol was already chosen; otherwise the first poll waits
		// for a successful subscribe.
		if (scripInput.getText().toString().length() > 0) {
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, AppConfig.firstPollDelay);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the spinner so it does not outlive the visible screen.
		dismissProgress();
	}

	private RefreshRunnable refreshTask = new RefreshRunnable();

	/**
	 * Builds the feed receive request for the session and hands it to HttpCallTask on the thread
	 * pool; the result arrives in MbpCallCallback, which continues the loop.
	 */
	private class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setName("Mbp Runnable");
			Utilities.log("Mbp MbpRunnable");
			try {
				// Only the session id is URL-encoded; client code and token are appended as they
				// are.
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				Date date = Calendar.getInstance().getTime();
				// The current time, URL-encoded, is appended as abc, so each request URL differs.
				String abc = URLEncoder.encode(date.toString(), "UTF-8");
				HttpCallTask mbpCall = new HttpCallTask(getApplicationContext(),
						new MbpCallCallback());
				String url = AppConfig.baseUrl + "feed?FromActivity=MbpActivity"
						+ "&SESSION_ID=" + sessionId + "&userid="
						+ AppState.clientCode + "&usercode=" + AppState.sessionToken
						+ "&Type=Recieve&Action=&abc=" + abc;
				mbpCall.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			} catch (Exception e){
				Utilities.logException(e);
			}
			
		}
	}

	/**
	 * Input is packets separated by '%'. A depth packet (MBP-FEED) replaces AppState.mbpFeed and
	 * redraws; an MBO-FEED packet is only stored, and an MKT-FEED packet passes the check but
	 * changes nothing. Any other packet redraws from the stored depth when that stored packet
	 * starts with MBP-FEED*, the symbol, ';' and the market. A packet that throws is logged and
	 * the rest are still handled.
	 */
	private void processFeed(String feedString) {
		// Text without any '%' is skipped entirely, but the next poll is still scheduled below.
		if (feedString.length() > 0 && feedString.contains("%")) {
			String[] feeds = feedString.split("\\%");
			for (String feed : feeds) {
				try {
					// Built on each pass from the current inputs, so after a new pick the
					// comparison uses the new symbol and market.
					String feedKey = "MBP-FEED*" + scripInput.getText().toString() + ";" + marketText.getText().toString();
					if (feed.contains("MBP-FEED") || feed.contains("MBO-FEED")
							|| feed.contains("MKT-FEED")) {
						if (feed.contains("MBP-FEED")) {
							AppState.mbpFeed = feed;
							refreshSummary();
						}
						if (feed.contains("MBO-FEED")) {
							AppState.mboFeed = feed;
						}
					} else if (AppState.mbpFeed.indexOf(feedKey) == 0) {
						refreshSummary();
					}
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}

		}
		// Scheduled after each processed response, so polls run one at a time: the next request
		// starts only pollInterval after the previous answer.
		if (polling) {
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, AppConfig.pollInterval);
		}

	}

	/**
	 * Maps result codes to user text, checked in order: the three exact codes come before the
	 * case-sensitive 'Exception' substring test, so 'IOException' gets its own text while, for
	 * example, 'JSONException' gets the generic one. Unknown text is shown as it is.
	 */
	private void showResultMessage(String resultA) {
		// Dismissed first, so a visible dialog is refreshed rather than stacked.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (resultA.equalsIgnoreCase("NoInterNet")) {
			alertDialog
					.setMessage("You are not connected to Internet. Please try again later !");
		} else if (resultA.equalsIgnoreCase("ClientProtocolException")) {
			alertDialog
					.setMessage("Some error occurred. Please try again later !");
		} else if (resultA.equalsIgnoreCase("IOException")) {
			alertDialog
					.setMessage("Server is not responding. Please try again later !");
		} else if (resultA.contains("Exception")) {
			alertDialog
					.setMessage("Some exception occurred. Please try again later !");
		} else if (resultA.equalsIgnoreCase("ENDUP")) {
			alertDialog
					.setMessage("You are disconnected from server. Please re-login the App !");

		} else if (resultA.equalsIgnoreCase("success")) {
			alertDialog.setMessage("Your session has been established successfully !");
		} else if (resultA.equalsIgnoreCase("result is empty")) {
			alertDialog
					.setMessage("No result from server, Please try again later !");
		} else if (resultA.equalsIgnoreCase("already logged in")) {
			alertDialog.setMessage("Your connection is already established !");
		} else {
			alertDialog.setMessage(resultA);

		}
		alertDialog.show();
	}

	/**
	 * Resolves the row view ids by name at run time, txtBF0 to txtBF9 with the matching V and P
	 * fields for buy and txtSF0 to txtSF9 for sell, and blanks them, so rows from a longer
	 * previous book do not remain.
	 */
	private void clearQuoteFields() {
		for (int i = 0; i < 10; i++) {
			String buyFieldNameT = "txtBF" + i;
			String buyVolumeFieldNameT = "txtBV" + i;
			String buyPriceFieldNameT = "txtBP" + i;
			int fieldId = getResources().getIdentifier(buyFieldNameT, "id",
					getPackageName());
			int volumeId = getResources().getIdentifier(buyVolumeFieldNameT, "id",
					getPackageName());
			int priceId = getResources().getIdentifier(buyPriceFieldNameT, "id",
					getPackageName());
			TextView txtBFieldT = (TextView) findViewById(fieldId);
			TextView txtBFieldV = (TextView) findViewById(volumeId);
			TextView txtBFieldP = (TextView) findViewById(priceId);
			txtBFieldV.setText("");
			txtBFieldP.setText("");
			txtBFieldT.setText("");
		}
		for (int i = 0; i < 10; i++) {
			String sellFieldNameT = "txtSF" + i;
			String sellVolumeFieldNameT = "txtSV" + i;
			String sellPriceFieldNameT = "txtSP" + i;
			int fieldId = getResources().getIdentifier(sellFieldNameT, "id",
					getPackageName());
			int volumeId = getResources().getIdentifier(sellVolumeFieldNameT, "id",
					getPackageName());
			int priceId = getResources().getIdentifier(sellPriceFieldNameT, "id",
					getPackageName());
			TextView txtSFieldT = (TextView) findViewById(fieldId);
			TextView txtSFieldV = (TextView) findViewById(volumeId);
			TextView txtSFieldP = (TextView) findViewById(priceId);
			txtSFieldV.setText("");
			txtSFieldP.setText("");
			txtSFieldT.setText("");
		}
	}

	/**
	 * Reads AppState.mbpFeed: the part after the first '*' is split on '|' and then ';'; field 3
	 * holds the bids and field 4 the asks, with levels separated by '$' and each level holding
	 * three comma-separated values: the F view text, the volume and the price. The total is the
	 * summed volume and the average is the sum of price times volume divided by that total. For
	 * bids '1,100,10.40$2,300,10.00' the total is 400 and the average is (1040 + 3000) / 400 =
	 * 10.10.
	 */
	private void refreshSummary() {
		clearQuoteFields();
		String bidspace = "";
		String askspace = "";
		// Start as 50 nulls; if fields 3 or 4 are missing, the exception is logged and every row
		// is skipped by the null check, leaving both sides empty.
		String[] bids = new String[50];
		String[] asks = new String[50];
		String scripfeed = AppState.mbpFeed.split("\\*")[1];
		String[] scripfeeds = scripfeed.split("\\|");
		String[] fields = scripfeeds[0].split("\\;");
		try {
			bidspace = fields[3];
			askspace = fields[4];
			bids = bidspace.split("\\$");
			asks = askspace.split("\\$");
		} catch (Exception e) {
			Utilities.logException(e);
		}
		double totalBidT = 0.0;
		double averageBidT = 0.0;
		for (int i = 0; i < bids.length; i++) {
			String buyFieldName = "txtBF" + i;
			String buyVolumeFieldName = "txtBV" + i;
			String buyPriceFieldName = "txtBP" + i;
			int fieldId = getResources().getIdentifier(buyFieldName, "id",
					getPackageName());
			int volumeId = getResources().getIdentifier(buyVolumeFieldName, "id",
					getPackageName());
			int priceId = getResources().getIdentifier(buyPriceFieldName, "id",
					getPackageName());
			TextView txtBField = (TextView) findViewById(fieldId);
			TextView txtBFieldV = (TextView) findViewById(volumeId);
			TextView txtBFieldP = (TextView) findViewById(priceId);
			// Levels without a comma are skipped but still take up their row index.
			if (bids[i] != null && bids[i].contains(",")) {
				String[] data = bids[i].split("\\,");
				txtBField.setText(data[0]);
				txtBFieldV.setText(AppState.quantityFormat.format(Double
						.parseDouble(data[1])));
				txtBFieldP.setText(data[2]);
				totalBidT = totalBidT + Double.parseDouble(data[1]);
				averageBidT = averageBidT
						+ (Double.parseDouble(data[2]) * Double
								.parseDouble(data[1]));
			}
		}
		buyVolumeText.setText(AppState.quantityFormat.format(totalBidT));
		// With no valid levels the total is 0, and 0/0 formats as NaN.
		buyPriceText.setText(String.valueOf(String.format("%.2f", averageBidT
				/ totalBidT)));
		double totalAskT = 0.0;
		double averageAskT = 0.0;
		for (int i = 0; i < asks.length; i++) {
			String sellFieldName = "txtSF" + i;
			String sellVolumeFieldName = "txtSV" + i;
			String sellPriceFieldName = "txtSP" + i;
			int fieldId = getResources().getIdentifier(sellFieldName, "id",
					getPackageName());
			int volumeId = getResources().getIdentifier(sellVolumeFieldName, "id",
					getPackageName());
			int priceId = getResources().getIdentifier(sellPriceFieldName, "id",
					getPackageName());
			TextView txtSField = (TextView) findViewById(fieldId);
			TextView txtSFieldV = (TextView) findViewById(volumeId);
			TextView txtSFieldP = (TextView) findViewById(priceId);
			if (asks[i] != null && asks[i].contains(",")) {
				String[] data = asks[i].split("\\,");
				txtSField.setText(data[0]);
				txtSFieldV.setText(AppState.quantityFormat.format(Double
						.parseDouble(data[1])));
				txtSFieldP.setText(data[2]);
				totalAskT = totalAskT + Double.parseDouble(data[1]);
				averageAskT = averageAskT
						+ (Double.parseDouble(data[2]) * Double
								.parseDouble(data[1]));
			}
		}
		sellVolumeText.setText(AppState.quantityFormat.format(totalAskT));
		sellPriceText.setText(String.valueOf(String.format("%.2f", averageAskT
				/ totalAskT)));
		// The time shown is when the screen was redrawn, formatted in the device locale, not a
		// time taken from the feed.
		DateFormat dateFormat = DateFormat
				.getDateTimeInstance();
		String text = dateFormat.format(new Date());
		timeText.setText(text);
	}

	/**
	 * Can be called repeatedly: after the first call the reference is null and later calls do
	 * nothing.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Not cancelable, so only dismissProgress removes it.
	 */
	private void showProgress() {
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait ...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	/**
	 * Runs on every resume but builds the adapter only while the set is empty, so keys added to
	 * AppState after the first fill are not picked up.
	 */
	private void loadSuggestions() {
		if (suggestions.isEmpty()) {
			suggestions.addAll(AppState.scripKeys);
			suggestions.addAll(AppState.contractKeys);
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(
					this, R.layout.my_auto_search_list_item,
					new ArrayList<String>(suggestions));
			scripInput.setAdapter(adapter);
		}
	}

	@Override
	public void onLogout() {
		Utilities.log("MBP Activity Logout");
		startActivity(new Intent(MbpActivity.this, LoginActivity.class));
		finish();
	}

	/**
	 * Hide Keyboard
	 */
	public void hideKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

	}

	/**
	 * Sends a Subscribe request with Action 'MBP-FEED|symbol:market;' for the current inputs;
	 * SubscribeCallback starts the poll loop on success.
	 */
	public void subscribeFeed() {	
		HttpCallTask subscribeCall = new HttpCallTask(getApplicationContext(),
				new SubscribeCallback());
		try {
			Date date = Calendar.getInstance().getTime();
			String singleFeed = scripInput.getText().toString() + ":"
					+ marketText.getText().toString() + ";";
			String feedPacket = "MBP-FEED|" + singleFeed;
			String feedParam = URLEncoder.encode(feedPacket, "UTF-8");
			String abc = URLEncoder.encode(date.toString(), "UTF-8");
			String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = URLEncoder.encode("MbpActivitySubscribe",
					"UTF-8");
			subscribeCall
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							AppConfig.baseUrl
									+ "feed?FromActivity="
									+ fromActivity
									+ "&SESSION_ID="
									+ sessionId
									+ "&userid="
									+ AppState.clientCode
									+ "&usercode="
									+ AppState.sessionToken
									+ "&Type=Subscribe&Action="
									+ feedParam
									+ "&abc=" + abc);

		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

	/**
	 * Symbol Suggestion Auto Complete Text Input box
	 */

	private AutoCompleteTextView scripInput;

	/**
	 * Market Type Input Text Box
	 */
	private TextView marketText;

	/**
	 * Total Bid Volume
	 */
	private TextView buyVolumeText;

	/**
	 * Average Bid Price
	 */
	private TextView buyPriceText;

	/**
	 * Total Ask Volume
	 */
	private TextView sellVolumeText;

	/**
	 * Average Ask Price
	 */
	private TextView sellPriceText;

	/**
	 * Company Name of the given Scrip
	 */
	private TextView companyText;
	
	/**
	 * Last Update Time of the feed
	 */
	private TextView timeText;

	/**
	 * lower Lock value of the given scrip
	 */
	private TextView lowerLockText;

	/**
	 * Upper Cap value of the given scrip
	 */
	private TextView upperCapText;
	

	/**
	 * Empty, so the back key does not leave this screen through this method.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbp);
		// For API levels above 9, lifts the thread policy checks for the calling thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		marketText = (TextView) findViewById(R.id.txtMarket);
		buyVolumeText = (TextView) findViewById(R.id.txtBuyTotalVolume);
		buyPriceText = (TextView) findViewById(R.id.txtBuyAveragePrice);
		sellVolumeText = (TextView) findViewById(R.id.txtSellTotalVolume);
		sellPriceText = (TextView) findViewById(R.id.txtSellAveragePrice);
		companyText = (TextView) findViewById(R.id.txtCompanyName);
		timeText = (TextView) findViewById(R.id.txtLastUpdateTime);
		lowerLockText = (TextView) findViewById(R.id.txtLowerLock);
		upperCapText = (TextView) findViewById(R.id.txtUpperCap);
		// Suggestions appear after one typed character, and input is typed in capitals.
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);
		scripInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String previousInput = scripInput.getText().toString();
				// A suggestion reads 'symbol:market', so 'ABC:X' gives symbol 'ABC' and market
				// 'X'; the -1 limit keeps an empty market when the text ends with a colon.
				String symbolAndMarket[] = scripInput.getText().toString().split("\\:", -1);
				scripInput.setText(symbolAndMarket[0]);
				marketText.setText(symbolAndMarket[1]);
				symbolInfo = new Quote();
				symbolInfo.setCode(symbolAndMarket[0]);
				symbolInfo.setMarket(symbolAndMarket[1]);
				String companyName = symbolAndMarket[0];
				// Falls back to the bare symbol as the company name when the pair is not in
				// AppState.scripByKey.
				if (AppState.scripByKey.containsKey(symbolInfo
						.getCodeAndMarket())) {
					symbolInfo = AppState.scripByKey.get(symbolInfo
									.getCodeAndMarket());
					companyName = symbolInfo.getName();
				} else {
					companyName = symbolAndMarket[0];
				}
				companyText.setText(companyName);
				// The single feed for price limits is requested on every pick, even when the
				// subscription is kept.
				fetchSingleFeed();
				// previousInput is the full 'symbol:market' text, the same form as lastSymbolKey,
				// so reselecting the current pair skips the reset and the resubscribe.
				if (!previousInput.equalsIgnoreCase(lastSymbolKey)) {
					buyVolumeText.setText("");
					buyPriceText.setText("");
					sellVolumeText.setText("");
					sellPriceText.setText("");
					lowerLockText.setText("");
					upperCapText.setText("");
					lastSymbolKey = scripInput.getText().toString()+":"+marketText.getText().toString();
					// The spinner is dismissed by the first feed response, in MbpCallCallback, by
					// a failed subscribe, in SubscribeCallback, or by onStop.
					showProgress();
					clearQuoteFields();
					subscribeFeed();

				}
				hideKeyboard();
			}
		});

		// One reusable dialog whose Ok button only dismisses it; showResultMessage sets its text
		// each time.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
		
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mbp, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key reaches the empty onBackPressed; the event still goes
		// on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The settings entry is consumed without any action.
		case R.id.action_settings:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Error codes only remove the spinner and 'logout' leaves the screen. Any other reply starts
	 * polling after firstPollDelay, and the first feed reply then dismisses the spinner.
	 */
	private class SubscribeCallback implements PingResultHandler {

		@Override
		public String onPingResult(String result) {
			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				Utilities.log("SubscribeResultProcess in Mbp Activity Some Exception");
				dismissProgress();
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities
						.log("SubscribeResultProcess in Top Mover Watch Activity logout");
				onLogout();
			} else {
				if (polling) {
					handler.removeCallbacks(refreshTask);
					handler.postDelayed(refreshTask, AppConfig.firstPollDelay);
				}
			}
			return null;
		}

	}

	/**
	 * Focus is requested first because showSoftInput acts on the focused view.
	 */
	public void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		view.requestFocus();
		imm.showSoftInput(view, 0);
	}
	
	/**
	 * Each response dismisses the spinner first. Error codes keep the loop going at pollInterval,
	 * 'logout' leaves the screen and ends the loop, and any other text is feed data for
	 * processFeed, which schedules the next poll itself.
	 */
	private class MbpCallCallback implements PingResultHandler {

		@Override
		public String onPingResult(String result) {
			try {
				dismissProgress();
				if (result.equalsIgnoreCase("NoInterNet")
						|| result.equalsIgnoreCase("ClientProtocolException")
						|| result.equalsIgnoreCase("IOException")
						|| result.equalsIgnoreCase("Exception")
						|| result.equalsIgnoreCase("ENDUP")) {
					Utilities.log("MbpCallResultProcess in Mbp Activity Some Error");
					if (polling) {
						handler.removeCallbacks(refreshTask);
						handler.postDelayed(refreshTask, AppConfig.pollInterval);
					}
				} else if (result.equalsIgnoreCase("logout")) {
					Utilities
							.log("MbpCallResultProcess in Mbp Activity logout");
					onLogout();
				} else {
					processFeed(result);
				}
			} catch (Exception e) {
				Utilities.logException(e);
			}
			return null;
		}

	}

	@Override
	public void onResult(String resultA) {
		Utilities.log("Re-Login Result: " + resultA);
		dismissProgress();
		showResultMessage(resultA);
	}

	/**
	 * Reads capObject from the JSON reply. An empty object shows 0 for both limits. Otherwise the
	 * lowerLocked and upperCapped values are shown, except that both views are blanked when
	 * AppConfig.capEnabled is set and the typed symbol is a contract name. Parse errors are only
	 * logged, leaving the views as they were.
	 */
	private class SingleFeedCallback implements PingResultHandler {
		@Override
		public String onPingResult(String resultA) {
			if (resultA.equalsIgnoreCase("NoInterNet")
					|| resultA.equalsIgnoreCase("ClientProtocolException")
					|| resultA.equalsIgnoreCase("IOException")
					|| resultA.equalsIgnoreCase("Exception")
					|| resultA.equalsIgnoreCase("ENDUP")) {
				Utilities.log("SingleFeedResultProcess in Mbp Activity Some Exception");
			} else if (resultA.equalsIgnoreCase("logout")) {
				Utilities
						.log("SingleFeedResultProcess in Top Mover Watch Activity logout");
				onLogout();
			} else {
				try {
					JSONObject singleFeedjsonObject = new JSONObject(resultA);
					singleFeedjsonObject.getString("feedString");
					String capStringC = singleFeedjsonObject
							.getString("capObject");
					JSONObject caJsonObj = new JSONObject(capStringC);
					if (caJsonObj.length() != 0
							&& !caJsonObj.toString().equalsIgnoreCase("{}")) {
						if (AppConfig.capEnabled && AppState.contractNames.contains(
								scripInput.getText().toString())) {
							lowerLockText.setText("");
							upperCapText.setText("");
						} else {
							lowerLockText.setText(caJsonObj
									.getString("lowerLocked"));
							upperCapText.setText(caJsonObj
									.getString("upperCapped"));
						}
					} else {
						lowerLockText.setText("0");
						upperCapText.setText("0");
					}
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}
			return null;
		}
	}

	/**
	 * Requests the singlefeed endpoint with symbollist 'symbol:market|' for the current inputs;
	 * unlike the feed calls, it sends no user id or token.
	 */
	public void fetchSingleFeed() {
		final HttpCallTask singleFeedCall = new HttpCallTask(
				getApplicationContext(), new SingleFeedCallback());

		try {
			Date date = Calendar.getInstance().getTime();
			String symbolList = URLEncoder.encode(
					scripInput.getText().toString() + ":"
							+ marketText.getText().toString() + "|", "UTF-8");
			String abc = URLEncoder.encode(date.toString(), "UTF-8");
			String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = URLEncoder.encode("MbpActivitySubscribe",
					"UTF-8");
			String URL = AppConfig.baseUrl + "singlefeed?FromActivity="
					+ fromActivity + "&SESSION_ID=" + sessionId
					+ "&symbollist=" + symbolList + "&abc=" + abc;
			singleFeedCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

}
