/*
 * Shows a ranked list of one kind of top mover, named by the launching intent's "moverName" extra,
 * and keeps it live from a polled market feed. Each start runs LoadMoversTask, whose request's
 * reply reaches MoversResultProcessor. That processor parses the rows into TickData, fills the
 * shared quotes map and the ordered symbols list, subscribes those keys to the feed and rebinds
 * the ListView. While the activity is resumed, RefreshRunnable polls the feed on the handler, and
 * FeedResultProcessor updates quotes and queues the next poll only while isActive is true.
 * QuoteAdapter draws each row from symbols and quotes, tapping a row tries to add its scrip to the
 * profile lists in AppState, and a "logout" reply to any request sends the user to the login
 * screen.
 */
package com.rensatra.tick.Watches;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.PriceChange;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.TickData;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Top_Mover_Watch_Activity extends Activity {

	/**
	 * Gets its adapter only once symbols is non-empty, in the mover reply or a later poll, so it
	 * shows nothing before that.
	 */
	ListView listView;
	String subscribeResponse;

	// Serialized as "KEY1;KEY2;..." for the feed subscription request
	public ArrayList<String> symbols = new ArrayList<String>() {
		public String toString() {
			// Every key, the last included, is followed by a semicolon, so two keys P and Q give
			// "P;Q;" and an empty list gives an empty string.
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < this.size(); i++) {
				buffer.append(this.get(i)).append(";");
			}
			return buffer.toString();
		}
	};

	/**
	 * Holds the last tick received per tick key, from either the mover reply or the feed. Each new
	 * tick's close is compared with the stored one to set its volumeState, and refreshes never
	 * clear this map, so those comparisons span reloads.
	 */
	Map<String, TickData> quotes = new HashMap<String, TickData>();
	QuoteAdapter adapter;
	Toast warningToast;

	/**
	 * True only between onResume and onPause; the feed callback checks it before queueing another
	 * poll, so a reply arriving after pause ends the polling chain.
	 */
	private boolean isActive;
	private Utilities utils = new Utilities();
	/**
	 * Created with the activity on the main thread, so refreshRunnable and its rebinding of the
	 * list run there.
	 */
	private Handler handler = new Handler();

	/**
	 * One instance is reused for every poll, which lets onPause cancel queued polls with
	 * removeCallbacks on this same object.
	 */
	RefreshRunnable refreshRunnable = new RefreshRunnable();
	/**
	 * Shared by all rows and reassigned on every getView call, so it is only meaningful inside
	 * that call.
	 */
	QuoteViewHolder holder;
	ProgressDialog progressDialog;

	/**
	 * Row binder: the count and order come from the symbols list and the contents from the quotes
	 * map, so a key in symbols with no tick gets a blank placeholder row.
	 */
	private class QuoteAdapter extends BaseAdapter {
		ArrayList<String> symbols = new ArrayList<String>();
		LayoutInflater inflater = null;
		Context context;

		public QuoteAdapter(Context context, ArrayList<String> symbols) {
			this.context = context;
			// Keeps a reference to the activity's own list rather than a copy, so keys added or
			// cleared there show up after notifyDataSetChanged.
			this.symbols = symbols;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return symbols.size();
		}

		@Override
		public Object getItem(int position) {
			return symbols.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// New views are inflated once and their child views cached in the tag; recycled views
			// reuse the cached holder, which is why the branches below overwrite values a recycled
			// row may still hold.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.top_mover_cell, null);
				holder = new QuoteViewHolder();
				holder.scripText = (AutoResizeTextView) convertView.findViewById(R.id.txtScrip);
				holder.volumeText = (TextView) convertView.findViewById(R.id.txtVolume);
				holder.nameText = (AutoResizeTextView) convertView.findViewById(R.id.watchScripName);
				holder.lastPriceText = (AutoResizeTextView) convertView.findViewById(R.id.txtLastTradePrice);
				holder.changeText = (AutoResizeTextView) convertView.findViewById(R.id.txtChange);
				holder.changeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_market_change);
				convertView.setTag(holder);
			} else {
				holder = (QuoteViewHolder) convertView.getTag();
			}

			TickData data = quotes.get(symbols.get(position));
			// "##0.00" always prints two decimals and at least one integer digit, for example 0.5
			// as "0.50" and 1234.5 as "1234.50" without grouping.
			DecimalFormat formate = new DecimalFormat("##0.00");

			if (data != null) {
				holder.scripText.setText(data.getName());
				holder.nameText.setText(data.getSymbol());

				// This is the row's share of the ALLSHR market volume, and it stays "0.00" when
				// that market entry is missing or has an empty volume. With an ALLSHR volume of
				// "250m", 2,500,000 gives 2.5 / 250 * 100 = 1.0.
				String percentageVolume = "0.00";
				if (AppState.marketInfoByCode.get("ALLSHR") != null && !AppState.marketInfoByCode.get("ALLSHR").getVolumeInMillions().equals("")) {
					double volInMillion = Double.parseDouble(String.valueOf(Utilities.roundTo(data.getBatch() / 1000000.0, 2)));
					percentageVolume = String.valueOf(((volInMillion / Double.parseDouble(AppState.marketInfoByCode.get("ALLSHR").getVolumeInMillions().replace("m", ""))) * 100));
				}
				
				// Chooses the format by character count. A batch of 123456 has six characters and
				// is shown in millions with an m suffix and its ALLSHR share in brackets, while
				// 99999 falls to the else branch and appears as "99,999"; a minus sign counts
				// toward the length.
				if (String.valueOf(data.getBatch()).length() > 5) {
					String volume = formate.format(Utilities.roundTo(Double.valueOf(Double.parseDouble(String.valueOf(data.getBatch())) / 1000000).doubleValue(), 2)) + "m" + "  " + "(" + formate.format(Utilities.roundTo(Double.parseDouble(percentageVolume), 2)) + "%)";
					holder.volumeText.setText(volume);
				} else {
					DecimalFormat format = new DecimalFormat("###,###");
					holder.volumeText.setText(format.format(data.getBatch()));
				}

				String percentageChange = "0.00";
				// getLow() serves as the change amount here and getClose() as the price: with
				// close 102 and low 2 this gives 2 / (102 - 2) * 100 = 2.00. A zero change keeps
				// the "0.00" default.
				if (data.getLow() != 0) {
					percentageChange = formate.format(Utilities.roundTo(((data.getLow() / (data.getClose() - data.getLow())) * 100), 2));
				}

				// volumeState is set by the result processors from the close compared with the
				// previous tick's close. LOW shows a yellow price, HIGH a green price in a green
				// box, and UNCHANGED a white price; only HIGH keeps the minus sign in the change
				// text.
				if (data.volumeState.equals(PriceChange.LOW)) {
					// The sign is read from the text form, so a change of -1.5 picks the red box
					// and 1.5 the green one.
					if (String.valueOf(data.getLow()).contains("-")) {
						holder.changeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
					} else {
						holder.changeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					}
					holder.lastPriceText.setTextColor(getResources().getColor(R.color.yellow));
					holder.lastPriceText.setText(formate.format(data.getClose()).replace("-", ""));
					holder.changeText.setText(formate.format(data.getLow()).replace("-", "") + " (" + percentageChange.replace("-", "") + "%)");

				} else if (data.volumeState.equals(PriceChange.HIGH)) {
					holder.changeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					holder.lastPriceText.setTextColor(getResources().getColor(R.color.green));
					holder.lastPriceText.setText(formate.format(data.getClose()).replace("-", ""));
					holder.changeText.setText(formate.format(data.getLow()) + " (" + percentageChange.replace("-", "") + "%)");

				} else if (data.volumeState.equals(PriceChange.UNCHANGED)) {
					if (String.valueOf(data.getLow()).contains("-")) {
						holder.changeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
					} else {
						holder.changeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
					}
					holder.lastPriceText.setTextColor(getResources().getColor(R.color.white));
					holder.lastPriceText.setText(formate.format(data.getClose()).replace("-", ""));
					holder.changeText.setText(formate.format(data.getLow()).replace("-", "") + " (" + percentageChange.replace("-", "") + "%)");

				}

			} else {
				// Blanks every field because a recycled view may still show another row's values.
				holder.changeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
				holder.scripText.setText("");
				holder.volumeText.setText("");
				holder.nameText.setText("");
				holder.lastPriceText.setText("0.00");
				holder.changeText.setText("0.00");
				holder.lastPriceText.setTextColor(getResources().getColor(R.color.white));
			}

			return convertView;
		}
	}

	private class QuoteViewHolder {
		AutoResizeTextView scripText;
		TextView volumeText;
		AutoResizeTextView nameText;
		TextView lastPriceText;
		AutoResizeTextView changeText;
		RelativeLayout changeLayout;

	}

	/**
	 * Shows a blocking progress dialog and builds and launches the mover request off the UI
	 * thread; the reply is handled by MoversResultProcessor, not by this task.
	 */
	private class LoadMoversTask extends AsyncTask<Void, Void, Void> {

		protected Void loadMovers(Void... params) {

			Thread.currentThread().setName("Loading Top Movers");
			HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new MoversResultProcessor());

			try {
				String date = Calendar.getInstance().getTime().toString();
				date = URLEncoder.encode(date, "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity = URLEncoder.encode("TopMoverWatchTopMoversServlet", "UTF-8");

				// Spaces are stripped from the extra, so a name such as "A B" is sent as type
				// "AB". If the extra is missing, replaceAll throws, the catch logs it and no
				// request is sent.
				String topMoverType = getIntent().getStringExtra("moverName");
				topMoverType = topMoverType.replaceAll(" ", "");

				// Asks for count=10 rows. The date, session id and source values are URL-encoded
				// above, while the type is used as read from the extra with spaces removed.
				String queryString = "?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionId + "&identifier=TopMoversForm&count=10&type=" + topMoverType + "&date=" + date;
				String restUrl = AppConfig.baseUrl + "TopMoversServlet" + queryString;

				// Hands the request to the shared thread pool and returns at once, so
				// onPostExecute and the dialog dismissal can come before the reply has been
				// parsed.
				httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, restUrl);
			} catch (Exception e) {
				Utilities.logException(e);

			}

			return null;
		}

		protected void showResult(Void result) {
			super.onPostExecute(result);
			Utilities.log("onPostExecute = " + symbols.size());
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadMovers(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Each run makes a new dialog; the field then refers only to the latest one, which
			// showResult dismisses.
			if (progressDialog != null) {
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(Top_Mover_Watch_Activity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			// Non-cancelable, so the user cannot close it; it goes away only in showResult.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();

		}

	}

	private class SubscribeResultProcessor implements PingResultHandler {
		@Override
		public String onPingResult(String result) {
			// The reply is compared, ignoring case, with fixed status words that are only logged.
			// "logout" also leaves for the login screen, and any other text is kept in
			// subscribeResponse.
			if (result.equalsIgnoreCase("NoInterNet")) {
				Utilities.log("SubscribeResultProcess in Top Mover Watch Activity " + "NoInterNet");
			} else if (result.equalsIgnoreCase("ClientProtocolException")) {
				Utilities.log("SubscribeResultProcess in Top Mover Watch Activity " + "ClientProtocolException");
			} else if (result.equalsIgnoreCase("IOException")) {
				Utilities.log("SubscribeResultProcess in Top Mover Watch Activity " + "IOException");
			} else if (result.equalsIgnoreCase("Exception")) {
				Utilities.log("SubscribeResultProcess in Top Mover Watch Activity " + "Exception");
			} else if (result.equalsIgnoreCase("ENDUP")) {
				Utilities.log("SubscribeResultProcess in Top Mover Watch Activity " + "ENDUP");
			} else if (result.equalsIgnoreCase("logout")) {
				Utilities.log("SubscribeResultProcess in Top Mover Watch Activity " + "logout");
				redirectToLogin();
			} else {
				subscribeResponse = result;
			}
			return null;
		}
	}

	private class MoversResultProcessor implements PingResultHandler {
		@Override
		public String onPingResult(String result) {

			try {
				if (result.equalsIgnoreCase("NoInterNet")) {
					Utilities.log("MoversSymbolResultProcess in Top Mover Watch Activity " + "NoInterNet");
				} else if (result.equalsIgnoreCase("ClientProtocolException")) {
					Utilities.log("MoversSymbolResultProcess in Top Mover Watch Activity " + "ClientProtocolException");
				} else if (result.equalsIgnoreCase("IOException")) {
					Utilities.log("MoversSymbolResultProcess in Top Mover Watch Activity " + "IOException");
				} else if (result.equalsIgnoreCase("Exception")) {
					Utilities.log("MoversSymbolResultProcess in Top Mover Watch Activity " + "Exception");
				} else if (result.equalsIgnoreCase("ENDUP")) {
					Utilities.log("MoversSymbolResultProcess in Top Mover Watch Activity " + "ENDUP");
				} else if (result.equalsIgnoreCase("logout")) {
					Utilities.log("MoversSymbolResultProcess in Top Mover Watch Activity " + "logout");
					redirectToLogin();
				} else {
					// A blank reply changes nothing. Records are separated by "|" and fields by
					// ";", in the order name, close, low, total, batch. Thousands separators are
					// stripped, so "1,234.50" parses as 1234.50.
					if (result.trim().length() > 0) {
						// String.split drops trailing empty strings, so a reply ending in "|"
						// gives no empty record.
						String[] records = result.split("\\|");

						if (records.length > 0) {
							for (int i = 0; i < records.length; i++) {
								// The -1 limit keeps empty trailing fields. A record with fewer
								// than five fields or a non-numeric one throws, and the outer
								// catch then skips the remaining records and the list refresh
								// below.
								String[] fields = records[i].split("\\;", -1);
								TickData tick = new TickData();
								tick.setName(fields[0]);
								tick.setClose(Double.parseDouble(fields[1].replace(",", "")));
								tick.setLow(Double.parseDouble(fields[2].replace(",", "")));
								tick.setTotal(Long.parseLong(fields[3].replace(",", "")));
								tick.setBatch(Long.parseLong(fields[4].replace(",", "")));
								// The exchange comes from the name alone, and name plus exchange
								// form the key for the display-name lookup in AppState.scripByKey.
								tick.setExchange(Utilities.classifyContract(tick.getName()));

								String key = tick.getName() + ":" + tick.getExchange();

								if (AppState.scripByKey.get(key) != null) {
									tick.setSymbol(AppState.scripByKey.get(key).getName());
								} else {
									tick.setSymbol("Invalid Scrip");
								}

								String tickKey = tick.getKey();
								// A key seen for the first time is UNCHANGED. After that, a
								// previous close of 10 and a new close of 10.5 give HIGH, and 10.5
								// then 10 give LOW.
								if (quotes.get(tickKey) != null) {
									TickData lastUpdatedTick = quotes.get(tickKey);
									if (lastUpdatedTick.getClose() < tick.getClose()) {
										tick.volumeState = PriceChange.HIGH;

									} else if (lastUpdatedTick.getClose() > tick.getClose()) {
										tick.volumeState = PriceChange.LOW;

									} else if (lastUpdatedTick.getClose() == tick.getClose()) {
										tick.volumeState = PriceChange.UNCHANGED;
									}
								} else {
									tick.volumeState = PriceChange.UNCHANGED;
								}

								// symbols keeps first-arrival order with no duplicates, while
								// quotes is overwritten with each reply's tick.
								if (!symbols.contains(tickKey)) {
									symbols.add(tickKey);
								}
								quotes.put(tickKey, tick);
							}
						}
						if (symbols.size() > 0) {
							// The whole current key list is subscribed again each time a reply
							// yields keys.
							subscribeToFeed();
							adapter.notifyDataSetChanged();
							// The first visible position and its pixel offset are captured before
							// setAdapter resets the list, then restored so the user's scroll place
							// survives the rebind.
							int position = listView.getFirstVisiblePosition();

							View v = listView.getChildAt(0);
							int offset = (v == null) ? 0 : v.getTop();

							listView.setAdapter(adapter);
							listView.setSelectionFromTop(position, offset);
						}
					}
				}
			} catch (Exception e) {
				Utilities.logException(e);
			}
			Utilities.log("before onPostExecute = " + symbols.size());
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_mover_watch);

		listView = (ListView) findViewById(android.R.id.list);
		// Built here but attached to the list only when data arrives.
		adapter = new QuoteAdapter(Top_Mover_Watch_Activity.this, symbols);
		String topMoverName = getIntent().getStringExtra("moverName");

		TextView activityTitle = (TextView) findViewById(R.id.watchesSubTitle);
		activityTitle.setText(topMoverName);

		// The session-expiry toast is built once here and shown by redirectToLogin.
		View layout = getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
		((TextView) layout.findViewById(R.id.toastText)).setText("Your Session has been expired!");
		warningToast = new Toast(this);
		warningToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		warningToast.setDuration(Toast.LENGTH_LONG);
		warningToast.setView(layout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.top__mover__watch_, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One feed poll: sends a Type=Recieve request, then rebinds the list from whatever quotes
	 * already holds. It does not queue itself; FeedResultProcessor queues the next run.
	 */
	private class RefreshRunnable implements Runnable {
		public void run() {
			HttpCallTask feedTask = new HttpCallTask(getApplicationContext(), new FeedResultProcessor());

			try {
				String date = Calendar.getInstance().getTime().toString();
				date = URLEncoder.encode(date, "UTF-8");
				String from = URLEncoder.encode("TopMoverWatchMarketFeed", "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				Utilities.log("Top Movers Watch Activity WatchRunnable");
				// The request is asynchronous, so this poll's ticks reach the screen only on a
				// later run's rebind.
				feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.baseUrl + "feed?FromActivity=" + from + "&SESSION_ID=" + sessionId + "&userid=" + AppState.clientCode + "&usercode=" + AppState.sessionToken + "&Type=Recieve&Action=&abc="
						+ date);
			} catch (Exception e) {
				Utilities.logException(e);
			}

			runOnUiThread(new Runnable() {

				public void run() {
					// With no symbols yet, the list is left untouched.
					if (symbols.size() > 0) {
						adapter.notifyDataSetChanged();

						int position = listView.getFirstVisiblePosition();
						View v = listView.getChildAt(0);
						int offset = (v == null) ? 0 : v.getTop();

						listView.setAdapter(adapter);
						listView.setSelectionFromTop(position, offset);
					}
					Utilities.log("Top Movers Watch timer is called!");

				}
			});
		}
	}

	private class FeedResultProcessor implements PingResultHandler {
		public String onPingResult(String result) {
			try {
				// Each failure word is logged and, while the activity is active, the next poll is
				// queued after feedRefreshInterval; "logout" queues nothing.
				if (result.equalsIgnoreCase("NoInterNet")) {
					Utilities.log("WatchResultProcess in Top Mover Watch Activity " + "Some Error");
					if (isActive) {
						handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
					}
				} else if (result.equalsIgnoreCase("ClientProtocolException")) {
					Utilities.log("WatchResultProcess in Top Mover Watch Activity " + "Some Error");
					if (isActive) {
						handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
					}
				} else if (result.equalsIgnoreCase("IOException")) {
					Utilities.log("WatchResultProcess in Top Mover Watch Activity " + "Some Error");
					if (isActive) {
						handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
					}
				} else if (result.equalsIgnoreCase("Exception")) {
					Utilities.log("WatchResultProcess in Top Mover Watch Activity " + "Some Error");
					if (isActive) {
						handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
					}
				} else if (result.equalsIgnoreCase("ENDUP")) {
					Utilities.log("WatchResultProcess in Top Mover Watch Activity " + "Some Error");
					if (isActive) {
						handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
					}
				} else if (result.equalsIgnoreCase("logout")) {
					Utilities.log("WatchResultProcess in Top Mover Watch Activity " + "logout");
					redirectToLogin();
				} else {
					// Only replies containing "MKT-FEED" are parsed; the rest fall through to the
					// repost. Packets are split by "%" and only the first is used: its text
					// between the first and second "*" is split into ticks by "||", and each tick
					// into fields by ";", with name and exchange first.
					if (result.length() > 0 && result.contains("MKT-FEED")) {
						String[] packets = result.split("\\%");

						if (packets.length > 0) {
							String[] feeds = packets[0].split("\\*")[1].split("\\|\\|");

							for (int i = 0; i < feeds.length; i++) {
								String[] fields = feeds[i].split(";");
								TickData tick = new TickData();

								// The display name is set only on a match; unlike the mover reply
								// there is no "Invalid Scrip" fallback.
								String key = fields[0] + ":" + fields[1];

								if (AppState.scripByKey.get(key) != null) {
									tick.setSymbol(AppState.scripByKey.get(key).getName());
								}
								tick.setName(fields[0]);
								tick.setExchange(fields[1]);
								// Each numeric field is parsed on its own, so one bad value leaves
								// only that field at its default. A tick with fewer than 12 fields
								// throws outside these guards; the outer catch then posts the next
								// poll instead of the repost below.
								try {
									tick.setTimestamp(Long.parseLong(fields[2]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setOpen(Double.parseDouble(fields[3]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setHigh(Double.parseDouble(fields[4]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setVolume(Long.parseLong(fields[5]));
								} catch (Exception e) {

									utils.logException(e);
								}
								tick.setRemark(fields[6]);
								tick.setNote(fields[7]);
								try {
									tick.setLow(Double.parseDouble(fields[8]));
								} catch (Exception e) {

									utils.logException(e);
								}
								tick.setStatus(fields[9]);
								try {
									tick.setClose(Double.parseDouble(fields[10]));
								} catch (Exception e) {

									utils.logException(e);
								}
								tick.setLabel(fields[11]);
								// Fields 12 to 19 sit inside guards too, so a tick with 12 to 19
								// fields is still stored, with the missing values left as a new
								// TickData has them.
								try {
									tick.setBid(Double.parseDouble(fields[12]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setAsk(Double.parseDouble(fields[13]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setLast(Double.parseDouble(fields[14]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setCount(Long.parseLong(fields[15]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setTotal(Long.parseLong(fields[16]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setBatch(Long.parseLong(fields[17]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setChangeValue(Double.parseDouble(fields[18]));
								} catch (Exception e) {

									utils.logException(e);
								}
								try {
									tick.setChangePercent(Double.parseDouble(fields[19]));
								} catch (Exception e) {

									utils.logException(e);
								}

								String tickKey = tick.getKey();
								// Compared the same way as in the mover reply, so a feed tick
								// whose close matches the stored one is UNCHANGED.
								if (quotes.get(tickKey) != null) {
									TickData lastUpdatedTick = quotes.get(tickKey);
									if (lastUpdatedTick.getClose() < tick.getClose()) {
										tick.volumeState = PriceChange.HIGH;

									} else if (lastUpdatedTick.getClose() > tick.getClose()) {
										tick.volumeState = PriceChange.LOW;

									} else if (lastUpdatedTick.getClose() == tick.getClose()) {
										tick.volumeState = PriceChange.UNCHANGED;
									}
								} else {
									tick.volumeState = PriceChange.UNCHANGED;
								}
								// Feed ticks are stored for any key, but only keys already in
								// symbols get a row; the feed never adds to symbols.
								quotes.put(tickKey, tick);
							}
						}
					}
					// Success and unparsed responses also schedule the next poll. This repost, or
					// the one in the catch below, keeps polling alive after the first run.
					if (isActive) {
						handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
					}
				}
			} catch (Exception e) {
				utils.logException(e);
				if (isActive) {
					handler.postDelayed(refreshRunnable, AppConfig.feedRefreshInterval);
				}
			}
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key calls onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so back presses do not close this screen; bnBtnBackClick is the way out.
	 */
	@Override
	public void onBackPressed() {

	}

	/* Redirect to login screen */
	private void redirectToLogin() {

		warningToast.show();
		Intent intent = new Intent(Top_Mover_Watch_Activity.this, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK makes the login screen the only activity in a new task, and
		// finish ends this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	/**
	 * Adds a tapped row's scrip to AppState.scripSearchList, with one toast for each outcome. The
	 * 50 limit is checked against AppState.sessionList, which this method reads but never adds to.
	 */
	public void addingItemToProfile(View view) {
		if (AppState.sessionList.size() < 50) {
			try {

				// The key is the row's scrip text, which getView filled from the tick's name,
				// trimmed; placeholder rows give an empty key.
				String key = ((AutoResizeTextView) view.findViewById(R.id.txtScrip)).getText().toString().trim();
				String exchange = Utilities.classifyContract(key);
				Quote quote = new Quote(key, exchange);
				utils.log("Market = " + exchange);

				// A key already in the session list as "name:exchange", or a quote already in the
				// search list, is refused with a toast instead of being added twice.
				if (AppState.sessionList.contains(key + ":" + exchange) || AppState.scripSearchList.contains(quote)) {

					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

					TextView text = (TextView) layout.findViewById(R.id.toastText);
					text.setText(key + " already exists in Profile!");

					Toast toast = new Toast(Top_Mover_Watch_Activity.this);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();

				} else {

					AppState.scripSearchList.add(quote);

					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

					TextView text = (TextView) layout.findViewById(R.id.toastText);
					text.setText(key + " added to your Profile!");

					Toast toast = new Toast(Top_Mover_Watch_Activity.this);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.show();
				}

			} catch (Exception e) {
				// Any failure in the lookup or the add is logged and reported with a generic
				// toast.
				utils.logException(e);

				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText("Unable to add scrip to the profile!");

				Toast toast = new Toast(Top_Mover_Watch_Activity.this);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}

		} else {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.toastText);
			text.setText("You can't add more than 50 scrips!");

			Toast toast = new Toast(Top_Mover_Watch_Activity.this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}

	public void bnBtnBackClick(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = this;
		isActive = true;
		handler.postDelayed(refreshRunnable, AppConfig.feedStartDelay);
	}

	/**
	 * Subscribes every key in symbols to the feed in one request: with keys P and Q the Action
	 * value is "MKT-FEED|P;Q;" before encoding. The reply goes to SubscribeResultProcessor.
	 */
	public void subscribeToFeed() {

		HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new SubscribeResultProcessor());

		try {
			Date date = Calendar.getInstance().getTime();
			String action = URLEncoder.encode("MKT-FEED|" + symbols.toString(), "UTF-8");
			String dateTime = URLEncoder.encode(date.toString(), "UTF-8");
			String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String from = URLEncoder.encode("TopMoverWatchSubscribe", "UTF-8");

			httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.baseUrl + "feed?FromActivity=" + from + "&SESSION_ID=" + sessionId + "&userid=" + AppState.clientCode + "&usercode=" + AppState.sessionToken + "&Type=Subscribe"
					+ "&Action=" + action + "&abc=" + dateTime);
		} catch (Exception e) {
			Utilities.logException(e);

		}
	}

	/**
	 * Clears the key list and redraws before reloading, so the list goes empty until the new reply
	 * arrives. quotes is kept, so reloaded ticks are still compared with their old closes.
	 */
	public void onBtnRefreshClick(View view) {
		try {
			symbols.clear();
			adapter.notifyDataSetChanged();
			new LoadMoversTask().execute();

		} catch (Exception e) {
			e.printStackTrace();
			Utilities.logException(e);

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		new LoadMoversTask().execute();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addingItemToProfile(view);
			}

		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing isActive first stops feed replies still in flight from queueing another poll,
		// and removeCallbacks drops any poll already queued.
		isActive = false;
		handler.removeCallbacks(refreshRunnable);
	}

}
