/*
 * Lets a signed-in user change a four-character PIN after confirming the account password, then
 * reports the server's answer in a dialog. A tap on OK copies the four fields into string fields
 * and runs validateInputs, which checks them in order. Only when all pass does PinChangeTask send
 * them as one query string to the ChangePin endpoint off the UI thread. The reply lands in the
 * shared response field, and handleResult, back on the UI thread, passes it to showServerResponse
 * when AppState.loginStatus allows. The Tag extra picks the layout and whether a successful change
 * continues to MainTabActivity.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;

public class ChangePIN extends Activity {
    AlertDialog messageDialog;
    AlertDialog successNavDialog;
    AlertDialog successDialog;
    NxGEditText currentPasswordField;
    NxGEditText oldPinField;
    NxGEditText newPinField;
    NxGEditText confirmPinField;
    Button okButton;
    TextView messageView;
    /**
     * Raw server reply, or the exception text when the request throws. PinChangeTask writes it on
     * its worker thread and handleResult reads it on the UI thread, which AsyncTask orders after
     * the background work.
     */
    String response;
    /**
     * Copies of the field texts taken on each OK tap; validateInputs and the request both read
     * these rather than the views.
     */
    String currentPassword;
    String oldPin;
    String newPin;
    String confirmPin;
    ProgressDialog progressDialog;
    boolean inputValid;
    /**
     * Tag extra from the launching intent, 1 when absent: 1 shows the layout with a back button, 2
     * the plain one and sends a successful change on to MainTabActivity.
     */
    int mode;

    /**
     * Maps the reply to a dialog by substring tests taken in this order, so the first matching
     * phrase wins. The specific success phrase is tested before the bare word "success", and
     * anything unmatched, including an exception string stored by runRequest, ends in the time-out
     * message.
     */
    public void showServerResponse(String response) {
        if (response.contains("Invalid old PIN")) {
            messageDialog.setMessage("Invalid Old PIN!");
            messageDialog.show();
        } else if (response.contains("New PIN should be different form old PIN")) {
            messageDialog.setMessage("New PIN should be different form old PIN!");
            messageDialog.show();
        } else if (response.contains("New PIN and confirm PIN should be same")) {
            messageDialog.setMessage("New PIN and confirm PIN should be same!");
            messageDialog.show();
        } else if (response.contains("Pin changed successfully !")) {
            // Mode 2 uses the dialog whose Ok resets AppState.loginStatus to 0 and opens
            // MainTabActivity; other modes get a dialog that only dismisses.
            if (mode == 2) {
                successNavDialog.setMessage("PIN Changed Successfully!");
                successNavDialog.show();
            } else {
                successDialog.setMessage("PIN Changed Successfully!");
                successDialog.show();
            }
        } else if (response.contains("Error in changing password. Please contact Administrator.")) {
            messageDialog.setMessage("Error in changing PIN. Please contact Administrator!");
            messageDialog.show();
        } else if (response.contains("Invalid/Wrong Password")) {
            messageDialog.setMessage("Invalid/Wrong Password!");
            messageDialog.show();
        } else if (response.contains("success")) {
            if (mode == 2) {
                successNavDialog.setMessage("PIN Changed Successfully!");
                successNavDialog.show();
            } else {
                successDialog.setMessage("PIN Changed Successfully!");
                successDialog.show();
            }
        } else if (response.contains("Error in changing pin")) {
            messageDialog.setMessage("Error in changing PIN. Please contact Administrator!");
            messageDialog.show();
        } else if (response.contains("ENDUP")) {
            messageDialog.setMessage("You are not connected to server. Please Re-Login the App!");
            messageDialog.show();
        } else {
            messageDialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
            messageDialog.show();
        }
    }

    /**
     * Checks the fields one at a time and stops at the first failure, which gets the message, a
     * red border and focus; later fields are not looked at until it passes. Borders and the
     * message are reset first so a previous error does not linger. Returns true only when all four
     * pass.
     */
    public boolean validateInputs() {
        boolean validInputs = false;
        currentPasswordField.showDefaultBorder();
        oldPinField.showDefaultBorder();
        newPinField.showDefaultBorder();
        confirmPinField.showDefaultBorder();
        messageView.setText("");

        // The password must be non-blank, pass Utilities.isAlphanumeric and be 8 to 12 characters
        // long; for example, a 7-character value fails on length.
        if (isEmpty(currentPasswordField) || !Utilities.isAlphanumeric(currentPassword) || currentPassword.length() < 8 || currentPassword.length() > 12) {
            messageView.setText("Please enter correct current Password!");
            currentPasswordField.showErrorBorder();
            currentPasswordField.requestFocus();
        } else {
            // Only length is tested: each PIN must be exactly 4 characters. oldPin is stored
            // untrimmed, so a space around it counts toward the length, while isEmpty looks at the
            // trimmed view text.
            if (isEmpty(oldPinField) || oldPin.length() < 4 || oldPin.length() > 4) {
                messageView.setText("Please enter correct old PIN!");
                oldPinField.showErrorBorder();
                oldPinField.requestFocus();
            } else {
                if (isEmpty(newPinField) || newPin.length() < 4 || newPin.length() > 4) {
                    messageView.setText("Please enter correct New PIN!");
                    newPinField.showErrorBorder();
                    newPinField.requestFocus();
                } else {
                    // Same exactly-4-character rule; whether it equals the new PIN is reported by
                    // the server reply that showServerResponse handles.
                    if (isEmpty(confirmPinField) | confirmPin.length() < 4 | confirmPin.length() > 4) {
                        messageView.setText("Please enter correct Confirm PIN!");
                        confirmPinField.showErrorBorder();
                        confirmPinField.requestFocus();
                    } else {
                        messageView.setText("");
                        validInputs = true;
                    }
                }
            }
        }
        return validInputs;
    }

    /**
     * Text that is blank after trimming counts as empty, so a field holding only spaces fails.
     */
    public boolean isEmpty(NxGEditText editText) {
        if (editText.getText().toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the PIN change request off the UI thread. onPreExecute shows a modal progress dialog,
     * doInBackground delegates to runRequest, and onPostExecute to handleResult, which dismisses
     * the dialog and shows the outcome.
     */
    public class PinChangeTask extends AsyncTask {
        protected Void runRequest(Void... params) {
            try {
                Thread.currentThread().setName("Change PIN ");
                // Every value is URL-encoded as UTF-8 so characters such as '&' or spaces stay
                // inside their own parameter; for example, "ab&c" becomes "ab%26c".
                String userName = URLEncoder.encode(AppState.clientCode, "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String currentPassword = URLEncoder.encode(ChangePIN.this.currentPassword, "UTF-8");
                String oldPin = URLEncoder.encode(ChangePIN.this.oldPin, "UTF-8");
                String newPin = URLEncoder.encode(ChangePIN.this.newPin, "UTF-8");
                String confirmPin = URLEncoder.encode(ChangePIN.this.confirmPin, "UTF-8");
                String fromActiv = URLEncoder.encode("ChangePIN", "UTF-8");
                
                // The reply is kept in the activity's field, not returned, so handleResult reads
                // it from there.
                response = HttpSender.sendRequest(AppConfig.baseUrl + "ChangePin?FromActivity=" + fromActiv + "&userName=" + userName + "&password=" + currentPassword + "&oldpin=" + oldPin + "&SESSION_ID=" + sessionId + "&newpin=" + newPin + "&confirmpin=" + confirmPin);
                Utilities.log(response);
            } catch (Exception e) {
                // Any failure, such as an encoding or network error, is stored as its text and
                // passed on like a reply.
                response = e.toString();
            }
            return null;
        }

        protected void handleResult(Void result) {
            super.onPostExecute(result);
            // The dialog was made non-cancelable in onPreExecute, so this is where it closes.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The reply is interpreted only for login statuses 0, 9, 10 and 12; for any other
            // status a generic time-out is shown whatever the server said.
            if (AppState.loginStatus == 0 || AppState.loginStatus == 9 || AppState.loginStatus == 10 || AppState.loginStatus == 12) {
                showServerResponse(ChangePIN.this.response);
            } else {
                messageDialog.setMessage("Request time out. Try again later!");
                messageDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runRequest((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Drops any earlier dialog reference before building a new one for this request.
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(ChangePIN.this);
            // Non-cancelable so the user cannot dismiss it while the request is in flight.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait!");
            progressDialog.show();
        }
    }

    /**
     * Closes the screen. It takes a View so it fits the click-handler signature, and it is the way
     * out because the back key does nothing here.
     */
    public void changePinBack(View view) {

        finish();
    }

    /**
     * Left empty, so the system back action does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 1 when the launcher gives no Tag; ChangePassword passes 2 after a password
        // change for statuses 10 and 12.
        mode = intent.getIntExtra("Tag", 1);
        if (mode == 1) {
            setContentView(R.layout.activity_change_pin_back_btn);
        } else if (mode == 2) {
            setContentView(R.layout.activity_change_pin);
        }

        // On versions after 9, sets the main thread's StrictMode policy to permit everything, so
        // disk or network calls on the UI thread are not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        currentPasswordField = (NxGEditText) findViewById(R.id.pwd);
        oldPinField = (NxGEditText) findViewById(R.id.currentpin);
        newPinField = (NxGEditText) findViewById(R.id.newpin);
        confirmPinField = (NxGEditText) findViewById(R.id.cnewpin);
        okButton = (Button) findViewById(R.id.btnOkpin);
        messageView = (TextView) findViewById(R.id.comment);
        TextView hintText = (TextView) findViewById(R.id.hintpin);
        hintText.setText("PIN must be four digits long.");

        TextView versionText = (TextView) findViewById(R.id.Version);
        versionText.setText("4.5");

        // Three dialogs are built once and reused by showServerResponse with a new message each
        // time; they differ only in what Ok does.
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        messageBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        messageBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageDialog = messageBuilder.create();

        AlertDialog.Builder successNavBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        successNavBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        successNavBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resets the shared login status before moving to the main tabs, so later status
                // checks see 0.
                AppState.loginStatus = 0;
                Intent tradingIntent = new Intent(ChangePIN.this, MainTabActivity.class);
                startActivity(tradingIntent);
                ChangePIN.this.finish();
            }
        });
        successNavDialog = successNavBuilder.create();

        AlertDialog.Builder successBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        successBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        successBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        successDialog = successBuilder.create();

        // Snapshots the fields, validates, and starts a task only when all checks pass; an
        // AsyncTask instance can run only once, so each tap creates a fresh one.
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                currentPassword = currentPasswordField.getText().toString().trim();
                oldPin = oldPinField.getText().toString();
                newPin = newPinField.getText().toString().trim();
                confirmPin = confirmPinField.getText().toString().trim();
                inputValid = validateInputs();

                if (inputValid) {
                    PinChangeTask pinChangeTask = new PinChangeTask();
                    // a Void[] keeps the cast in doInBackground valid
                    pinChangeTask.execute(new Void[0]);
                }

            }
        });

    }


    /**
     * Forwards the first back-key press to the empty onBackPressed, then lets the default handling
     * run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the app-wide current context in shared AppState each time it
        // comes to the front.
        AppState.appContext = this;
    }
}
