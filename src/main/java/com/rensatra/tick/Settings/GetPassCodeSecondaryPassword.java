/*
 * Runs the screen that asks the server for a pass code for the secondary password.
 * onGetPassCodeClick checks the password, email and mobile fields in that order. When all three
 * pass, it starts PassCodeTask, which reads the values those checks stored in shared fields and
 * sends them with the client code and session id. The reply goes to showResultDialog, which picks
 * a user message by looking for known phrases in it. One reply opens a Yes/No dialog; Yes sets
 * requestType to SecondaryMust and runs the task again with the same stored values. The back and
 * already-have buttons choose where to go from the launching intent's "id" extra.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPassCodeSecondaryPassword extends Activity {

	/**
	 * Written by PassCodeTask on its worker thread and read in onPostExecute on the UI thread;
	 * holds either the server reply or, after a failure, the exception's text.
	 */
	private String response;
	/**
	 * Filled from the form by onGetPassCodeClick and read later by PassCodeTask, so a rerun from
	 * the confirmation dialog sends the last submitted values.
	 */
	private String password, mobileNumber, email;

	private ImageButton backButton;
	private NxGEditText usernameField, passwordField, mobileField, emailField;
	private TextView displayView;
	/**
	 * Whitespace-only input counts as empty because the text is trimmed before its length is
	 * measured; for example "  " trims to length 0 and returns true.
	 */
	public boolean isEmpty(EditText etText) { 
		if (etText.getText().toString().trim().length() > 0)
		return false; 
		else 
		return true; 
		} 
	
	public boolean isValidEmail(String email) {
		Pattern pattern = Pattern
		.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher;
		matcher = pattern.matcher(email);
		return matcher.matches();
		
		}

	// -------------------Request Type----------------------------//
	private String requestType = "GenerateSecondaryPasscode";
	private Button btnSubmit, btnAlreadyHave;

	/**
	 * Builds both dialogs up front, a plain Ok dialog and a Yes/No confirmation, and shows at most
	 * one of them. The first phrase found in msg, checked from top to bottom, picks the dialog, so
	 * the broad "Error" test applies only when no earlier phrase matched. A msg containing none of
	 * the phrases shows nothing.
	 */
	public void showResultDialog(String msg) {
		AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alertdialogbuilder.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);
		alertdialogbuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		AlertDialog alertDialog = alertdialogbuilder.create();

		AlertDialog.Builder alert = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		alert.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes resubmits with type SecondaryMust; the field keeps this value, so later
				// submits from this screen send it too instead of GenerateSecondaryPasscode.
				requestType = "SecondaryMust";
				new PassCodeTask().execute();
				dialog.dismiss();
			}
		});
		
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = alert.create();
		// The only branch that uses the Yes/No dialog; every other matched phrase shows the Ok
		// dialog with its own text.
		if (msg.contains("Last Request Not Expire")) {
			dialog.setMessage("Your Pass Code generation request is in process, do you want to submit another request?");
			dialog.show();
		} else if (msg.contains("ALL Correct")) {
			alertDialog.setMessage("You will shortly receive a Pass Code!");
			alertDialog.show();
		} else if (msg.contains("Mobile is wrong")) {
			alertDialog.setMessage("Please enter correct Mobile Number!");
			alertDialog.show();
		} else if (msg.contains("Email is wrong")) {
			alertDialog.setMessage("Please enter correct E-mail Address!");
			alertDialog.show();
		} else if (msg.contains("Password is wrong")) {
			alertDialog.setMessage("Please enter correct Password!");
			alertDialog.show();
		} else if (msg.contains("Demo User")) {
			alertDialog.setMessage("Sorry, Demo User cannot receive Pass Code!");
			alertDialog.show();
		} else if (msg.contains("Account Not Allocated")) {
			alertDialog.setMessage("Sorry, no Account Allocated!");
			alertDialog.show();
		} else if (msg.contains("Error")) {
			alertDialog.setMessage("Error in Generating Pass Code, Please contact Administrator for further help!");
			alertDialog.show();
		}
	}
	
	/**
	 * Hardware back does nothing, so the screen is left only through the back or already-have
	 * buttons, which also choose the next screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pass_code_secondary_password);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnAlreadyHave = (Button) findViewById(R.id.btnAlreadyHave);
		backButton = (ImageButton) findViewById(R.id.getPassCodeBack);
		usernameField = (NxGEditText) findViewById(R.id.getPassUsername);
		passwordField = (NxGEditText) findViewById(R.id.getPassPassword);
		mobileField = (NxGEditText) findViewById(R.id.getPassMobileNumber);
		emailField = (NxGEditText) findViewById(R.id.getPassEmail);

		displayView = (TextView) findViewById(R.id.getPassDisplay);
		TextView versionTv = (TextView) findViewById(R.id.Version);
		versionTv.setText("4.5");

		// Prefilled from the logged-in client code; the request sends AppState.clientCode, not
		// this field's text.
		usernameField.setText(AppState.clientCode);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs the launching intent to carry an "id" extra. "OrderWindow" in any case
				// returns to OrderActivity with the Scrip and Market extras passed back; any other
				// value goes to CreateSecondaryPassword.
				Intent i = getIntent();
				if (i.getStringExtra("id")
						.equalsIgnoreCase("OrderWindow")) {
					Intent intent = new Intent(
							GetPassCodeSecondaryPassword.this,
							OrderActivity.class);
					intent.putExtra("Scrip", i.getStringExtra("Scrip"));
					intent.putExtra("Market", i.getStringExtra("Market"));
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(
							GetPassCodeSecondaryPassword.this,
							CreateSecondaryPassword.class);
					startActivity(intent);
					finish();
				}
			}

		});
		btnAlreadyHave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the origin on: from the order window, the id, Scrip and Market extras are
				// forwarded so the next screen can return there; otherwise id is set to
				// GetPassCode.
				Intent intent = getIntent();
				if (intent.getStringExtra("id")
						.equalsIgnoreCase("OrderWindow")) {
					Intent i = new Intent(GetPassCodeSecondaryPassword.this,
							AlreadyHavePassCodeSecondaryPassword.class);
					i.putExtra("id", "OrderWindow");
					i.putExtra("Scrip", intent.getStringExtra("Scrip"));
					i.putExtra("Market", intent.getStringExtra("Market"));
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(GetPassCodeSecondaryPassword.this,
							AlreadyHavePassCodeSecondaryPassword.class);
					i.putExtra("id", "GetPassCode");
					startActivity(i);
					finish();
				}
			}

		});
	}

	/**
	 * Only the first failing field gets the red border and message, and the other two are reset to
	 * the default border. The mobile number needs at least 8 characters counted before trimming,
	 * so "1234567" fails and "12345678" passes.
	 */
	public void onGetPassCodeClick(View v) {
		try {
			password = passwordField.getText().toString();
			email = emailField.getText().toString();
			mobileNumber = mobileField.getText().toString();

			if (isEmpty(passwordField)) {
				passwordField.showErrorBorder();
				emailField.showDefaultBorder();
				mobileField.showDefaultBorder();
				displayView.setText("Please enter valid Password!");
				displayView.setTextColor(getResources().getColor(R.color.red));
			} else if (!isEmpty(emailField)
					&& isValidEmail(email.trim())) {
				
				if (!isEmpty(mobileField) && mobileNumber.length() >= 8) {
					
					passwordField.showDefaultBorder();
					emailField.showDefaultBorder();
					mobileField.showDefaultBorder();
					displayView.setText("");

					// Reached only when all three checks pass; the task reads the values captured
					// at the top of this method.
					new PassCodeTask().execute();
				} else {
					mobileField.showErrorBorder();
					passwordField.showDefaultBorder();
					emailField.showDefaultBorder();
					displayView.setText("Please enter valid Mobile Number!");
					displayView.setTextColor(getResources().getColor(R.color.red));
					
				}
			} else {
				emailField.showErrorBorder();
				passwordField.showDefaultBorder();
				mobileField.showDefaultBorder();
				displayView.setText("Please enter valid Email!");
				displayView.setTextColor(getResources().getColor(R.color.red));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		// A back key press that is not a repeat goes to the empty onBackPressed before the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
			{			
				onBackPressed();
			}		
		return super.onKeyDown(keyCode, event);	
	}


	private ProgressDialog progressDialog;

	/**
	 * Sends one SecondaryPassword request per execute. onPreExecute shows a blocking progress
	 * dialog, doInBackground builds and sends the GET URL, and onPostExecute closes the dialog and
	 * hands the reply to showResultDialog.
	 */
	public class PassCodeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.currentThread().setName("Get Secondary Password Pass Code");
				Date now = Calendar.getInstance().getTime();
				// Each query value is URL-encoded as UTF-8, so an & or a space in the password or
				// email cannot split the query string; the time is sent as the text of
				// Date.toString().
				String currentDate = java.net.URLEncoder.encode(now.toString(),
						"UTF-8");
				String userId = java.net.URLEncoder.encode(AppState.clientCode,
						"UTF-8");
				String asPassword = java.net.URLEncoder.encode(password,
						"UTF-8");
				String asEmail = java.net.URLEncoder.encode(email, "UTF-8");

				String asMobile = java.net.URLEncoder.encode(mobileNumber,
						"UTF-8");
				String asRequestType = java.net.URLEncoder.encode(requestType,
						"UTF-8");
				String sessionID = java.net.URLEncoder.encode(AppState.sessionId, "UTF-8");
				String activity = java.net.URLEncoder
						.encode("GetPassCodeSecondaryPassword", "UTF-8");
				
				response = HttpSender.sendRequest(AppConfig.baseUrl + "SecondaryPassword?FromActivity=" + activity
						+ "&userID=" + userId + "&password=" + asPassword + "&mobileNo=" + asMobile
						+ "&email=" + asEmail + "&type=" + asRequestType + "&SESSION_ID=" + sessionID
						+ "&date=" + currentDate);
				Utilities.log(response);
			} catch (Exception e) {
				Utilities.logException(e);
				// After a failure the exception's text becomes the response, so onPostExecute
				// still runs its usual path on it.
				response = e.toString();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// An empty reply shows nothing, and a reply containing ENDUP is passed over without a
			// dialog; any other reply goes to showResultDialog.
			if (response.length() > 0) {
				if (response.contains("ENDUP")) {
				} else {
					showResultDialog(response);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
				progressDialog = null;
			progressDialog = new ProgressDialog(GetPassCodeSecondaryPassword.this);
			// Not cancelable, so the user cannot use the screen until onPostExecute dismisses the
			// dialog.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stores this screen as the current context in shared app state each time it comes to the
		// front.
		AppState.appContext = this;
	}
}
