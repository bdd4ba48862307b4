/*
 * Lets a user who already holds a pass code set a secondary password of 8 to 12 characters that
 * mixes letters or underscores with digits. onStart attaches the back and submit handlers. A
 * submit that passes validation starts SecondaryPasswordTask, which sends the pass code and the
 * confirmed password to the SecondaryPassword endpoint with type SetSecondaryPassword and stores
 * the reply in the shared response field. onPostExecute passes that reply to showMessage, which
 * shows a dialog only for the keywords it knows. The back key is swallowed; the back button
 * reopens GetPassCodeSecondaryPassword, carrying order context when the screen came from an order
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlreadyHavePassCodeSecondaryPassword extends Activity {
	
	
	ImageButton backButton;
	NxGEditText passCodeInput;
	NxGEditText newPasswordInput;
	NxGEditText confirmPasswordInput;
	TextView commentView;
	
	String passCode;
	String newPassword;
	String confirmPassword;
	
	String response;
	
	private Button submitButton;
	

	
	ProgressDialog progressDialog;
	

	
	public boolean isEmpty(EditText etText) {
	    return etText.getText().toString().trim().length() == 0;
	}
	
	/**
	 * Accepts input made only of letters, underscores and digits that contains at least one letter
	 * or underscore and at least one digit, in any arrangement. For example, abc123 and 1a2b
	 * match, while abcdefgh and 12345678 do not. The caller checks length separately.
	 */
	public boolean isValidPassword(String password) {
	    Pattern pattern;
	    Matcher matcher;

	    // The ^ binds only to the first alternative and the $ only to the second, but matches()
	    // requires the whole input either way. The first branch covers input that starts with a
	    // letter or underscore; the second covers input that starts with a digit.
	    String PASSWORD_PATTERN = "^([a-zA-Z_]{1,}\\d{1,})+[a-zA-Z_]*|(\\d{1,}[a-zA-Z_]{1,})+\\d*$";

	    pattern = Pattern.compile(PASSWORD_PATTERN);
	    matcher = pattern.matcher(password);

	    return matcher.matches();
	}
	
	/**
	 * Keywords are tested in order, so Expire takes priority over the others. A reply containing
	 * none of the four keywords still creates the alert, but it is never shown.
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
    		alert.setMessage("Your Password has been created!");
    		alert.show();
    	}
    	else if(msg.contains("Error"))
    	{
    		alert.setMessage("Some Error occurred in creating Password!");
    		alert.show();
    	}
	}

	
	@Override
	public void onBackPressed() {
		// Back key is ignored on this screen
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_already_have_pass_code_secondary_password);
		
		backButton = (ImageButton)findViewById(R.id.havePassCodeBack);
		passCodeInput = (NxGEditText) findViewById(R.id.havePassCode);
		// The password fields reuse the PIN view ids from the layout.
		newPasswordInput = (NxGEditText) findViewById(R.id.havePassCodeNewPIN);
		confirmPasswordInput = (NxGEditText) findViewById(R.id.havePassCodeConPIN);
		
		commentView = (TextView)findViewById(R.id.havePassCodeComment);
		
		submitButton	  = (Button) 		findViewById(R.id.btnSubmit);
		
		TextView appVersion			  = (TextView) 		findViewById(R.id.Version);
		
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
		// Records this activity as the shared app context each time it comes back to the
		// foreground.
		AppState.appContext = this;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/// Back Button Event, go back to GetPassCodeSecondaryPassword
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				try {
					
					Intent intent = getIntent();
					
					// A missing id extra makes this comparison throw. The catch prints the trace
					// and the screen stays open.
					if(intent.getStringExtra("id").equalsIgnoreCase("OrderWindow"))
					{
						Intent profile = new Intent(AlreadyHavePassCodeSecondaryPassword.this, GetPassCodeSecondaryPassword.class);
						profile.putExtra("id", "OrderWindow");
						profile.putExtra("Scrip", intent.getStringExtra("Scrip"));
						profile.putExtra("Market", intent.getStringExtra("Market"));
				        startActivity(profile);
						finish();
					}
					else
					{
						Intent profile = new Intent(AlreadyHavePassCodeSecondaryPassword.this, GetPassCodeSecondaryPassword.class);
						profile.putExtra("id", "AlreadyHavePass");
				        startActivity(profile);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		});
		
		/// Submit Button Event, validates the input and sends the password request
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				try {

                    passCode = passCodeInput.getText().toString();
                    newPassword = newPasswordInput.getText().toString();
                    confirmPassword = confirmPasswordInput.getText().toString();
					
					// Validations
					if(isEmpty(passCodeInput))
					{
						passCodeInput.showErrorBorder();
						newPasswordInput.showDefaultBorder();
						confirmPasswordInput.showDefaultBorder();
						
						commentView.setText("Please enter passcode!");
						commentView.setTextColor(getResources().getColor(R.color.red));
					}
					else if(isEmpty(newPasswordInput) || !isValidPassword(newPassword) || (newPassword.length() < 8) || (newPassword.length() > 12))
					{
						newPasswordInput.showErrorBorder();
						passCodeInput.showDefaultBorder();
						confirmPasswordInput.showDefaultBorder();
						
						commentView.setText("Please enter correct new password!");
						commentView.setTextColor(getResources().getColor(R.color.red));
					}
					else if(isEmpty(confirmPasswordInput) || !isValidPassword(confirmPassword) || (confirmPassword.length() < 8) || (confirmPassword.length() > 12) || !confirmPassword.equals(newPassword))
					{
						confirmPasswordInput.showErrorBorder();
						passCodeInput.showDefaultBorder();
						newPasswordInput.showDefaultBorder();
						
						commentView.setText("Please enter correct confirm password!");
						commentView.setTextColor(getResources().getColor(R.color.red));
					}
					else
					{
						passCodeInput.showDefaultBorder();
						newPasswordInput.showDefaultBorder();
						confirmPasswordInput.showDefaultBorder();
						
						commentView.setText("");

                        new SecondaryPasswordTask().execute();

					}
				}
				catch(Exception e) {
					Utilities.logException(e);
				}
			}
			
		});

	}


	public class SecondaryPasswordTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {

				Thread.currentThread().setName("Already have secondary pass code");
				// Date
				String date = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				// Each value is URL-encoded as UTF-8 before it is joined into the query, so spaces
				// and colons in the Date string can't split the parameters.
				String userID = URLEncoder.encode(AppState.clientCode, "UTF-8");
				String encodedPassCode = URLEncoder.encode(passCode, "UTF-8");
                // Only the confirmed password is sent; validation has already made it equal to
                // newPassword.
                String encodedConfirmPassword = URLEncoder.encode(confirmPassword, "UTF-8");

                // Type of request
                String type = URLEncoder.encode("SetSecondaryPassword", "UTF-8");

                // Get AppState Session ID
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                // Name of the calling activity
                String fromActivity = URLEncoder.encode("AlreadyHavePassCodeSecPass", "UTF-8");


                response = HttpSender.sendRequest( AppConfig.baseUrl + "SecondaryPassword?FromActivity="+fromActivity+"&userID="+userID+"&password="+encodedConfirmPassword+"&type="+type+"&passcode="+encodedPassCode+"&date="+date+"&SESSION_ID="+sessionId);
                Utilities.log(response);
				
			} catch (Exception e) {
				Utilities.logException(e);
				// Exception text keeps response non-empty. showMessage reacts to it only if it
				// contains one of its keywords, such as Error.
				response = e.toString();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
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
			
			progressDialog = new ProgressDialog(AlreadyHavePassCodeSecondaryPassword.this);
			// Not cancelable, so tapping outside it or pressing back doesn't close it before the
			// reply arrives.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}
		
	}

}
