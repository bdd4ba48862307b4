/*
 * Shows a paged log of trades for the selected account, fetched from the server 15 records at a
 * time, and filters the loaded rows on the device. onResume and each account change call
 * resetAndFetch, which clears the rows, bumps the reload counter and requests page 1. Scrolling to
 * the end of the list requests the next page, but only once the server has sent a total count.
 * Each reply goes to a ResponseHandler that parses rows into records and scripNames, then either
 * re-applies the type and scrip filters or shows every row; records, totalRecords and reloads are
 * the state these callbacks share.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.TradeLogOrderAdapter;
import com.rensatra.tick.model.OrderRecord;
import com.rensatra.tick.model.Pair;
import com.rensatra.tick.holder.LabelHolder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TradeLogActivity extends Activity implements AbsListView.OnScrollListener {
	/**
	 * Every row loaded so far for the current account, in arrival order; filters read from it but
	 * never change it.
	 */
	private ArrayList<OrderRecord> records = new ArrayList<OrderRecord>();
	// counts the reloads, so that the answer to a request made before the last one is dropped
	private int reloads;
	/**
	 * 999999 marks the total as not yet known; it is reset on each reload and replaced by the
	 * count parsed from a reply.
	 */
	private double totalRecords = 999999;
	private Spinner accountSpinner;
	private Spinner typeSpinner;
	private AutoCompleteTextView scripInput;
	/**
	 * Distinct scrip names from the loaded rows, kept sorted, which feed the auto-complete
	 * suggestions.
	 */
	private TreeSet<String> scripNames = new TreeSet<String>();
	private ListView listView;
	/**
	 * Last value of first visible item plus visible count that triggered onScroll, so the same
	 * list end does not request a page twice.
	 */
	private int lastScrollEnd;
	private TradeLogOrderAdapter tradeLogAdapter;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private ArrayAdapter<String> accountAdapter;
	/**
	 * Holds the label in the list footer that shows the record count.
	 */
	private LabelHolder recordCountHolder = new LabelHolder();
	private TextView toastText;
	private Toast toast;
	private DatabaseHelper sessionPrefs;
	private Utilities errorLogger = new Utilities();

	/**
	 * Left empty, so pressing back does not close this screen; leaving goes through onClickBack.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * A new dialog is built on each call because dismissProgressDialog drops the reference after
	 * dismissing.
	 */
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(TradeLogActivity.this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Maps the error codes passed by ResponseHandler to user messages; any other text is shown as
	 * it is.
	 */
	private void showError(String errorMessage) {
		if (alertDialog != null) {
			alertDialog.dismiss();

		}
		// The exact names are tested before the general contains("Exception") branch, so
		// "ClientProtocolException" and "IOException" get their own messages.
		if (errorMessage.equalsIgnoreCase("NoInterNet")) {
			alertDialog
					.setMessage("You are not connected to Internet. Please try again later !");
		}

		else if (errorMessage.equalsIgnoreCase("ClientProtocolException")) {
			alertDialog
					.setMessage("Some error occurred. Please try again later !");

		} else if (errorMessage.equalsIgnoreCase("IOException")) {
			alertDialog
					.setMessage("Server is not responding. Please try again later !");

		}

		else if (errorMessage.contains("Exception")) {

			alertDialog
					.setMessage("Some exception occurred. Please try again later !");
		}

		else if (errorMessage.equalsIgnoreCase("ENDUP")) {
			alertDialog
					.setMessage("You are disconnected from server. Please re-login the App !");
		}
		else alertDialog.setMessage(errorMessage);

		alertDialog.show();

	}

	/**
	 * Clearing the field lets this be called more than once, and makes fetchPage build a fresh
	 * dialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Rebuilds the suggestion adapter from the sorted set on each call, so new scrips from later
	 * pages show up.
	 */
	private void updateScripSuggestions() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.my_auto_search_list_item, new ArrayList<String>(scripNames));
		scripInput.setAdapter(adapter);
	}

	/**
	 * Shows the given rows in the current adapter; the label reads "shown of total" whenever any
	 * rows are loaded, even if the filter leaves none. For example, 12 shown out of 40 gives "12
	 * of 40 Records.".
	 */
	private void updateRecords(ArrayList<OrderRecord> items) {
		tradeLogAdapter.setItems(items);
		if (records.size() > 0) {
			recordCountHolder.labelText.setText(AppState.quantityFormat.format(items.size()) + " of "
					+ AppState.quantityFormat.format(totalRecords) + " Records.");
		} else {
			recordCountHolder.labelText.setText("0 Record.");
		}
	}

	/**
	 * Same as updateRecords, but first replaces the list's adapter with a new one.
	 */
	private void displayRecords(ArrayList<OrderRecord> items) {
		tradeLogAdapter = new TradeLogOrderAdapter(getApplication());
		listView.setAdapter(tradeLogAdapter);
		tradeLogAdapter.setItems(items);
		if (records.size() > 0) {
			recordCountHolder.labelText.setText(AppState.quantityFormat.format(items.size()) + " of "
					+ AppState.quantityFormat.format(totalRecords) + " Records.");
		} else {
			recordCountHolder.labelText.setText("0 Record.");
		}
	}

	/**
	 * Does nothing when no rows are loaded. Otherwise it filters first by type and then by scrip
	 * text.
	 */
	private void filterRecords() {
		if (records.size() > 0) {
			updateRecords(new ArrayList<OrderRecord>());
			ArrayList<OrderRecord> filtered = new ArrayList<OrderRecord>();
			String scrip = scripInput.getText().toString();
			String type = typeSpinner.getSelectedItem().toString();
			ArrayList<OrderRecord> byType = new ArrayList<OrderRecord>();
			if (type.equalsIgnoreCase("all")) {
				byType.addAll(records);
			} else {
				for (int i = 0; i < records.size(); i++) {
					OrderRecord item = records.get(i);
					// Keeps a row when its buySell value, ignoring case, appears inside the
					// spinner text; for example "B" appears in "BUY" at index 0, so that row is
					// kept.
					if (type.toUpperCase().indexOf(item.buySell.toUpperCase()) >= 0) {
						byType.add(item);
					}
				}
			}
			// Blank or all-space scrip text means no scrip filter.
			if (scrip.trim().length() <= 0) {
				filtered.addAll(byType);
			} else {
				for (int i = 0; i < byType.size(); i++) {
					OrderRecord item = byType.get(i);
					// Substring match that ignores case, so typing "ab" keeps any scrip that
					// contains "AB".
					if (item.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0) {

						filtered.add(item);
					}
				}
			}
			displayRecords(filtered);
		}
	}

	/**
	 * Bumping reloads makes every ResponseHandler created before this call ignore its reply.
	 * Restoring the sentinel makes fetchPage request page 1 whatever the old total was.
	 */
	private void resetAndFetch() {
		records.clear();
		reloads++;
		totalRecords = 999999;
		updateRecords(records);
		fetchPage();
	}

	/**
	 * Listeners are attached inside posted Runnables, so they are not in place until the view's
	 * queue runs them after onCreate.
	 */
	private void bindListeners() {
		accountSpinner.post(new Runnable() {
			@Override
			public void run() {
				accountSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								// Changing the account reloads everything from page 1.
								onClickRefresh(null);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
			}
		});
		typeSpinner.post(new Runnable() {
			@Override
			public void run() {
				typeSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								filterRecords();
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
			}
		});
		scripInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// Re-filters on every key event; returning false lets the text view still handle
				// the key.
				filterRecords();
				return false;
			}
		});
		scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				filterRecords();
			}
		});
	}

	/**
	 * Requests the next page only while pages remain. Pages are counted as ceil(totalRecords / 15)
	 * and ceil(records.size() / 15). With a total of 40 and 30 rows loaded, 3 >= 2 + 1, so page 3
	 * is requested; with 40 rows loaded, 3 < 4 and nothing is sent. While the total is still the
	 * sentinel, 66667 pages are assumed, so page 1 is always sent.
	 */
	private void fetchPage() {
		try {
			int total = (int) Math.ceil(totalRecords / 15.0);
			int loaded = (int) Math.ceil(records.size() / 15.0);
			if (total >= (loaded + 1)) {
				dismissProgressDialog();
				createProgressDialog();
				progressDialog.show();
				String encodedUserID = URLEncoder.encode(
						AppState.clientCode, "UTF-8");
				String account = URLEncoder.encode(accountSpinner
						.getSelectedItem().toString(), "UTF-8");
				String encodedSessionID = URLEncoder.encode(
						AppState.sessionId, "UTF-8");
				String activity = URLEncoder.encode("TradeLog", "UTF-8");
				HttpCallTask asyncCaller = new HttpCallTask(
						getApplicationContext(), new ResponseHandler());
				String url = AppConfig.baseUrl
						+ "LogsServletAndroid"
						+ "?FromActivity="
						+ activity
						+ "&SESSION_ID="
						+ encodedSessionID
						+ "&userid="
						+ encodedUserID
						+ "&acc="
						+ account
						+ "&logname=trade&pageNo="
						+ (loaded + 1) + "&recordSize=15";
				asyncCaller.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		} catch (Exception ex) {
			dismissProgressDialog();
			Utilities.logException(ex);
		}
	}

	public void onClickBack(View v) {
		this.finish();
	}

	public void onClickRefresh(View v) {
		resetAndFetch();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_log);
		accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
		scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		typeSpinner = (Spinner) findViewById(R.id.spinnerType);
		listView = (ListView) findViewById(R.id.listView);
		// Suggestions show after a single typed character.
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);
		sessionPrefs = new DatabaseHelper(getApplicationContext());
		List<String> userAccounts = new ArrayList<String>();
		for (Pair pair : AppState.accountList) {
			userAccounts.add(pair.getFirst());
		}
		List<String> types = new ArrayList<String>();
		types.add("All");
		types.add("Buy");
		types.add("Sell");
		accountAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, userAccounts);
		accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, types);
		typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeAdapter);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The count label sits in a list footer, so it scrolls with the rows and adds one to the
		// list's item count.
		View footerView = inflater.inflate(R.layout.record_count, null, false);
		recordCountHolder.labelText = (TextView) footerView
				.findViewById(R.id.txtRecordCount);
		recordCountHolder.labelText.setText("");
		footerView.setTag(recordCountHolder);
		listView.addFooterView(footerView);
		bindListeners();
		tradeLogAdapter = new TradeLogOrderAdapter(this);
		listView.setAdapter(tradeLogAdapter);
		createProgressDialog();
		listView.setOnScrollListener(this);
		LayoutInflater toastInflater = getLayoutInflater();
		// The session-expired toast is built here but never shown in this class.
		View toastLayout = toastInflater.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) toastLayout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastLayout);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TradeLogActivity.this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		// A single reusable dialog; showError changes its message before each show.
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trade_log, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press runs the empty onBackPressed; repeats go straight to the parent.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		// Calls the parent KeyEvent
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as the app's current context each time it comes to the front.
		AppState.appContext = this;
		// Restores the account saved for this client code and falls back to the first entry when
		// that account is not in the spinner.
		String selected = sessionPrefs.getAccount(AppState.clientCode).getFirst();
		int pos = accountAdapter.getPosition(selected);
		if (pos == -1)
			accountSpinner.setSelection(0);
		else
			accountSpinner.setSelection(pos);
		// Reloads from page 1 on every resume, including the first one after onCreate.
		resetAndFetch();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int curScrollEnd = firstVisibleItem + visibleItemCount;
		// Acts only when the last item, the footer included, is visible and this end position has
		// not been handled already.
		if ((curScrollEnd == totalItemCount)
				&& (lastScrollEnd != curScrollEnd)) {
			lastScrollEnd = curScrollEnd;
			// No paging until a reply has supplied the real total.
			if (totalRecords != 999999) {
				fetchPage();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Handles one server reply; each instance belongs to the reload that was current when it was
	 * created.
	 */
	private class ResponseHandler implements PingResultHandler {
		private final int reload = reloads;

		@Override
		public String onPingResult(String responseString) {
			// A reply from an older reload is dropped here, so rows from another account or a
			// stale page never get appended.
			if (reload != reloads)
				return null;
			// These exact codes are errors and go to showError; other text is treated as data.
			if (responseString.equalsIgnoreCase("NoInterNet")
					|| responseString.equalsIgnoreCase("ClientProtocolException")
					|| responseString.equalsIgnoreCase("IOException")
					|| responseString.equalsIgnoreCase("Exception")||responseString.equalsIgnoreCase("ENDUP")) {
				Utilities.log("Outstanding Log Result Some Error");
				dismissProgressDialog();
				showError(responseString);
			} else {
				// The text after the first "^" is the total record count, with quotes removed. If
				// parsing fails, the old total stays.
				if (responseString.contains("^")) {
					try {
						String strTotCount = responseString.split("\\^")[1];
						strTotCount = strTotCount.replaceAll("\"", "").trim();
						totalRecords = Double.parseDouble(strTotCount);
					} catch (Exception ex) {
						Utilities.logException(ex);
					}
				}
				if (responseString.contains("|")) {
					String[] entries = responseString
							.split("\\|", -1);
					for (int i = 0; i < entries.length; i++) {
						String entry = entries[i];
						if (entry.contains(";")) {
							try {
								// Each row holds at least ten ";"-separated fields; a short row or
								// a bad number is logged and that row is skipped.
								String[] fields = entry.split(";", -1);
								OrderRecord record = new OrderRecord();
								record.scrip = fields[0];
								record.orderNo = fields[1];
								record.market = fields[2];
								record.time = fields[3];
								record.buySell = fields[4];
								record.buyAverage = AppState.priceFormat
										.format(Double
												.parseDouble(fields[5]));
								record.sellAverage = AppState.priceFormat
										.format(Double
												.parseDouble(fields[6]));
								record.volume = AppState.quantityFormat
										.format(Double
												.parseDouble(fields[7]));
								record.buyTotal = AppState.quantityFormat
										.format(Double
												.parseDouble(fields[8]));
								record.sellTotal = AppState.quantityFormat
										.format(Double
												.parseDouble(fields[9]));
								scripNames.add(record.scrip);
								records.add(record);
							} catch (Exception ex) {
								Utilities.logException(ex);
							}
						}
					}
				}
				updateScripSuggestions();
				// With a type other than "All" or some scrip text active, the new rows are
				// filtered; otherwise every loaded row is shown.
				if (typeSpinner.getSelectedItemPosition() > 0 || scripInput.getText().toString().trim().length() > 0)
					filterRecords();
				else
					updateRecords(records);
				dismissProgressDialog();
			}
			return null;
		}
	}

}
