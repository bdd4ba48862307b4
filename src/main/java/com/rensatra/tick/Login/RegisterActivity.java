/*
 * Registers a new account from a user name, email, confirm email and mobile number. validateInput
 * checks the fields one at a time and stops at the first failure, showing its message in
 * messageView. btnRegisterOnClick then sends a blocking GET to the register endpoint and hands the
 * reply to showResult. On success, showResult stores the returned client code and password in
 * AppState. The caller receives them through setResult when the user confirms.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity {
	
	private NxGEditText userNameField;
	private NxGEditText emailField;
	private NxGEditText confirmEmailField;
	private NxGEditText mobileField;
	
	private TextView messageView;
	
	public boolean validateInput() {
		boolean result = false;
		
		userNameField.showDefaultBorder();
		emailField.showDefaultBorder();
		confirmEmailField.showDefaultBorder();
		mobileField.showDefaultBorder();
		
		messageView.setText("");
		
		if (isEmpty(userNameField))	{
			messageView.setText("Please enter correct User Name!");
			userNameField.showErrorBorder();
			userNameField.requestFocus();
		}
		else if (isEmpty(emailField) || !isValidEmail(emailField.getText().toString().trim()))	{
			messageView.setText("Please enter correct email address!");
			emailField.showErrorBorder();
			emailField.requestFocus();
		}		
		else if (isEmpty(confirmEmailField) || !isValidEmail(confirmEmailField.getText().toString().trim())) {
			messageView.setText("Please enter correct confirm email address!");
			confirmEmailField.showErrorBorder();
			confirmEmailField.requestFocus();			
		}
		else if (isEmpty(mobileField)) {
			messageView.setText("Please enter correct mobile number!");
			mobileField.showErrorBorder();
			mobileField.requestFocus();
		}		
		else if (!emailField.getText().toString().trim().equalsIgnoreCase(confirmEmailField.getText().toString().trim())) {
			messageView.setText("Email and confirm email should be same!");
			emailField.showErrorBorder();
			confirmEmailField.showErrorBorder();
			confirmEmailField.requestFocus();
		}
		else if (mobileField.getText().length() < 8) {
			messageView.setText("Mobile number should be of 8 digits or greater!");
			mobileField.showErrorBorder();
			mobileField.requestFocus();
		}
		else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Trims before measuring, so whitespace-only input counts as empty.
	 */
	public boolean isEmpty(EditText editText) {
		return editText.getText().toString().trim().length() == 0;
	}
	
	public boolean isValidEmail(String email) {
		Pattern validator = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = validator.matcher(email);
		return matcher.matches();
	}
	
	public void showResult(String result) {
		AlertDialog.Builder finishBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		finishBuilder.setMessage("")
		.setTitle("Message")
		.setIcon(R.drawable.message);	
			
		// Tapping Ok returns RESULT_OK to whichever activity started this one for a result,
		// carrying the values stored from the reply.
		finishBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent returnIntent = new Intent();
				// "username" carries clientCode and "changepassword" carries loginPassword.
				returnIntent.putExtra("username", AppState.clientCode);
				returnIntent.putExtra("changepassword", AppState.loginPassword);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});		
		AlertDialog finishMessage = finishBuilder.create();
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialogBuilder.setMessage("")
		.setTitle("Message")
		.setIcon(R.drawable.message);	
		
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		
		// The order of checks decides the message: a reply containing both "Error" and "success"
		// shows the error. Also "success" is searched case-sensitively, so "Success" falls through
		// to the time-out message.
		if (result.contains("user already exist")) 
		{
			dialog.setMessage("User already exist!");
			dialog.show();
		}
		else if (result.contains("email already registered")) {
			dialog.setMessage("Email already registered!");
			dialog.show();
		}
		else if (result.contains("Error")) {
			dialog.setMessage( "Currently, Our system isn't responding. Please try again later. Sorry for the inconvenience!");
			dialog.show();
		}
		else if (result.indexOf("success") >=0) 
		{
			// A reply of "success;C1;U1" stores C1 as clientCode and U1 as loginPassword; with fewer
			// than three fields or a first field not exactly "success" no dialog is shown at all.
			String[] params = result.split(";");
			if (params.length >= 3) {
				if (params[0].equals("success")) {
					AppState.clientCode = params[1];
					AppState.loginPassword   = params[2];
					finishMessage.setMessage("An email has been sent. Thank you for the registration!");
					finishMessage.show();
				}
			}	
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
	
	/**
	 * The confirm email is used only for validation and is not sent; the user name is sent
	 * untrimmed.
	 */
	public void btnRegisterOnClick(View v) {		
		if (validateInput()) {
			try {
		    	String userName = userNameField.getText().toString();
		    	String email = emailField.getText().toString().trim();
		    	String mobile = mobileField.getText().toString().trim();
		    	
		    	String encodedUserName = URLEncoder.encode(userName, "UTF-8");
				String encodedEmail = URLEncoder.encode(email, "UTF-8");
				String encodedMobile = URLEncoder.encode(mobile, "UTF-8");
		    	
				String encodedFromActivity = URLEncoder.encode("RegisterActivity","UTF-8");
				
				String result = HttpSender.sendRequest(AppConfig.baseUrl + "demoregisterservlet?FromActivity=" + encodedFromActivity + 
						"&username=" + encodedUserName + 
						"&email=" + encodedEmail + 
						"&mobileno=" + encodedMobile);
		    	
				showResult(result);
			}
	    	catch (Exception e) {
	    		// Any failure in encoding or sending shows the exception's own message in place of
	    		// a dialog.
	    		messageView.setText(e.getMessage());
	    	}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Empty body, so the back key does nothing; btnBackOnClick is the way out.
		return;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		if (Build.VERSION.SDK_INT > 9) {
              StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
              StrictMode.setThreadPolicy(policy);
		}
		
		userNameField    =     (NxGEditText)findViewById(R.id.txtUname);
		emailField 	     =     (NxGEditText)findViewById(R.id.txtEmail);
		confirmEmailField=     (NxGEditText)findViewById(R.id.txtCEmail);
		mobileField      =     (NxGEditText)findViewById(R.id.txtMobile);			
		messageView      =     (TextView)findViewById(R.id.content);
		
		final TextView version = (TextView)findViewById(R.id.Version);
		version.setText("4.5");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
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
