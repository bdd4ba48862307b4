/*
 * Requests a pass code from the server, needed before a PIN or password can be created.
 * onGetPassCodeClick checks the password, email and mobile in that order and then starts a
 * PassCodeTask. The task sends those values with the client code, session id, request type and
 * current date as an encoded GET query and stores the reply in responseMessage. handleResponse
 * passes the reply to showResultDialog, where a resend choice can start another task with
 * requestType set to "must". The back and already-have buttons choose their target from the "id"
 * extra of the launching intent.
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
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Pattern;

public class GetPassCodeActivity extends Activity {

	private Button submitButton, alreadyHaveButton;
	private ImageButton backButton;
	private NxGEditText usernameField, passwordField, emailField, mobileField;
	private TextView displayView;
	
	private ProgressDialog progressDialog;
	
	private String passwordText, emailText, mobileText, responseMessage;
	/**
	 * Sent as the type parameter. It is empty for a normal request and becomes "must" once the
	 * user confirms a resend; it then stays "must" for later requests from this instance.
	 */
	private String requestType = "";
	
	/**
	 * Trims before measuring, so whitespace-only text counts as empty.
	 */
	public boolean isEmpty(EditText etText) {
		if (etText.getText().toString().trim().length() > 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isValidEmail(String email) {
		String ePattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern, java.util.regex.Pattern.CASE_INSENSITIVE);
		java.util.regex.Matcher m = p.matcher(email);
		return m.matches();
	}
	
	/**
	 * A new instance is created for each request, because an AsyncTask runs only once; both the
	 * submit handler and the resend button create one.
	 */
	public class PassCodeTask extends AsyncTask<Void, Void, Void> {
		
		public PassCodeTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog != null) {
				progressDialog = null;
			}

			// The dialog cannot be cancelled, so the screen stays blocked until handleResponse
			// dismisses it.
			progressDialog = new ProgressDialog(GetPassCodeActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}

		/**
		 * Runs on the worker thread through doInBackground. It reads the strings set by
		 * onGetPassCodeClick and the current requestType, URL-encodes each as UTF-8, and sends the
		 * current date in its default string form.
		 */
		protected Void requestPassCode(Void... params) {
			
			try {
				
				Thread.currentThread().setName("Get Pass Code");
				
				final String encodedDate = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				final String encodedUserName = URLEncoder.encode(AppState.clientCode, "UTF-8");
				final String encodedPassword = URLEncoder.encode(passwordText, "UTF-8");
				final String encodedEmail = URLEncoder.encode(emailText, "UTF-8");
				final String encodedMobile = URLEncoder.encode(mobileText, "UTF-8");
				final String encodedRequestType = URLEncoder.encode(requestType, "UTF-8");
				final String encodedSessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				final String encodedSource = URLEncoder.encode("GetPassCodeActivity", "UTF-8");

				responseMessage = HttpSender.sendRequest(AppConfig.baseUrl + "CreatePin?FromActivity=" + encodedSource + "&userName=" + encodedUserName + "&password=" + encodedPassword 
										+ "&mobileno=" + encodedMobile + "&email=" + encodedEmail + "&type=" + encodedRequestType + "&SESSION_ID=" + encodedSessionId + "&date=" + encodedDate);
				Utilities.log(responseMessage);
			} catch (Exception ex) {
				Utilities.logException(ex);
				responseMessage = ex.toString();
			}
			
			return null;
		}

		protected void handleResponse(Void result) {
			super.onPostExecute(result);
			
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// No dialog is shown for an empty reply or for one containing "ENDUP"; the progress
			// dialog is still dismissed first.
			if (responseMessage.length() > 0 && !responseMessage.contains("ENDUP")) {
				showResultDialog(responseMessage);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return (requestPassCode(params));
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResponse(result);
		}
	}
	
	/**
	 * Checks fixed phrases in order and acts on the first match. "Last Request Not Expire" opens a
	 * Yes/No dialog whose Yes sets requestType to "must" and sends the request again; each other
	 * phrase shows a plain message. A reply that matches none of them shows nothing.
	 */
	public void showResultDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		builder.setMessage("")
						.setTitle("Message")
						.setIcon(R.drawable.message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();

		AlertDialog.Builder resendBuilder = new AlertDialog.Builder(GetPassCodeActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		resendBuilder.setMessage("")
						.setTitle("Message")
						.setIcon(R.drawable.message);

		resendBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				requestType = "must";
				new PassCodeTask().execute();	
				dialog.dismiss();
			}
		});

		resendBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog resendDialog = resendBuilder.create();

		if (message.contains("Last Request Not Expire")) {
			resendDialog.setMessage("Your Pass Code generation request is in process, do you want to submit another request?");
			resendDialog.show();
		} else if (message.contains("ALL Correct Email")) {
			alertDialog.setMessage("You will shortly receive an Email containing Pass Code!");
			alertDialog.show();
		} else if (message.contains("ALL Correct SMS")) {
			alertDialog.setMessage("You will shortly receive a SMS containing Pass Code!");
			alertDialog.show();
		} else if (message.contains("ALL Correct Both")) {
			alertDialog.setMessage("You will shortly receive an Email and SMS containing Pass Code!");
			alertDialog.show();
		} else if (message.contains("Mobile is wrong")) {
			alertDialog.setMessage("Please enter correct Mobile Number!");
			alertDialog.show();
		} else if (message.contains("Email is wrong")) {
			alertDialog.setMessage("Please enter correct E-mail Address!");
			alertDialog.show();
		} else if (message.contains("Password is wrong")) {
			alertDialog.setMessage("Please enter correct Password!");
			alertDialog.show();
		} else if (message.contains("Demo User")) {
			alertDialog.setMessage("Sorry, Demo User cannot receive Pass Code!");
			alertDialog.show();
		} else if (message.contains("Account Not Allocate")) {
			alertDialog.setMessage("Sorry, no Account Allocated!");
			alertDialog.show();
		} else if (message.contains("Error")) {
			alertDialog.setMessage("Error in Generating Pass Code, Please contact Administrator for further help!");
			alertDialog.show();
		}
	}
	
	/**
	 * The body is empty, so the hardware back key does nothing; the back image button handles
	 * leaving.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pass_code);
		
		submitButton = (Button)findViewById(R.id.btnSubmit);
		alreadyHaveButton = (Button)findViewById(R.id.btnAlreadyHave);
		backButton = (ImageButton)findViewById(R.id.getPassCodeBack);
		usernameField = (NxGEditText)findViewById(R.id.getPassUsername);
		passwordField = (NxGEditText)findViewById(R.id.getPassPassword);
		emailField = (NxGEditText)findViewById(R.id.getPassEmail);
		mobileField = (NxGEditText)findViewById(R.id.getPassMobileNumber);
		displayView = (TextView)findViewById(R.id.getPassDisplay);
		
		TextView versionText = (TextView)findViewById(R.id.Version);
		
		versionText.setText("4.5");
		
		usernameField.setText(AppState.clientCode);
		backButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The launching intent must carry an "id" extra, because equalsIgnoreCase is
				// called on it directly. An id of "OrderWindow" returns to OrderActivity and
				// passes on the Scrip and Market extras; any other id goes to CreatePINActivity.
				Intent intent = getIntent();
				if(intent.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
					Intent i = new Intent(GetPassCodeActivity.this, OrderActivity.class);
					i.putExtra("Scrip", intent.getStringExtra("Scrip"));
					i.putExtra("Market", intent.getStringExtra("Market"));
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(GetPassCodeActivity.this, CreatePINActivity.class);  
					startActivity(i);
					finish();
				}
			}
		});
		
		// Opens AlreadyHavePassCodeActivity with id OrderWindow plus Scrip and Market when this
		// screen was launched from an order, and with id GetPassCode otherwise; either way this
		// screen finishes.
		alreadyHaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				if(intent.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
					Intent i = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
					i.putExtra("id", "OrderWindow");
					i.putExtra("Scrip", intent.getStringExtra("Scrip"));
					i.putExtra("Market", intent.getStringExtra("Market"));
					startActivity(i);
					finish();
				} else {
					Intent i = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
					i.putExtra("id", "GetPassCode");
					startActivity(i);
					finish();
				}
			}
		});
		
	}
	
	/**
	 * Takes a View so it can serve as a layout click handler. Only the first failing field gets
	 * the error border and a red message, and the other fields are reset. The email is trimmed for
	 * the check but sent as typed. The mobile check uses the raw length, so "1234567" fails and
	 * "12345678" passes, with no check for digits. Exceptions are logged and not rethrown.
	 */
	public void onGetPassCodeClick(View view) {
		try {
			passwordText = passwordField.getText().toString();
			emailText = emailField.getText().toString();
			mobileText = mobileField.getText().toString();

			if (isEmpty(passwordField)){
				passwordField.showErrorBorder();
				emailField.showDefaultBorder();
				mobileField.showDefaultBorder();
				displayView.setText("Please enter valid Password!");
				displayView.setTextColor(getResources().getColor(R.color.red));
			} else if (isEmpty(emailField) || !isValidEmail(emailText.trim())) {
				emailField.showErrorBorder();
				passwordField.showDefaultBorder();
				mobileField.showDefaultBorder();
				displayView.setText("Please enter valid Email!");
				displayView.setTextColor(getResources().getColor(R.color.red));
			} else if (isEmpty(mobileField) || mobileText.length() < 8) {
				mobileField.showErrorBorder();
				passwordField.showDefaultBorder();
				emailField.showDefaultBorder();
				displayView.setText("Please enter valid Mobile Number!");
				displayView.setTextColor(getResources().getColor(R.color.red));
			} else {
				passwordField.showDefaultBorder();
				emailField.showDefaultBorder();
				mobileField.showDefaultBorder();
				displayView.setText("");
				
				new PassCodeTask().execute();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
			
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Records this activity as the current context in AppState on every resume.
		AppState.appContext = this;
	}
	
	
	
}
