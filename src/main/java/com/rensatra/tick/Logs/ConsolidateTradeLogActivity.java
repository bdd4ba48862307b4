/*
 * Shows a paged, filterable list of consolidated trade records for one account. Each reload clears
 * the accumulated records, bumps the reload counter and requests page 1 from the logs servlet.
 * HttpCallTask hands the reply to a ResponseHandler, which reads the total count, appends parsed
 * LogItems to records, refreshes the scrip suggestions and redraws the list. Scrolling to the end
 * asks for the next page once the total is known. The type spinner and scrip box filter the loaded
 * records locally without a new request, while the account spinner, refresh and onResume start a
 * fresh reload.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.rensatra.tick.adapter.TradeLogAdapter;
import com.rensatra.tick.holder.LabelHolder;
import com.rensatra.tick.model.LogItem;
import com.rensatra.tick.model.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ConsolidateTradeLogActivity extends Activity implements AbsListView.OnScrollListener {
	private Spinner accountSpinner;
	private AutoCompleteTextView scripAutoComplete;
	private Spinner typeSpinner;
	private ListView listView;
	private TradeLogAdapter tradeLogAdapter;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	/**
	 * End position (first visible plus visible count) that last triggered a page request, so
	 * onScroll asks only once for each distinct end position.
	 */
	private int lastScrollEnd;
	private DatabaseHelper accountStore;
	private ArrayAdapter<String> accountAdapter;
	
	private TextView toastText;
	private Toast toast;
	private Utilities appLog = new Utilities();
	private LabelHolder recordCountHolder = new LabelHolder();
	/**
	 * All records fetched since the last reset, in arrival order; each page is appended here, and
	 * filtering builds new lists while leaving this one intact.
	 */
	private ArrayList<LogItem> records = new ArrayList<LogItem>();
	// counts the reloads, so that the answer to a request made before the last one is dropped
	private int reloads;
	// 999999 stands for a total that is not known yet
	private double totalRecords = 999999;
	/**
	 * Distinct scrip names seen so far, kept in natural String order by the TreeSet for the
	 * suggestion list; resetAndReload does not clear it.
	 */
	private TreeSet<String> scrips = new TreeSet<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consolidate_trade_log);
		
		accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
		
		scripAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		typeSpinner = (Spinner) findViewById(R.id.spinnerType);
		listView = (ListView) findViewById(R.id.listView);
		
		scripAutoComplete.setThreshold(1);
		scripAutoComplete.setFocusable(true);
		accountStore = new DatabaseHelper(this.getApplicationContext());
		
		// Spinner entries are the first element of each account pair; fetchNextPage sends the
		// selected name as the acc parameter.
		List<String> list = new ArrayList<String>();
		for(Pair item: AppState.accountList){
			list.add(item.getFirst());
		}
		
		// Order matters: ResponseHandler treats any position above 0 as an active type filter, and
		// filterRecords matches the label text against each record's side.
		List<String> type = new ArrayList<String>();
		type.add("All");
		type.add("Buy");
		type.add("Sell");
		
		accountAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, list);
		accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);
		
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, type);
		typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeAdapter);
		
		// The footer holds the record-count label, and it counts as a list item in onScroll's end
		// check.
		LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.record_count,null,false);
		
		recordCountHolder.labelText = (TextView)footerView.findViewById(R.id.txtRecordCount);
		recordCountHolder.labelText.setText("");
		footerView.setTag(recordCountHolder);
		listView.addFooterView(footerView);
		
		// fetchNextPage recreates this dialog before each request, because dismissProgressDialog
		// nulls the field.
		createProgressDialog();
		
		setupListeners();
		
		tradeLogAdapter = new TradeLogAdapter(this);
		listView.setAdapter(tradeLogAdapter);
		
		listView.setOnScrollListener(this);
		
		//Setup warning toast
		LayoutInflater tInflater = getLayoutInflater();
		View tView = tInflater.inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) tView.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(tView);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
	}
	
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	/**
	 * Maps a failure code to a user message; the specific codes are tested before the
	 * contains("Exception") catch-all, so ClientProtocolException and IOException keep their own
	 * texts, and any other text is shown as is.
	 */
	private void showErrorMessage(String message) {
		if(null != alertDialog) {
			alertDialog.dismiss();
		}
		
		if(message.equalsIgnoreCase("NoInterNet")) {
			alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		} else if(message.equalsIgnoreCase("ClientProtocolException")) {
			alertDialog.setMessage("Some error occurred. Please try again later !");
		} else if(message.equalsIgnoreCase("IOException")) {
			alertDialog.setMessage("Server is not responding. Please try again later !");
		} else if(message.contains("Exception")) {
			alertDialog.setMessage("Some exception occurred. Please try again later !");
		} else if(message.equalsIgnoreCase("ENDUP")) {
			alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		} else {
			alertDialog.setMessage(message);
		}
		
		alertDialog.show();
	}
	
	/**
	 * Updates the current adapter in place and sets the footer to loaded versus server total, e.g.
	 * "30 of 40 Records." after two pages.
	 */
	private void refreshRecords(ArrayList<LogItem> results) {
		tradeLogAdapter.updateItems(results);
		
		if(records.size() > 0) {
			recordCountHolder.labelText.setText(AppState.quantityFormat.format(results.size()) + " of " + 
					AppState.quantityFormat.format(totalRecords) + " Records.");
		} else {
			recordCountHolder.labelText.setText("0 Record.");
		}
	}

	/**
	 * Account changes start a full reload, while type and scrip changes only refilter loaded
	 * records. The spinner listeners are attached from a posted Runnable, so they are set after
	 * the work already queued on each spinner has run, not during onCreate.
	 */
	private void setupListeners() {
		accountSpinner.post(new Runnable() {
			public void run() {
				accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						onClickRefresh(null);
					}
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
			}
		});
		
		typeSpinner.post(new Runnable() {
			public void run() {
				typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						filterRecords();
					}
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
			}
		});
		
		// Runs for every key event and returns false, so the key is not consumed and still reaches
		// the text box.
		scripAutoComplete.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				filterRecords();
				return false;
			}
		});
		
		scripAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				filterRecords();
			}
		});
	}
	
	/**
	 * Nulls the field after dismissing, so repeated calls do nothing and the next request has to
	 * build a new dialog.
	 */
	private void dismissProgressDialog() {
		if(null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Unlike refreshRecords, installs a fresh adapter bound to the application context before
	 * loading the items; filterRecords uses it for filtered results.
	 */
	private void showRecords(ArrayList<LogItem> results) {
		tradeLogAdapter = new TradeLogAdapter(this.getApplication());
		listView.setAdapter(tradeLogAdapter);
		tradeLogAdapter.updateItems(results);
		
		if(records.size() > 0) {
			recordCountHolder.labelText.setText(AppState.quantityFormat.format(results.size()) + " of " + 
					AppState.quantityFormat.format(totalRecords) + " Records.");
		} else {
			recordCountHolder.labelText.setText("0 Record.");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.consolidate_trade_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Selects the stored preferred account for the current client code. It falls back to the first
	 * entry when getPosition returns -1 because the name is not in the spinner, then reloads from
	 * page 1.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = this;
		
		String preferredAccount = accountStore.getAccount(AppState.clientCode).getFirst();
		int position = accountAdapter.getPosition(preferredAccount);
		if(position == -1) accountSpinner.setSelection(0);
		else accountSpinner.setSelection(position);
		
		resetAndReload();
	}
	
	/**
	 * Order matters. reloads is bumped before the request so replies to earlier requests are
	 * dropped. totalRecords is reset so fetchNextPage asks for page 1: 999999 / 15 rounds up to
	 * 66667 pages, and an empty list gives next page 1.
	 */
	private void resetAndReload() {
		records.clear();
		reloads++;
		totalRecords = 999999;
		refreshRecords(records);
		fetchNextPage();
	}
	
	/**
	 * The back key goes to the empty onBackPressed below, so it does not close this screen;
	 * onClickBack calls finish() instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
		    onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onBackPressed () {
		//DO NOTHING
	}
	
	public void onClickBack(View view) {
		finish();
	}
	
	public void onClickRefresh(View view) {
		resetAndReload();
	}
	
	/**
	 * The end is on screen when the last visible position equals the item count, footer included.
	 * Example: 15 records plus the footer make 16 items; first visible 8 with 8 visible gives 16,
	 * so page 2 is requested once.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if((lastInScreen == totalItemCount)){
			if(lastScrollEnd == lastInScreen) return;
			lastScrollEnd = lastInScreen;
			
			// No paging by scroll until a reply has replaced the unknown-total marker.
			if(totalRecords != 999999) {
				fetchNextPage();
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

	/**
	 * reload captures the reload count at the moment fetchNextPage creates this handler.
	 */
	private class ResponseHandler implements PingResultHandler {
		private final int reload = reloads;

		@SuppressWarnings("rawtypes")
		public String onPingResult(String result) {
			// A reload since this request began makes the reply stale; appending it would mix an
			// old page into the freshly cleared records.
			if (reload != reloads)
				return null;
			if(result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				appLog.log("Consolidate Trade Log Result Some Error");
				dismissProgressDialog();
				showErrorMessage(result);
			} else {
				
				// The total record count follows '^'; records are separated by '|', their fields by ';'
				if(result.indexOf("^") >= 0) {
					try {
						// Uses the text after the first '^' with quotes stripped; a missing or
						// non-numeric part is logged, and totalRecords keeps its previous value.
						String[] tokens = result.split("\\^");
						
						String totalText = tokens[1].replaceAll("\"", "").trim();
						totalRecords = Double.parseDouble(totalText);
					} catch (Exception ex) {
						appLog.logException(ex);
					}
				}
				
				if(result.indexOf("|") >= 0) {
					// The -1 limit keeps trailing empty pieces, and pieces without ';' are
					// skipped.
					String[] entries = result.split("\\|", -1);
					
					for(String entry: entries) {
						if(entry.indexOf(";") < 0) continue;
						
						try {
							// Fields by index are market, scrip, side, average price, total volume
							// and total value. A short or non-numeric entry throws before anything
							// is added, so only that entry is lost.
							String[] data = entry.split(";", -1);
							LogItem theItem = new LogItem();
							theItem.market = data[0];
							theItem.scrip = data[1];
							theItem.side = data[2];
							theItem.average = AppState.priceFormat.format(Double.parseDouble(data[3]));
							theItem.totalVolume = AppState.quantityFormat.format(Double.parseDouble(data[4]));
							theItem.totalValue = AppState.priceFormat.format(Double.parseDouble(data[5]));
							
							scrips.add(theItem.scrip);
							records.add(theItem);
						} catch (Exception ex) {
							appLog.logException(ex);
						}
					}
				}
				
				// Redraws through filterRecords when a type other than All or some scrip text is
				// set, so a new page does not drop the active filter.
				populateScripDropdown();
				if (typeSpinner.getSelectedItemPosition() > 0 || scripAutoComplete.getText().toString().trim().length() > 0)
					filterRecords();
				else
					refreshRecords(records);
				dismissProgressDialog();
			}
			return null;
		}
		
	}
	
	private void populateScripDropdown() {
		ArrayList<String> items = new ArrayList<String>(scrips);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item, items);
		scripAutoComplete.setAdapter(adapter);
	}
	
	private void fetchNextPage() {
		try {
			// Pages hold 15 records; fetch only while pages remain
			int totalPages = (int) Math.ceil(totalRecords / 15.0);
			// Next page is one past the pages already held. With 40 total and 30 loaded there are
			// 3 pages, and ceil(30/15)+1 = 3 is requested; at 40 loaded the next would be 4, so
			// nothing is sent.
			int nextPage = (int) Math.ceil(records.size() / 15.0) + 1;
			
			if(totalPages >= nextPage) {
				// dismissProgressDialog nulls the field, so a new dialog must exist before show().
				dismissProgressDialog();
				createProgressDialog();
				progressDialog.show();
				
				// Each query value is URL-encoded as UTF-8; an encoding failure or a missing
				// account selection ends in the catch, which closes the dialog and logs.
				String userCode = URLEncoder.encode(AppState.clientCode, "UTF-8");
				
				String account = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
				
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				
				String fromActivity = URLEncoder.encode("ConsolidateTradeLog", "UTF-8");
				
				HttpCallTask task = new HttpCallTask(this.getApplicationContext(),
						new ResponseHandler());
				
				String url = AppConfig.baseUrl + "LogsServletAndroid?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionId 
						+ "&userid=" + userCode + "&acc=" + account + "&logname=consolidateTrade&pageNo="+nextPage+"&recordSize=15";
				
				// Requests run on the shared thread pool and can overlap; ResponseHandler's reload
				// check drops replies that belong to an older reload.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		} catch (Exception ex) {
			dismissProgressDialog();
			appLog.logException(ex);
		}
	}

	/**
	 * Does nothing while no records are loaded. The type check keeps a record when the upper-cased
	 * label contains its upper-cased side, e.g. label Sell keeps side S or SELL. The scrip check
	 * is a case-insensitive substring match, e.g. typed ab keeps ABC.
	 */
	private void filterRecords() {
		if(records.size() > 0) {
			refreshRecords(new ArrayList<LogItem>());
			ArrayList<LogItem> filtered = new ArrayList<LogItem>();
			
			String scrip = scripAutoComplete.getText().toString();
			String type = typeSpinner.getSelectedItem().toString();
			
			ArrayList<LogItem> byType = new ArrayList<LogItem>();
			if(type.equalsIgnoreCase("all")) {
				byType.addAll(records);
			} else {
				for(int i = 0; i < records.size(); i++) {
					LogItem record = records.get(i);
					
					if(type.toUpperCase().indexOf(record.side.toUpperCase()) >= 0) {
						byType.add(record);
					}
				}
			}
			
			if(scrip.trim().length() > 0) {
				for(int i = 0; i < byType.size(); i++) {
					LogItem record =  byType.get(i);
					
					if(record.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0) {
						filtered.add(record);
					}
				}
			} else {
				filtered.addAll(byType);
			}
			
			showRecords(filtered);
		}
	}
}
