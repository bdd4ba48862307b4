/*
 * Lets a user who already holds a pass code set a new four-character PIN. onCreate binds the views
 * and onStart attaches the back and submit handlers. A valid submit starts PassCodeTask, which
 * sends the pass code and both PINs to the CreatePin endpoint on a background thread and stores
 * the reply in the shared response field. onPostExecute then hands that reply to showMessage,
 * which turns keywords in it into a dialog. The back key is swallowed; the back button instead
 * reopens GetPassCodeActivity, passing order context along when the screen came from an order
 * window.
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
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;

public class AlreadyHavePassCodeActivity extends Activity {
	
	
	ImageButton backButton;
	NxGEditText passCodeInput;
	NxGEditText newPinInput;
	NxGEditText confirmPinInput;
	TextView commentView;
	
	/**
	 * These are read from the inputs on submit and encoded by the background task, so they must be
	 * set before the task starts.
	 */
	String passCode;
	String newPin;
	String confirmPin;
	
	/**
	 * Holds the server reply, or the exception text on failure. The background task writes it and
	 * onPostExecute reads it.
	 */
	String response;
	
	private Button submitButton;
	

	
	ProgressDialog progressDialog;
	
	/**
	 * Keywords are tested in order, so a reply containing both Expire and Changed shows the expiry
	 * text. A reply matching none of them, including an exception string, gets the generic error
	 * message.
	 */
	public void showMessage(String msg)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	alertBuilder.setMessage("");
    	alertBuilder.setTitle("Message");
    	alertBuilder.setIcon(R.drawable.message);
    	alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	AlertDialog alert = alertBuilder.create();
    	
    	if(msg.contains("Expire"))
    	{
    		alert.setMessage("Your Pass Code has expired! Please fetch it again.");
    		alert.show();
    	}
    	else if(msg.contains("Pass Code Not Matched"))
    	{
    		alert.setMessage("Please enter correct Pass Code!");
    		alert.show();
    	}
    	else if(msg.contains("Changed"))
    	{
    		alert.setMessage("Your PIN has been created!");
    		alert.show();
    	}
    	else
    	{
    		alert.setMessage("Some Error occurred in creating PIN!");
    		alert.show();
    	}
	}

	
	
	/**
	 * Trims before measuring, so input made only of spaces counts as empty.
	 */
	public boolean isEmpty(EditText etText) {
	    return etText.getText().toString().trim().length() == 0;
	}

	
	@Override
	public void onBackPressed() {
		// Back key is ignored on this screen
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_already_have_pass_code);
		
		backButton = (ImageButton)findViewById(R.id.havePassCodeBack);
		passCodeInput = (NxGEditText) findViewById(R.id.havePassCode);
		newPinInput = (NxGEditText) findViewById(R.id.havePassCodeNewPIN);
		confirmPinInput = (NxGEditText) findViewById(R.id.havePassCodeConPIN);
		
		commentView = (TextView)findViewById(R.id.havePassCodeComment);
		
		submitButton	  = (Button) 		findViewById(R.id.btnSubmit);
		
		TextView appVersion = (TextView)findViewById(R.id.Version);
		
		appVersion.setText("4.5");
		

			
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	       onBackPressed();
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = this;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/// Back Button Event, go back to GetPassCodeActivity
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				try {
					
					Intent intent = getIntent();
					
					// A missing id extra makes this comparison throw. The catch below prints the
					// trace and the screen stays open.
					if(intent.getStringExtra("id").equalsIgnoreCase("OrderWindow"))
					{
						Intent profile = new Intent(AlreadyHavePassCodeActivity.this, GetPassCodeActivity.class);
						// Scrip and Market are copied through unchanged to the pass code screen.
						profile.putExtra("id", "OrderWindow");
						profile.putExtra("Scrip", intent.getStringExtra("Scrip"));
						profile.putExtra("Market", intent.getStringExtra("Market"));
				        startActivity(profile);
						finish();
					}
					else
					{
						Intent profile = new Intent(AlreadyHavePassCodeActivity.this, GetPassCodeActivity.class);
						profile.putExtra("id", "AlreadyHavePass");
				        startActivity(profile);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		});
		
		/// Submit Button Event, validates the input and sends the PIN request
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				try {

                    passCode = passCodeInput.getText().toString();
                    newPin = newPinInput.getText().toString();
                    confirmPin = confirmPinInput.getText().toString();
					
					if(isEmpty(passCodeInput))
					{
						passCodeInput.showErrorBorder();
						newPinInput.showDefaultBorder();
						confirmPinInput.showDefaultBorder();
						
						commentView.setText("Please enter passcode!");
						commentView.setTextColor(getResources().getColor(R.color.red));
					}
					else if(isEmpty(newPinInput) || newPin.length() > 4 || newPin.length() < 4)
					{
						newPinInput.showErrorBorder();
						passCodeInput.showDefaultBorder();
						confirmPinInput.showDefaultBorder();
						
						commentView.setText("Please enter new PIN!");
						commentView.setTextColor(getResources().getColor(R.color.red));
					}
					else if(isEmpty(confirmPinInput) || confirmPin.length() < 4 || confirmPin.length() > 4)
					{
						confirmPinInput.showErrorBorder();
						passCodeInput.showDefaultBorder();
						newPinInput.showDefaultBorder();
						
						commentView.setText("Please enter confirm PIN!");
						commentView.setTextColor(getResources().getColor(R.color.red));
					}
					else
					{
						// All borders are reset and the comment cleared before the request, so
						// errors from earlier attempts don't stay on screen while it runs.
						passCodeInput.showDefaultBorder();
						newPinInput.showDefaultBorder();
						confirmPinInput.showDefaultBorder();
						
						commentView.setText("");

                        new PassCodeTask().execute();

					}
				}
				catch(Exception e) {
					Utilities.logException(e);
				}
			}
			
		});

	}


	public class PassCodeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {

				Thread.currentThread().setName("Already have pass code");
				// Date
				String date = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				// Each value is URL-encoded as UTF-8 before it is joined into the query. This
				// keeps spaces and colons in the Date string, or an & in a pass code, from
				// splitting the parameters.
				String userID = URLEncoder.encode(AppState.clientCode, "UTF-8");
				String encodedPassCode = URLEncoder.encode(passCode, "UTF-8");
                String encodedNewPin = URLEncoder.encode(newPin, "UTF-8");
                String encodedConfirmPin = URLEncoder.encode(confirmPin, "UTF-8");

                // Get AppState Session ID
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                // AlreadyHavePassCode from this activity
                String fromActivity = URLEncoder.encode("AlreadyHavePassCode", "UTF-8");


                response = HttpSender.sendRequest( AppConfig.baseUrl + "CreatePin?FromActivity="+fromActivity+"&userName="+userID+"&date="+date+"&passcode="+encodedPassCode+"&newpin="+encodedNewPin+"&confirmpin="+encodedConfirmPin+"&SESSION_ID="+sessionId);
                Utilities.log(response);
				
			} catch (Exception e) {
				Utilities.logException(e);
				// Storing the exception text keeps response non-empty, so onPostExecute still
				// shows a dialog after a failure.
				response = e.toString();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground returns, so the dialog created in
			// onPreExecute can be dismissed here and response is already set.
			super.onPostExecute(result);
			if ( progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
			// Empty replies and replies containing ENDUP produce no dialog; anything else goes to
			// showMessage.
			if (response.length()>0 && !response.contains("ENDUP")) {
                showMessage(response);
				
			}


		}
		
		
		
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog != null)
				progressDialog = null;
			
			progressDialog = new ProgressDialog(AlreadyHavePassCodeActivity.this);
			// Not cancelable, so tapping outside it or pressing back doesn't close it before the
			// reply arrives.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}
		
	}

}
