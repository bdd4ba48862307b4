/*
 * Lets a user ask for a new password by entering a user name and email. btnSendOnClick checks the
 * fields in order, then builds a GET URL with the session id and sends it through
 * HttpSender.sendRequest. It waits for the reply inside the click handler. showResult picks a
 * message by searching the reply for two fixed phrases. The StrictMode policy set in onCreate
 * permits this blocking network call on the main thread.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends Activity {
	
	private NxGEditText userNameField;
	private NxGEditText emailField;
	private AlertDialog dialog;
	private AlertDialog.Builder dialogBuilder;

	
	
	public boolean isValidEmail(String email) {
		Pattern validator = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = validator.matcher(email);
		return matcher.matches();
	}
	
	public void showResult(String result) {
		dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		// A placeholder message on the builder makes the dialog lay out a message area, which the
		// later setMessage calls fill.
		dialogBuilder.setMessage("")
			.setTitle("Message")
			.setIcon(R.drawable.message);	
		
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();			    	
		    }
		 });
		dialog = dialogBuilder.create();
		
		// Matching is by substring, so surrounding text in the reply does not matter; any reply
		// containing neither phrase gets the time-out message.
		if (result.contains("Success|Your new password has been sent to your registered email address!")) 
			{				
			dialog.setMessage("Your new password has been sent to your registered email address!");
			dialog.show();
			}
		else 
			if (result.contains("Fail|Unable to send new password on your registered email address!")) 
				{
				dialog.setMessage("Unable to send new password on your registered email address. Sorry for the inconvenience!");
				dialog.show();
				}
			else 
				{					
				dialog.setMessage("Request time out. Please check your internet connection and try again later!");
				dialog.show();
				}		
	}
		
		public void btnBackOnClick(View aView) {
			finish();
		}
		
		public void btnSendOnClick(View aView) {
			// Borders are reset first so only the field failing this time stays highlighted;
			// checks stop at the first failure.
			userNameField.showDefaultBorder();
			emailField.showDefaultBorder();		
		
			// The user name is not trimmed, so a name made only of spaces passes this check and is
			// sent as is.
			if (userNameField.length() <= 0) {
				userNameField.showErrorBorder();
				userNameField.requestFocus();
				Toast.makeText(getApplicationContext(), "Please enter user name!", Toast.LENGTH_SHORT).show();
				return;
			}		
			if (emailField.length() <= 0) {
				emailField.showErrorBorder();
				emailField.requestFocus();
				Toast.makeText(getApplicationContext(), "Please enter email!", Toast.LENGTH_SHORT).show();
				return;
			}		
			if (!isValidEmail(emailField.getText().toString().trim())) {
				emailField.showErrorBorder();
				emailField.requestFocus();
				Toast.makeText(getApplicationContext(), "Please enter valid email!", Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
		    	String encodedUserName = URLEncoder.encode(userNameField.getText().toString(), "UTF-8");
				String encodedEmail = URLEncoder.encode(emailField.getText().toString().trim(), "UTF-8");
				String encodedSessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String encodedFromActivity = URLEncoder.encode("ForgotPassword","UTF-8");			
		    	
		    	String parameters = "FromActivity=" + encodedFromActivity + 
				"&SESSION_ID=" + encodedSessionId + 
				"&UserID=" + encodedUserName +
				"&Email=" + encodedEmail;
		    	
		    	// Blocks until the server replies; the returned text is passed straight to
		    	// showResult.
		    	String result  = HttpSender.sendRequest(AppConfig.baseUrl + "ForgotPassword?" + parameters);
		    	showResult(result);
			}
			catch (Exception e) {
				// A new dialog is built here because the dialog field is only set once showResult
				// has run.
				dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Message").setIcon(R.drawable.message).setPositiveButton("Ok", null).create();
				dialog.setMessage("Currently, Our system isn't responding. Please try again later. Sorry for the inconvenience!");
				dialog.show();
			}		
		}
	
	@Override
	public void onBackPressed() {
		// Empty body; the screen is left only through btnBackOnClick.
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		if (Build.VERSION.SDK_INT > 9) {
              StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
              StrictMode.setThreadPolicy(policy);
		}
		
		userNameField = (NxGEditText)findViewById(R.id.uname);
		emailField    = (NxGEditText)findViewById(R.id.email);
			
		final TextView version = (TextView)findViewById(R.id.Version);
		version.setText("4.5");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forgot_password, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
	protected void onResume() {
		super.onResume(); 		
		AppState.appContext = this;
	}
	
}
