/*
 * Shows the logs menu, where each of four entries, as both a text label and an image, opens one
 * log screen: trade, outstanding, consolidated trade or consolidated outstanding. The activity
 * also acts as LogoutListener and ResultCallback. onResult closes any progress dialog and passes
 * the reply to showMessage, which maps codes to dialog texts; for logout it hands off to onLogout,
 * which shows the expired-session toast, opens LoginActivity and finishes this screen. onResume
 * records this activity in AppState.appContext.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

public class LogsActivity extends Activity implements LogoutListener, ResultCallback {
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private TextView toastText;
	private Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);
		
		//Setup warning toast
		LayoutInflater inflater = getLayoutInflater();
		// The toast uses a custom warning layout; onLogout sets its text again before showing it.
		View tView = inflater.inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));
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
		// One dialog is reused by showMessage, which swaps its text before each show.
		alertDialog = builder.create();
	}
	
	/**
	 * Dismisses only a dialog that is showing, then clears the field, so later calls do nothing.
	 */
	private void dismissProgressDialog() {
		if(null != progressDialog) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
	
	private void openTradeLog(View view) {
		Intent intent = new Intent(this, TradeLogActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Order of checks matters: specific error codes come before the contains("Exception")
	 * catch-all. logout returns before show(), so no dialog appears while the login screen opens,
	 * and unmatched text is shown as is.
	 */
	private void showMessage(String result) {
		if(null != alertDialog) {
			alertDialog.dismiss();
		}
		
		if(result.equalsIgnoreCase("NoInterNet")) {
			alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		} else if(result.equalsIgnoreCase("ClientProtocolException")) {
			alertDialog.setMessage("Some error occurred. Please try again later !");
		} else if(result.equalsIgnoreCase("IOException")) {
			alertDialog.setMessage("Server is not responding. Please try again later !");
		} else if(result.contains("Exception")) {
			alertDialog.setMessage("Some exception occurred. Please try again later !");
		} else if(result.equalsIgnoreCase("ENDUP")) {
			alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		} else if(result.equalsIgnoreCase("logout")) {
			onLogout();
			return;
		} else if(result.equalsIgnoreCase("success")) {
			alertDialog.setMessage("Your session has been established successfully !");
		} else if(result.equalsIgnoreCase("result is empty")) {
			alertDialog.setMessage("No result from server, Please try again later !");
		} else if(result.equalsIgnoreCase("already logged in")) {
			alertDialog.setMessage("Your connection is already established !");
		} 
		else {
			alertDialog.setMessage(result);
		}
		
		alertDialog.show();
	}
	
	private void openOutstandingLog(View view) {
		Intent intent = new Intent(this, OutstandingLogActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Unlike the other openers, a failure to start this screen is logged instead of thrown.
	 */
	private void openConsolidatedTradeLog(View view) {
		try {
			Intent intent = new Intent(this, ConsolidateTradeLogActivity.class);
			startActivity(intent);
		} catch(Exception ex) {
			Utilities.logException(ex);
		}
	}
	
	private void openConsolidatedOutstandingLog(View view) {
		Intent intent = new Intent(this, ConsolidateOutstandingLogActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logs, menu);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as the current one in the shared AppState.
		AppState.appContext = this;
	}
	
	/**
	 * Click listeners are set in onStart, so they are attached again each time the screen starts;
	 * the text and the image of an entry share one target.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		final TextView txtTradeLog = (TextView)findViewById(R.id.txtTradeLog);
		final TextView txtOutstandingLog = (TextView)findViewById(R.id.txtOutstandingLog);
		final TextView txtConsTradeLog = (TextView)findViewById(R.id.txtConsTradeLog);
		final TextView txtConsolidatedOutLog = (TextView)findViewById(R.id.txtConsolidatedOutLog);
		
		final ImageView imgTradeLog = (ImageView) findViewById(R.id.imgTradeLog);
		final ImageView imgOutstandingLog = (ImageView) findViewById(R.id.imgOutstandingLog);
		final ImageView imgConsTradeLog = (ImageView) findViewById(R.id.imgConsTradeLog);
		final ImageView imgConsolidatedOutLog = (ImageView) findViewById(R.id.imgConsOutLog);
		
		txtTradeLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openTradeLog(arg0);
		    }
		});
		
		imgTradeLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openTradeLog(arg0);
		    }
		});
		
		txtOutstandingLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openOutstandingLog(arg0);
		    }
		});
		
		imgOutstandingLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openOutstandingLog(arg0);
		    }
		});
		
		txtConsolidatedOutLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openConsolidatedOutstandingLog(arg0);
		    }
		});
		
		imgConsolidatedOutLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openConsolidatedOutstandingLog(arg0);
		    }
		});
		
		txtConsTradeLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openConsolidatedTradeLog(arg0);
		    }
		});
		
		imgConsTradeLog.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	openConsolidatedTradeLog(arg0);
		    }
		});
	}
	
	/**
	 * The back key goes to the empty onBackPressed, so this menu stays open.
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
	
	/**
	 * Also called directly by showMessage for a logout reply. Finishing after starting
	 * LoginActivity removes this menu from the back stack.
	 */
	@Override
	public void onLogout() {
		Utilities.log("Logs Activity Logout");
		toastText.setText("Your Session has been expired.");
		toast.show();
		
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		LogsActivity.this.finish();
	}

	/**
	 * Hides the progress dialog first, so it never stays over the message dialog.
	 */
	@Override
	public void onResult(String result) {
		Utilities.log("Re-Login Result: " + result);
		dismissProgressDialog();
		showMessage(result);
	}
}
