/*
 * Shows one order, named by the "OrderNumber" intent extra, and lets the user cancel it. onCreate
 * builds the views and one reusable custom toast, then getOrderInfo requests "cancelorderinfo",
 * and OrderInfoHandler parses the pipe-separated reply into the fields. The cancel button runs
 * CancelOrderTask, which sends "cancelOrder" with the same order number and a fresh
 * AppState.requestId, and CancelOrderHandler shows the reply as a toast. Both handlers treat
 * "NoInterNet", "ClientProtocolException" and "Exception" as an expired session and return to
 * LoginActivity. Every request carries AppState.clientCode, sessionToken and sessionId.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;

public class CancelActivity extends Activity {

	private EditText accountText;
	private EditText buySellText;
	private EditText marketText;
	private EditText orderTypeText;
	private EditText scripText;
	private EditText volumeText;
	private EditText priceText;
	private EditText orderNoText;
	private ProgressDialog progressDialog;
	/**
	 * Set once in onCreate from the intent, and both requests put it into the URL without
	 * encoding.
	 */
	private String orderNo = "";
	private TextView toastText;
	private Toast toast;
	private Utilities utils = new Utilities();

	/**
	 * Left empty, so the system back action does nothing here and only onBtnBackClick closes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {}

	public void onBtnBackClick(View view) {
		finish();
	}

	/**
	 * Each click builds a new task, so each click sends a separate cancel request with its own
	 * request id.
	 */
	public void onBtnCancelClick(View view) {
		new CancelOrderTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel);

		orderNoText = (EditText) findViewById(R.id.txtOrderNo);
		buySellText = (EditText) findViewById(R.id.txtBuySell);
		marketText = (EditText) findViewById(R.id.txtMarket);
		orderTypeText = (EditText) findViewById(R.id.txtOrderType);
		scripText = (EditText) findViewById(R.id.txtScrip);
		volumeText = (EditText) findViewById(R.id.txtVolume);
		priceText = (EditText) findViewById(R.id.txtPrice);
		accountText = (EditText) findViewById(R.id.txtAccount);
		orderNo = getIntent().getStringExtra("OrderNumber");
		// Shows the number at once, and fillFields overwrites it with the server's value when the
		// info reply arrives.
		orderNoText.setText(orderNo);

		/* For Status Message and Error Msg */
		View layout = getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root)); /* Fetching the View from the inflater */
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");

		// Built once and reused: showError and showSessionExpired only swap the text in toastText
		// before showing it.
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);

		/* Fetch Order Information */
		getOrderInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held key is handled here, and repeats go straight to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {

		super.onResume();

		AppState.appContext = this;
	}

	private void fillFields(String response) {

		// Requires a '|' after position 0, so a reply with none, or one that starts with '|',
		// leaves the fields unchanged.
		if (response.indexOf("|") > 0) {
			// The -1 limit keeps empty trailing fields, so "B|M|L|S|1000|12.5||42" still gives
			// eight entries with vals[6] empty. Fewer than eight entries throws, and the calling
			// handler catches and logs it.
			String vals[] = response.split("\\|", -1);
			buySellText.setText(vals[0]);
			marketText.setText(vals[1]);
			orderTypeText.setText(vals[2]);
			scripText.setText(vals[3]);
			try {
				// The volume is parsed as a long and reformatted through AppState.quantityFormat,
				// e.g. "1000". A value that is not numeric is logged and the field keeps its
				// earlier text.
				volumeText.setText(AppState.quantityFormat.format(Long.parseLong(vals[4])));
			} catch (Exception e) {
				Utilities.logException(e);
			}
			try {
				// The price is handled the same way, parsed as a double and formatted with
				// AppState.priceFormat.
				priceText.setText(AppState.priceFormat.format(Double.parseDouble(vals[5])));
			} catch (Exception e) {
				Utilities.logException(e);
			}
			accountText.setText(vals[6]);
			orderNoText.setText(vals[7]);
		}
	}

	/* Method to Fetch Order Information Upon Activity Creation */
	private void getOrderInfo() {
		Utilities.log("Cancel Order Activity -> getOrderInfo");

		HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new OrderInfoHandler());

		try {
			// The current time goes in URL-encoded as the date parameter, which also makes each
			// request URL differ.
			String time = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
			String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = URLEncoder.encode("CancelActivityCancelOrderInfo", "UTF-8");
			String cancelOrderURL = AppConfig.baseUrl + "cancelorderinfo?FromActivity=" + fromActivity + "&date=" + time + "&orderNo=" + orderNo + "&userid="
				+ AppState.clientCode + "&usercode=" + AppState.sessionToken + "&SESSION_ID=" + sessionID;

			// Runs on the thread pool so it doesn't queue behind other AsyncTasks on the serial
			// executor; the reply arrives later at OrderInfoHandler.
			httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cancelOrderURL);
		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

	/* Method to Show Error */
	private void showError(String errorMsg) {
		toastText.setText(errorMsg);
		toast.show();
	}

	/* Method to Show Session Expired Msg */
	private void showSessionExpired() {
		toastText.setText("Your Session has been expired.");
		toast.show();
		startActivity(new Intent(this, LoginActivity.class)); /* End-Up to login page */
		finish();
	}

	/* Handles the Result of the Cancel Order Request */
	private class CancelOrderHandler implements PingResultHandler {

		@Override
		public String onPingResult(String result) {

			try {

				// The result string doubles as a status code: three codes end the session,
				// "IOException" is ignored, and any other text is taken as the server's reply.
				if (result.equalsIgnoreCase("NoInterNet"))
					showSessionExpired();
				else if (result.equalsIgnoreCase("ClientProtocolException"))
					showSessionExpired();
				else if (result.equalsIgnoreCase("IOException"))
					;
				else if (result.equalsIgnoreCase("Exception"))
					showSessionExpired();
				else {
					// Replies that contain "ENDUP" are not shown, and all other text appears in
					// the warning toast.
					if (result.contains("ENDUP") == false)
						showError(result);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Utilities.logException(e);
			}

			// Returns null in every case.
			return null;
		}
	}

	/* Handles the Result of the Order Information Request */
	private class OrderInfoHandler implements PingResultHandler {

		@Override
		public String onPingResult(String result) {

			try {

				if (result.equalsIgnoreCase("NoInterNet"))
					showSessionExpired();
				else if (result.equalsIgnoreCase("ClientProtocolException"))
					showSessionExpired();
				else if (result.equalsIgnoreCase("IOException"))
					;
				else if (result.equalsIgnoreCase("Exception"))
					showSessionExpired();
				else {
					// Replies that contain "ENDUP" are skipped, and anything else goes to
					// fillFields for parsing.
					if (result.indexOf("ENDUP") < 0)
						fillFields(result);

				}
			} catch (Exception e) {
				e.printStackTrace();
				Utilities.logException(e);
			}

			return null;
		}
	}

	private class CancelOrderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			// doInBackground only starts the HttpCallTask and returns, so this closes the dialog
			// once the request is started, not when CancelOrderHandler gets the reply.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Prepare the Dialog Box for Cancel Order
			if (progressDialog != null)
				progressDialog = null;

			// Makes a new dialog that can't be cancelled for each run, replacing any earlier one.
			progressDialog = new ProgressDialog(CancelActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Canceling order!");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Utilities.log("Cancel Order Activity -> orderCancel");

			HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new CancelOrderHandler());
			try {

				String time = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity = URLEncoder.encode("CancelActivityCancelOrder", "UTF-8");
				// requestId is post-incremented: if it is 7, orderno=7 is sent and the shared
				// counter becomes 8 for the next request. The cancelled order travels as
				// origorderno and pin is sent empty.
				String cancelOrderURL = AppConfig.baseUrl + "cancelOrder?FromActivity=" + fromActivity + "&abc=" + time + "&userid=" + AppState.clientCode +
					"&usercode=" + AppState.sessionToken + "&origorderno=" + orderNo + "&orderno=" + (AppState.requestId++) + "&pin=&SESSION_ID=" + sessionID;

				// Started from the worker thread onto the thread pool, and the outcome reaches
				// CancelOrderHandler.
				httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cancelOrderURL);
			} catch (Exception e) {
				Utilities.logException(e);
			}
			return null;
		}
	}
}
