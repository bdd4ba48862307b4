/*
 * Polls a stats feed while this screen is in the foreground and shows four index rows in a list.
 * onResume sets active, shows a spinner and posts IndicesRefresher after AppConfig.initialDelay.
 * The refresher sends the request through HttpCallTask on the thread pool, and the reply comes
 * back to IndicesResultHandler. That handler either reschedules on an error word, goes to login on
 * "logout", or passes the text to processResponse. processResponse fills
 * AppState.marketInfoByCode, rebuilds the adapter and posts the next refresh. The active flag and
 * the single handler/refresher pair are shared between the lifecycle methods and the reply path.
 */
package com.rensatra.tick.Indices;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.IndicesAdapter;
import com.rensatra.tick.model.IndexData;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class IndicesActivity extends ListActivity {
    
	private ProgressDialog progressDialog;	
			
	/**
	 * Created while the activity is being built, so it posts to that thread's looper; the
	 * refresher therefore runs there, and only the HTTP call moves to the thread pool.
	 */
	private Handler handler = new Handler();
	/**
	 * One shared instance, so each removeCallbacks(refresher) clears every pending post before a
	 * new one is added, keeping at most one refresh queued.
	 */
	IndicesRefresher refresher = new IndicesRefresher();
	/**
	 * Set in onResume and cleared in onPause; every reschedule path checks it so a reply arriving
	 * after the screen is hidden does not restart polling.
	 */
	private boolean active = false;
		 
	private Toast toast;
	private String [] parts;
	private IndicesAdapter adapter;
	
	// Records are separated by '$'; each record's fields follow a '^' and are separated by ';'
	private void processResponse(String aResponse) {
		// This reply is not parsed and no refresh is posted, but the adapter is still set again
		// below.
		if (aResponse.contains("ENDUP")) {
			Utilities.log("indicesProcess ENDUP");	
		}	
		else {
			try {
				parts = aResponse.split("\\$");
				if (parts.length > 0) {
					// Only parts[0] is checked by the length test, yet parts[1] to parts[3] are
					// read unconditionally; a response with fewer than four records throws
					// ArrayIndexOutOfBoundsException, which the catch below turns into a log entry.
					String[] firstRow = parts[0].split("\\^")[1].split(";");				
					
					// Fields 10 and 11 are divided by one million. A field 10 of 2500000 gives
					// 2.5, and String.valueOf prints it as "2.5m" without a padded second decimal,
					// while the value string below always gets two decimals through largeFmt.
					double firstmarketVolume = (Double.parseDouble(firstRow[10]))/1000000;
					double firstMarketValue = (Double.parseDouble(firstRow[11]))/1000000;
					
					String firstmarketVol = String.valueOf(Utilities.roundTo(firstmarketVolume, 2)) + "m";
					String firstmarketVal = String.valueOf(Utilities.roundTo(firstMarketValue, 2));
					
					// Prints at least one integer digit and exactly two decimals, so a price of
					// 5.1 becomes "5.10".
					DecimalFormat twoDecimalFmt = new DecimalFormat("##0.00");
					
					String firstminPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(firstRow[4]), 2));
					String firstmaxPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(firstRow[6]), 2));
					
					// Both patterns group by three digits and keep two decimals: 12345.6 becomes
					// "12,345.60", and a market value of 1234.57 becomes "1,234.57" before "m" is
					// appended.
					DecimalFormat smallFmt =  new DecimalFormat("##,##0.00");
					DecimalFormat largeFmt =  new DecimalFormat("#,##0.00");
					
					String firstmarketVal1 = largeFmt.format(Double.parseDouble(firstmarketVal))+ "m";
					String firstVolume=smallFmt.format(Double.parseDouble(firstRow[1]));
					
					IndexData index1 = new IndexData(firstRow[0], firstVolume, firstRow[2],
							firstRow[3], firstminPrice, firstRow[5], firstmaxPrice, firstmarketVol, firstmarketVal1);
					
					// Keyed by the parsed record's code; a later reply with the same code replaces
					// the earlier entry.
					AppState.marketInfoByCode.put(index1.getCode(), index1);
					
					String [] secondRow = parts[1].split("\\^")[1].split(";");
					
					double secondmarketVolume = (Double.parseDouble(secondRow[10]))/1000000;
					double secondMarketValue = (Double.parseDouble(secondRow[11]))/1000000;
			
					
					String secondmarketVol = String.valueOf(Utilities.roundTo(secondmarketVolume, 2)) + "m";
					String secondmarketVal = largeFmt.format(Double.parseDouble(String.valueOf(Utilities.roundTo(secondMarketValue, 2)))) + "m"; 
					
					String secondVolume=smallFmt.format(Double.parseDouble(secondRow[1]));
					
					String secondminPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(secondRow[4]), 2));
					String secondmaxPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(secondRow[6]), 2));
					
					
					IndexData index2 = new IndexData(secondRow[0], secondVolume, secondRow[2],
							secondRow[3], secondminPrice, secondRow[5], secondmaxPrice, secondmarketVol, secondmarketVal);
					
					AppState.marketInfoByCode.put(index2.getCode(), index2);
					
					
					String [] thirdRow = parts[2].split("\\^")[1].split(";");
					double thirdmarketVolume = (Double.parseDouble(thirdRow[10]))/1000000;
					double thirdMarketValue = (Double.parseDouble(thirdRow[11]))/1000000;
		
					
					String thirdmarketVol = String.valueOf(Utilities.roundTo(thirdmarketVolume, 2)) + "m";
					
					String thirdmarketVal = String.valueOf(Utilities.roundTo(thirdMarketValue, 2));
					
					
					String thirdVolume=smallFmt.format(Double.parseDouble(thirdRow[1]));
					String thirdminPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(thirdRow[4]), 2));
					String thirdmaxPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(thirdRow[6]), 2));
					
					
					String thirdmarketVal1 = largeFmt.format(Double.parseDouble(thirdmarketVal))+ "m";
	
					
					IndexData index3 = new IndexData(thirdRow[0], thirdVolume, thirdRow[2],
							thirdRow[3], thirdminPrice, thirdRow[5], thirdmaxPrice, thirdmarketVol, thirdmarketVal1);
				
					AppState.marketInfoByCode.put(index3.getCode(), index3);
					
					String [] fourthRow = parts[3].split("\\^")[1].split(";");
					
					double fourthmarketVolume = (Double.parseDouble(fourthRow[10]))/1000000;
					double fourthMarketValue = (Double.parseDouble(fourthRow[11]))/1000000;
					
					String fourthmarketVol = String.valueOf(Utilities.roundTo(fourthmarketVolume, 2)) + "m";
					String fourthmarketVal = largeFmt.format(Double.parseDouble(String.valueOf(Utilities.roundTo(fourthMarketValue, 2)))) + "m";
					
					String fourthVolume=smallFmt.format(Double.parseDouble(fourthRow[1]));
					String fourthminPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(fourthRow[4]), 2));
					String fourthmaxPrice = twoDecimalFmt.format(Utilities.roundTo(Double.parseDouble(fourthRow[6]), 2));
					
					IndexData index4 = new IndexData(fourthRow[0], fourthVolume, fourthRow[2],
							fourthRow[3], fourthminPrice, fourthRow[5], fourthmaxPrice, fourthmarketVol, fourthmarketVal);
					
					AppState.marketInfoByCode.put(index4.getCode(), index4);
					
					// Runs only after all four records parse, so a failure in any record leaves
					// the previous adapter in place.
					buildListAdapter();
				}
				
				// The spinner from onResume is closed after the first reply that reaches the
				// parser; later calls find progressDialog null and do nothing.
				dismissProgress();
			}
			catch (Exception e) {
				dismissProgress();
				Utilities.logException(e);
			}
			// Polling continues from here after a parse, good or not; the ENDUP branch above
			// does not reschedule, so refreshing stops after it.
			if (active) {
				handler.removeCallbacks(refresher);
				handler.postDelayed(refresher, AppConfig.refreshInterval);
			}
		}
		// Posted to the UI thread because setListAdapter touches views.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					setListAdapter(adapter);
				}
				catch (Exception e) {
					Utilities.logException(e);
				}
			}
		});
	}
	
	/**
	 * Clearing the field makes repeat calls harmless and lets showProgress create a fresh dialog
	 * on the next resume.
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
	 * Not cancelable, so the user waits until a reply, onStop or an exception path dismisses it.
	 */
	private void showProgress() {
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();  
	}
	/**
	 * finish() removes this screen from the back stack, so returning from login does not land
	 * here.
	 */
	private void showSessionExpired() {
		toast.show();
		startActivity(new Intent(this, LoginActivity.class));
    	finish();
	}
		
	/**
	 * Builds the list in a fixed order from four fixed keys. A parsed record whose code is not one
	 * of these is stored in the map but never shown.
	 */
	void buildListAdapter() {
		ArrayList<IndexData> marketIndexList = new ArrayList<IndexData>();
		marketIndexList.add(AppState.marketInfoByCode.get("KSE100"));
		marketIndexList.add(AppState.marketInfoByCode.get("KSE30"));
		marketIndexList.add(AppState.marketInfoByCode.get("KMI30"));
		marketIndexList.add(AppState.marketInfoByCode.get("ALLSHR"));
		adapter = new IndicesAdapter(this, marketIndexList);
	}
	
	/**
	 * Empty body, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indices);
		if (Build.VERSION.SDK_INT > 9) {
              StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
              StrictMode.setThreadPolicy(policy);
		}
		
		LayoutInflater inflater = getLayoutInflater();		
		View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));		
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.indices, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Passes first back presses to the empty onBackPressed, then still lets the base class
	    // handle the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK 
	    		&& event.getRepeatCount() == 0) {    	
	    	onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onPause() {
		super.onPause();		
		// Removing the pending refresher stops polling while the screen is hidden; a request
		// already in flight calls back after active is cleared and does not reschedule.
		active = false;
		handler.removeCallbacks(refresher);
	}
	
	@Override 
	protected void onResume() {
		super.onResume(); 		
		// Updates the shared context each time this screen comes to the front.
		AppState.appContext = this;
		active = true;
		showProgress();		
		// Starts the cycle; each reply then schedules the next refresh after
		// AppConfig.refreshInterval.
		handler.postDelayed(refresher, AppConfig.initialDelay);
	}
		
	@Override 
	protected void onStop() {
		super.onStop(); 		
		// Closes a spinner still showing when the screen is no longer visible, so the dialog does
		// not outlive its window.
		dismissProgress();
	}
	
	
	private class IndicesResultHandler implements PingResultHandler {
		@Override
		public String onPingResult(String aResult) {
			try {
				// These error words, ENDUP included, only schedule another try, keeping polling
				// alive while the network is down.
				if (aResult.equalsIgnoreCase("NoInterNet")
						|| aResult.equalsIgnoreCase("ClientProtocolException")
						|| aResult.equalsIgnoreCase("IOException")					
						|| aResult.equalsIgnoreCase("Exception")
						|| aResult.equalsIgnoreCase("ENDUP")) {
			    	Utilities.log("IndicesCallResultProcess in Indices Activity Some Error");
			    	if (active) {
			    		handler.removeCallbacks(refresher);
			    		handler.postDelayed(refresher, AppConfig.refreshInterval);
			    	}
			    }
			    else if (aResult.equalsIgnoreCase("logout")) {
			    	Utilities.log("IndicesCallResultProcess in Indices Activity logout");
			    	// Stops polling by leaving this activity, without posting another refresh.
			    	showSessionExpired();
			    }
			    else {
			    	processResponse(aResult);
			    }
			}
			catch (Exception e) {
				dismissProgress();
				Utilities.logException(e);
			}
			// The return value is always null.
			return null;
		}
	}
	
private class IndicesRefresher implements Runnable {		
		public void run() {
			Thread.currentThread().setName("Indices Runnable");
			Utilities.log("Indices IndicesRunnable");
			try {
				// Any exception here, such as from encoding the session id, is only logged and
				// nothing is rescheduled, so polling stays stopped until the next onResume.
				String sessionId   = URLEncoder.encode(AppState.sessionId, "UTF-8");
		    	// The current time is sent as the abc parameter, so consecutive request URLs
		    	// differ.
		    	String time  = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");   	
				
				HttpCallTask httpCall = new HttpCallTask(getApplicationContext(), new IndicesResultHandler());
				
				String uri = AppConfig.baseUrl + "ExStatsFeed?FromActivity=IndicesActivity&SESSION_ID=" + 
							sessionId + 
							"&abc=" + time;
				
				// Runs on the thread pool, so the refresh does not block the handler's thread.
				httpCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { uri });
			}
			catch (Exception e) {
				Utilities.logException(e);
			}
		}
	}
}
