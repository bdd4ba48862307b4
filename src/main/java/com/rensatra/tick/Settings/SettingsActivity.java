/*
 * Runs the settings menu; each button opens one settings screen, and the two secondary-password
 * buttons are hidden when AppConfig turns that feature off. Through LogoutListener, onLogout shows
 * a session-expired toast and swaps this screen for the login screen. Through ResultCallback,
 * onResult closes any progress dialog and passes the result string to showMessage. showMessage
 * turns known result codes into readable text in the one message dialog built in onCreate.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

public class SettingsActivity extends Activity implements LogoutListener, ResultCallback {

	Button passwordButton, secondaryPasswordButton, createSecondaryButton,
			pinButton, createPinButton, preferredAccountButton, aboutButton;

	ImageButton backButton;

	private ProgressDialog progressDialog;
	private AlertDialog messageDialog;
	/**
	 * Does nothing when no dialog is held; otherwise it closes the dialog if showing and drops the
	 * reference, so a second call does nothing.
	 */
	private void dismissProgress() {		if (progressDialog != null) {			if (progressDialog.isShowing())				progressDialog.dismiss();			progressDialog = null;		}	}	
	/**
	 * Reuses the single messageDialog made in onCreate, so it needs onCreate to have run. The
	 * three exact exception names are tested before the contains("Exception") catch-all, so
	 * "IOException" reads as the server not responding, while "SocketException" gets the generic
	 * text. An unrecognised string is shown as it is.
	 */
	private void showMessage(String msg) {
		if (messageDialog != null)
			messageDialog.dismiss();

		if (msg.equalsIgnoreCase("NoInterNet"))
			messageDialog
					.setMessage("You are not connected to Internet. Please try again later !");
		// NoInterNet
		else if (msg.equalsIgnoreCase("ClientProtocolException"))
			messageDialog
					.setMessage("Some error occurred. Please try again later !");
		// ClientProtocolException
		else if (msg.equalsIgnoreCase("IOException"))
			messageDialog
					.setMessage("Server is not responding. Please try again later !");
		// IOException
		else if (msg.contains("Exception"))
			messageDialog
					.setMessage("Some exception occurred. Please try again later !");
		// Exception
		else if (msg.equalsIgnoreCase("ENDUP"))
			messageDialog
					.setMessage("You are disconnected from server. Please re-login the App !");
		else if (msg.equalsIgnoreCase("success"))
			messageDialog
					.setMessage("Your session has been established successfully !");
		else if (msg.equalsIgnoreCase("result is empty"))
			messageDialog
					.setMessage("No result from server, Please try again later !");
		else if (msg.equalsIgnoreCase("already logged in"))
			messageDialog.setMessage("Your connection is already established !");
		else
			messageDialog.setMessage(msg);

		messageDialog.show();
	}
	private Toast sessionToast;
	private TextView toastText;

	/**
	 * Shows the session toast, then opens the login screen; finish removes Settings from the back
	 * stack.
	 */
	@Override
	public void onLogout() {
		Utilities.log("Logs Activity Logout");
		toastText.setText("Your Session has been expired.");
		sessionToast.show();
		startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
		finish();	}

	/**
	 * Closes any progress dialog first, then turns the result code into a user message through
	 * showMessage.
	 */
	@Override
	public void onResult(String result) {
		Utilities.log("Re-Login Result: " + result);
		// --- Hide progreess bar
		dismissProgress();
		// --- use the result
		showMessage(result);
	}

	/**
	 * Hardware back is ignored; the back image button calls finish instead.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		LayoutInflater inflater = getLayoutInflater();
		// Builds the session toast once here, so onLogout only needs to show it.
		View layout = inflater.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		sessionToast = new Toast(this);
		sessionToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		sessionToast.setDuration(Toast.LENGTH_SHORT);
		sessionToast.setView(layout);

		passwordButton = (Button) findViewById(R.id.btnPass);
		secondaryPasswordButton = (Button) findViewById(R.id.btnSecPass);
		createSecondaryButton = (Button) findViewById(R.id.btnCreateSecPass);
		pinButton = (Button) findViewById(R.id.btnPIN);
		createPinButton = (Button) findViewById(R.id.btnCreatePIN);
		preferredAccountButton = (Button) findViewById(R.id.btnSetAcc);
		aboutButton = (Button) findViewById(R.id.btnAbtApp);
		backButton = (ImageButton) findViewById(R.id.settingback);
		TextView versionTv = (TextView) findViewById(R.id.Version);
		versionTv.setText("4.5");
		// When the secondary-password feature is off, both of its buttons are removed from the
		// layout rather than just disabled.
		if (!AppConfig.secondaryPasswordEnabled) {
			secondaryPasswordButton.setVisibility(View.GONE);
			createSecondaryButton.setVisibility(View.GONE);
		}
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						ChangePassword.class);
				// ChangePassword, and ChangePIN below, receive an int "Tag" extra of 1.
				intent.putExtra("Tag", 1);
				startActivity(intent);
			}
		});
		secondaryPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						ChangeSecondaryPassword.class);
				startActivity(intent);
			}
		});
		createSecondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						CreateSecondaryPassword.class);
				startActivity(intent);
			}
		});
		pinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						ChangePIN.class);
				intent.putExtra("Tag", 1);
				startActivity(intent);
			}
		});
		createPinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						CreatePINActivity.class);
				startActivity(intent);
			}
		});
		preferredAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						SetPreferredAccountActivity.class);
				startActivity(intent);
			}
		});
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SettingsActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Created once with an empty message; showMessage sets the text before each show.
		AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alertdialogbuilder.setMessage("");
		alertdialogbuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				});
		messageDialog = alertdialogbuilder.create();
		
	}

	/**
	 * A back key press that is not a repeat goes to the empty onBackPressed, then to the default
	 * key handling.
	 */
	@Override	public boolean onKeyDown(int keyCode, KeyEvent event) {		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {			onBackPressed();		}		return super.onKeyDown(keyCode, event);	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stores this screen as the current context in shared app state each time it comes to the
		// front.
		AppState.appContext = this;
	}

}
