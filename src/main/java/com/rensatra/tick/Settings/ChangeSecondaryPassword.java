/*
 * Lets a signed-in user change the secondary password. The submit click copies the three fields
 * into strings and calls validateInputs, and it starts a ChangePasswordTask only when validation
 * passes. The task shows a blocking progress dialog and sends the old and new password, with the
 * client code and session id from AppState, as an encoded GET query. It keeps the reply in
 * responseMessage. handleResult then turns that reply into a dialog through showResultDialog, or
 * into a timeout notice when the reply is empty.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.regex.Pattern;

public class ChangeSecondaryPassword extends Activity {
	private NxGEditText currentPasswordField, newPasswordField, confirmPasswordField;
	private Button submitButton;
	private TextView messageView;
	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;

	/**
	 * The password strings hold the field texts copied at click time and are read on the worker
	 * thread. responseMessage carries the server reply, or the exception text, from doInBackground
	 * to onPostExecute.
	 */
	private String currentPassword, newPassword, confirmPassword, responseMessage;
	private boolean inputsValid;

	/**
	 * Resets every border, then stops at the first failing field, which gets the error border,
	 * focus and a message. Each length must be 8 to 12 inclusive. Only the new and confirm
	 * passwords must also pass isValidPassword, and the confirmation must equal the new one, so
	 * "pass1234" against "pass1235" fails on the third field.
	 */
	public boolean validateInputs() {

		currentPasswordField.showDefaultBorder();
		newPasswordField.showDefaultBorder();
		confirmPasswordField.showDefaultBorder();
		boolean valid = false;
		if (!isEmpty(currentPasswordField) && currentPassword.length() >= 8 && currentPassword.length() <= 12) {
			if (!isEmpty(newPasswordField) && isValidPassword(newPassword) && newPassword.length() >= 8 && newPassword.length() <= 12) {
				if (!isEmpty(confirmPasswordField) && isValidPassword(confirmPassword) && confirmPassword.length() >= 8 && confirmPassword.length() <= 12 && confirmPassword.equals(newPassword)) {
					valid = true;
					messageView.setText("");
				} else {
					messageView.setText("Please enter correct confirm password!");
					confirmPasswordField.showErrorBorder();
					confirmPasswordField.requestFocus();

				}

			} else {
				messageView.setText("Please enter correct new password!");
				newPasswordField.showErrorBorder();
				newPasswordField.requestFocus();

			}
		} else {
			messageView.setText("Please enter correct current password!");
			currentPasswordField.showErrorBorder();
			currentPasswordField.requestFocus();
		}

		return valid;
	}

	/**
	 * Trims before measuring, so whitespace-only text counts as empty.
	 */
	public boolean isEmpty(EditText etText) {
		if (etText.getText().toString().trim().length() > 0)
			return false;
		else
			return true;
	}

	/**
	 * matches() needs the whole string to fit, so the password may hold only ASCII letters,
	 * underscores and digits, with at least one letter or underscore and at least one digit. For
	 * example, "pass1234" and "12ab" match, while "password" and "pass-123" do not. Length is not
	 * checked here.
	 */
	public boolean isValidPassword(String password) {
		String ePattern = "^([a-zA-Z_]{1,}\\d{1,})+[a-zA-Z_]*|(\\d{1,}[a-zA-Z_]{1,})+\\d*$";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
		java.util.regex.Matcher m = p.matcher(password);
		return m.matches();
	}

	/**
	 * A new instance is created for each valid click, because an AsyncTask can be executed only
	 * once.
	 */
	private class ChangePasswordTask extends AsyncTask<Void, Void, Void> {
		public ChangePasswordTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog != null) {
				progressDialog = null;
			}
			// The dialog cannot be cancelled, so the screen stays blocked until handleResult
			// dismisses it.
			progressDialog = new ProgressDialog(ChangeSecondaryPassword.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();

		}

		/**
		 * Runs on the worker thread through doInBackground. Each parameter is URL-encoded as UTF-8
		 * before it goes into the query string.
		 */
		protected Void executeRequest(Void... params) {
			Thread.currentThread().setName("Change Secondary password");
			try {

				final String encodedUserID = URLEncoder.encode(AppState.clientCode, "UTF-8");
				final String encodedNewPassword = URLEncoder.encode(newPassword, "UTF-8");
				final String encodedOldPassword = URLEncoder.encode(currentPassword, "UTF-8");
				final String encodedSessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				final String encodedType = URLEncoder.encode("SecondaryChangePassword", "UTF-8");
				final String encodedFromActivity = URLEncoder.encode("ChangeSecondaryPassword", "UTF-8");
				responseMessage = HttpSender.sendRequest(AppConfig.baseUrl + "SecondaryPassword?FromActivity=" + encodedFromActivity + "&userID=" + encodedUserID
						+ "&oldPassword=" + encodedOldPassword + "&newPassword=" + encodedNewPassword + "&type=" + encodedType + "&SESSION_ID=" + encodedSessionId);
				Utilities.log(responseMessage);
			} catch (Exception ex) {
				// Any failure makes the exception text the reply, so handleResult sees non-empty
				// text and shows the timeout message unless that text contains a known phrase. The
				// exception message is posted through runOnUiThread because views may only be
				// changed on the UI thread.
				responseMessage = ex.toString();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						messageView.setText(ex.getMessage());
					}
				});
			}
			return null;
		}

		protected void handleResult(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// An empty reply is treated as a timeout and shown in the shared dialog built in
			// onCreate.
			if (responseMessage.length() > 0) {
				showResultDialog(responseMessage);

			} else {
				alertDialog.setMessage("Request time out. Try again later!");
				alertDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return (executeRequest(params));
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}
	}

	/**
	 * Searches the reply for fixed server phrases in order, and the first match wins; a reply with
	 * none of them gets the timeout message. The local alertDialog hides the field of the same
	 * name.
	 */
	public void showResultDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();

		if (message.contains("Password changed successfully")) {
			alertDialog.setMessage("Password Changed Successfully!");
			alertDialog.show();
		} else if (message.contains("Invalid old password")) {
			alertDialog.setMessage("Invalid Old Password!");
			alertDialog.show();
		} else if (message.contains("User not exist")) {
			alertDialog.setMessage("User not Exist!");
			alertDialog.show();
		} else {
			alertDialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
			alertDialog.show();
		}
	}

	public void changePasswordBack(View view) {
		finish();
	}

	/**
	 * The body is empty, so the hardware back key does not close the screen; onKeyDown routes back
	 * presses here.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_secondary_password_back_btn);
		Utilities.log("This is the Change Secondary Password Title Bar with BTN");

		// Lets this thread do disk or network work without StrictMode flagging it; the policy is
		// applied only above SDK level 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setCancelable(true);
		alertDialog.setTitle("Message");

		currentPasswordField = (NxGEditText) findViewById(R.id.currentpwd);
		newPasswordField = (NxGEditText) findViewById(R.id.newpwd);
		confirmPasswordField = (NxGEditText) findViewById(R.id.cnewped);
		submitButton = (Button) findViewById(R.id.btnOk);
		messageView = (TextView) findViewById(R.id.display);
		String msg = "New Password must contain 8 - 12 alpha numeric characters.";
		TextView hintText = (TextView) findViewById(R.id.hint);

		TextView versionText = (TextView) findViewById(R.id.Version);

		versionText.setText("4.5");

		hintText.setText(msg);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current password is kept as typed while the other two are trimmed, so
				// surrounding spaces count toward its length and are sent to the server.
				currentPassword = currentPasswordField.getText().toString();
				newPassword = newPasswordField.getText().toString().trim();
				confirmPassword = confirmPasswordField.getText().toString().trim();

				inputsValid = validateInputs();
				if (inputsValid) {
					new ChangePasswordTask().execute();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this activity as the current context in AppState whenever it resumes.
		AppState.appContext = this;

	}
}
