/*
 * Checks the user's secondary password before the host goes on. OK first validates the input
 * locally, then SecondaryPasswordTask sends a "MatchSecondaryPassword" request through HttpSender
 * on a worker thread. A reply containing "true" dismisses the dialog and calls the host's
 * onDialogOpened, one containing "false" shows an error and keeps it open, and an empty or null
 * reply shows a time-out alert. The fields link these steps: password is captured on click,
 * response is written by the task and read after it, and dialogInterface is recorded when the
 * dialog shows.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class SecondaryPasswordDialog extends DialogFragment {

	public NxGEditText passwordInput;
	public Button forgotButton;
	public TextView errorText;
	private String password;
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute.
	 */
	private String response;
	private DialogListener listener;
	/**
	 * Set in onShow, and both the cancel button and a successful check dismiss through it.
	 */
	private DialogInterface dialogInterface;
	private ProgressDialog progressDialog;
	/**
	 * Created on the first time-out and reused on later ones.
	 */
	private AlertDialog alertDialog;

	public SecondaryPasswordDialog() {
	}

	public SecondaryPasswordDialog(DialogListener listener) {
		this.listener = listener;
	}

	public boolean validatePassword() {

		// Resets the border before checking, so an earlier error style doesn't stay after valid
		// input.
		passwordInput.showDefaultBorder(); /* Revert the Already changed color */

		// Length is counted on the untrimmed text and the pattern on the trimmed text. For
		// example, "abcd1234" passes, "abcdefgh" fails the pattern because it has no digit, and
		// "ab12" fails at 4 characters.
		if (isEmpty(passwordInput) || !matchesPattern(passwordInput.getText().toString().trim()) || passwordInput.length() < 8 || passwordInput.length() > 12) {
			errorText.setText("Please enter 8 - 12 alpha numeric characters!");
			passwordInput.showErrorBorder();

			passwordInput.requestFocus();
			return false;
		} else {
			errorText.setText(""); // Clearing the error message
			return true;
		}
	}

	public boolean isEmpty(EditText etText) {
		return etText.getText().toString().trim().length() == 0;
	}

	public boolean matchesPattern(String str) {
		Pattern pattern;
		// Letters and underscores form the letter runs and digits the digit runs. matches() needs
		// the whole string to fit one of the two alternatives, one starting with letters and one
		// starting with digits.
		pattern = Pattern.compile("^([a-zA-Z_]{1,}\\d{1,})+[a-zA-Z_]*|(\\d{1,}[a-zA-Z_]{1,})+\\d*$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * Replaces the constructor's listener with the host activity, which must implement
	 * DialogListener or attaching throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Use the host activity as the listener so we can send events to it
			listener = (DialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		/* Use the Builder class for convenient dialog construction */
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		View view = getActivity().getLayoutInflater().inflate(R.layout.order_secondary_password, null);
		builder.setView(view);

		passwordInput = (NxGEditText) view.findViewById(R.id.txtPasswordInput);
		forgotButton = (Button) view.findViewById(R.id.btnForgotPassword);
		errorText = (TextView) view.findViewById(R.id.txtError);

		passwordInput.setFocusable(true);
		builder.setMessage(R.string.order_secondary_password);
		// Button handlers are replaced in the show listener so the dialog stays open on invalid input
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});

		builder.setCancelable(true);
		// Created here so the show listener can reach the buttons, which getButton returns only
		// once the dialog is shown.
		final AlertDialog dialog = builder.create();

		/* Set On Show Listener */
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Kept so the cancel button and the task can dismiss the dialog later.
				SecondaryPasswordDialog.this.dialogInterface = dialogInterface;

				Button btnPositive = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
				Button btnNegative = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_NEGATIVE);

				/* OK Click Listener */
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Captured and trimmed on the UI thread before the task reads it in the
						// background.
						password = passwordInput.getText().toString().trim();
						// Valid input starts a new server check, and invalid input leaves the
						// dialog open with the error shown.
						if (validatePassword())
							new SecondaryPasswordTask().execute();
						else {
							passwordInput.showErrorBorder();

							passwordInput.requestFocus();
						}
					}
				});

				btnNegative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SecondaryPasswordDialog.this.dialogInterface.dismiss();
					}
				});
			}
		});

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		passwordInput.requestFocus();
		InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
	}

	private class SecondaryPasswordTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void v) {

			super.onPostExecute(v);

			// The wait dialog is hidden first, whatever the outcome.
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (response != null && response.length() > 0) {

				// "true" is tested first, so a reply containing both words counts as a match, and
				// a reply containing neither changes nothing.
				if (response.contains("true")) {
					errorText.setText("");
					dialogInterface.dismiss();
					// The dialog is dismissed before the host is notified.
					listener.onDialogOpened(SecondaryPasswordDialog.this);
				} else if (response.contains("false")) {
					errorText.setText("Incorrect secondary password!");
				}

			} else {
				if (alertDialog == null)
					alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setMessage("Request time out. Try again later!");
				alertDialog.show();
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			/* Show Progress Dialog */
			if (progressDialog != null)
				progressDialog = null;

			// Can't be cancelled, so the user waits for the request to finish.
			progressDialog = new ProgressDialog(getActivity());

			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");

			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Names the pool thread, which makes this request easy to spot in logs and the
			// debugger.
			Thread.currentThread().setName("Order Secondary Password Dialog");
			try {

				// Every value is URL-encoded, and the call below blocks this worker thread until
				// HttpSender returns.
				String userID = URLEncoder.encode(AppState.clientCode, "UTF-8");
				String password = URLEncoder.encode(SecondaryPasswordDialog.this.password, "UTF-8");
				String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String requestType = URLEncoder.encode("MatchSecondaryPassword", "UTF-8");
				String fromActivity = URLEncoder.encode("OrderSecPassDialog", "UTF-8");

				/* Sending Request */
				response = HttpSender.sendRequest(AppConfig.baseUrl + "SecondaryPassword?FromActivity=" + fromActivity + "&userID=" + userID + "&password=" + password
						+ "&type=" + requestType + "&SESSION_ID=" + sessionID);

				Utilities.log(response);

			} catch (Exception e) {
				// Failures are only logged, and onPostExecute still runs afterwards.
				Utilities.log("Exception From Order Secondary Password: " + e);
			}

			return null;

		}

	}
}
