/*
 * Lets the user change the account password, then depending on AppState.loginStatus moves on to
 * ChangePIN, moves on to MainTabActivity, or stays on this screen. A submit tap copies the three
 * fields and validateInputs checks them in order. PasswordChangeTask then sends the current and
 * new password with the session id to the ChangePassword endpoint off the UI thread. The reply is
 * stored in the response field, and handleResult passes it to showServerResponse, which on success
 * also stores the new password in AppState.loginPassword. The Tag extra chooses the layout and
 * whether a plain confirmation is shown.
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
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePassword extends Activity {
    private NxGEditText currentPasswordField;
    private NxGEditText newPasswordField;
    private NxGEditText confirmPasswordField;
    private Button submitButton;
    private TextView displayText;
    /**
     * Server reply or exception text; written on the task's worker thread and read on the UI
     * thread after AsyncTask hands over.
     */
    private String response;
    private String currentPassword;
    private String newPassword;
    private String confirmPassword;
    private ProgressDialog progressDialog;
    private AlertDialog messageDialog;
    private boolean inputValid;
    /**
     * Tag extra, 1 when absent: 1 picks the layout with a back button, 2 the plain one.
     */
    int mode;

    /**
     * Checks current, new and confirm in that order and reports only the first failure with a
     * message, a red border and focus. The current password needs 8 to 12 characters. New and
     * confirm must also match isValidPassword, and confirm must equal new. For example, a new
     * password of "abc123" passes the pattern but fails at 6 characters.
     */
    public boolean validateInputs() {
        boolean validInputs = false;
        currentPasswordField.showDefaultBorder();
        newPasswordField.showDefaultBorder();
        confirmPasswordField.showDefaultBorder();
        // currentPassword is taken untrimmed, so spaces count toward its 8 to 12 length while
        // isEmpty judges the trimmed text.
        if (isEmpty(currentPasswordField) || currentPassword.length() < 8 || currentPassword.length() > 12) {
            displayText.setText("Please enter correct current password!");
            currentPasswordField.showErrorBorder();
            currentPasswordField.requestFocus();
        } else {
            if (isEmpty(newPasswordField) || !isValidPassword(newPassword) || newPassword.length() < 8 || newPassword.length() > 12) {
                displayText.setText("Please enter correct new password!");
                newPasswordField.showErrorBorder();
                newPasswordField.requestFocus();
            } else {
                // equals compares the trimmed strings, so "abc12345" and "abc12345 " are treated
                // as equal.
                if (isEmpty(confirmPasswordField) || !isValidPassword(confirmPassword) || confirmPassword.length() < 8 || confirmPassword.length() > 12 || !confirmPassword.equals(newPassword)) {
                    displayText.setText("Please enter correct confirm password!");
                    confirmPasswordField.showErrorBorder();
                    confirmPasswordField.requestFocus();
                } else {
                    displayText.setText("");
                    validInputs = true;
                }
            }
        }
        return validInputs;
    }

    /**
     * Text that is blank after trimming counts as empty.
     */
    public boolean isEmpty(EditText editText) {
        if (editText.getText().toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whole-string match against two alternatives: letters or underscores first then digits, or
     * digits first then letters. Together they accept only letters, digits and underscores, with
     * at least one letter or underscore and at least one digit. For example, "abc12345" and "12ab"
     * match, while "abcdefgh" and "12345678" do not.
     */
    public boolean isValidPassword(String text) {
        boolean valid = false;
        Pattern pattern = Pattern.compile("^([a-zA-Z_]{1,}\\d{1,})+[a-zA-Z_]*|(\\d{1,}[a-zA-Z_]{1,})+\\d*$");
        Matcher matcher = pattern.matcher(text);
        valid = matcher.matches();
        return valid;
    }

    /**
     * Builds four dialogs on every call, alike except for what Ok does: dismiss for errors and
     * plain success, open ChangePIN with Tag 2, or reset loginStatus to 0 and open
     * MainTabActivity. It then picks one by substring tests on the reply.
     */
    public void showServerResponse(String response) {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        errorBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        errorBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog errorDialog = errorBuilder.create();

        AlertDialog.Builder pinChangeBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        pinChangeBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        pinChangeBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent tradingIntent = new Intent(ChangePassword.this, ChangePIN.class);
                // Tag 2 makes ChangePIN use its plain layout and continue to MainTabActivity after
                // a successful PIN change.
                tradingIntent.putExtra("Tag", 2);
                startActivity(tradingIntent);
                ChangePassword.this.finish();
            }
        });
        final AlertDialog pinChangeDialog = pinChangeBuilder.create();

        AlertDialog.Builder successNavBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        successNavBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        successNavBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppState.loginStatus = 0;
                Intent tradingIntent = new Intent(ChangePassword.this, MainTabActivity.class);
                startActivity(tradingIntent);
                ChangePassword.this.finish();
            }
        });
        final AlertDialog successNavDialog = successNavBuilder.create();

        AlertDialog.Builder successBuilder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        successBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        successBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog successDialog = successBuilder.create();


        // The new password is saved to AppState before any dialog appears, so it is kept even if
        // the user never taps Ok.
        if (response.contains("Password changed successfully")) {
            AppState.loginPassword = newPassword;
            // Statuses 10 and 12 go on to a PIN change, and 3, 4 and 11 go straight to the main
            // tabs; for other statuses, mode 1 shows a plain confirmation.
            if (AppState.loginStatus == 10 || AppState.loginStatus == 12) {
                pinChangeDialog.setMessage("Password Changed Successfully!");
                pinChangeDialog.show();
            } else if (AppState.loginStatus == 3 || AppState.loginStatus == 4 || AppState.loginStatus == 11) {
                successNavDialog.setMessage("Password Changed Successfully!");
                successNavDialog.show();
            } else {
                if (mode == 1) {
                    successDialog.setMessage("Password Changed Successfully!");
                    successDialog.show();
                }
            }

        } else if (response.contains("Invalid old password")) {
            errorDialog.setMessage("Invalid Old Password!");
            errorDialog.show();
        } else if (response.contains("User not exist")) {
            errorDialog.setMessage("User not Exist!");
            errorDialog.show();
        } else {
            // Any other reply, including exception text from runRequest, is shown as a time-out.
            errorDialog.setMessage("Request time out. Please check your Internet Connection and Try again later!");
            errorDialog.show();
        }
    }

    /**
     * Runs the request off the UI thread, with a non-cancelable progress dialog shown in
     * onPreExecute and dismissed in handleResult.
     */
    private class PasswordChangeTask extends AsyncTask {

        protected Void runRequest(Void... params) {
            Thread.currentThread().setName("Change password");
            try {
                // Each value is URL-encoded as UTF-8 so it stays one query parameter; for example,
                // a password "a b1" becomes "a+b1".
                String userName = URLEncoder.encode(AppState.clientCode, "UTF-8");
                String oldPassword = URLEncoder.encode(currentPassword, "UTF-8");
                String newPasswordValue = URLEncoder.encode(newPassword, "UTF-8");
                String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActiv = URLEncoder.encode("ChangePassword", "UTF-8");
                // The reply goes into the activity's field rather than the task's return value,
                // which is null.
                response = HttpSender.sendRequest(AppConfig.baseUrl + "ChangePassword?FromActivity=" + fromActiv + "&userName=" + userName + "&currentpass=" + oldPassword + "&changepass=" + newPasswordValue + "&SESSION_ID=" + sessionID);
                Utilities.log(response);
            } catch (Exception e) {
                response = e.toString();
            }
            return null;
        }

        protected void handleResult(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only statuses 0, 3, 4, 10, 11 and 12 let the reply be interpreted, a set that
            // differs from ChangePIN's; other statuses get a generic time-out.
            if (AppState.loginStatus == 0 || AppState.loginStatus == 3 || AppState.loginStatus == 4 || AppState.loginStatus == 10 || AppState.loginStatus == 11 || AppState.loginStatus == 12) {
                showServerResponse(response);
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
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(ChangePassword.this);
            // Non-cancelable so it stays up until handleResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait!");
            progressDialog.show();
        }
    }

    /**
     * Closes the screen; its View parameter fits the click-handler signature.
     */
    public void changePasswordBack(View view) {

        finish();
    }

    /**
     * Empty, so the system back action cannot leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mode = intent.getIntExtra("Tag", 1);
        if (mode == 1) {
            setContentView(R.layout.activity_change_password_back_btn);
            Utilities.log("This is the Change Password Title Bar with BTN");
        } else if (mode == 2) {
            setContentView(R.layout.activity_change_password);
            Utilities.log("This is the Change Password");
        }

        // On versions after 9, sets the main thread's StrictMode policy to permit everything, so
        // UI-thread disk or network calls are not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        currentPasswordField = (NxGEditText) findViewById(R.id.currentpwd);
        newPasswordField = (NxGEditText) findViewById(R.id.newpwd);
        confirmPasswordField = (NxGEditText) findViewById(R.id.cnewped);
        submitButton = (Button) findViewById(R.id.btnOk);
        displayText = (TextView) findViewById(R.id.display);
        TextView hintText = (TextView) findViewById(R.id.hint);
        TextView versionText = (TextView) findViewById(R.id.Version);
        versionText.setText("4.5");
        hintText.setText("New Password must contain eight to twelve alpha numeric characters.");
        // Used by handleResult for statuses outside the accepted set; a null Ok listener still
        // closes the dialog, since AlertDialog buttons dismiss by default.
        messageDialog = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("Message").setIcon(R.drawable.message).setPositiveButton("Ok", null).create();

        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The current password is read and sent as typed, while the new and confirm values
                // are trimmed.
                currentPassword = currentPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString().trim();
                confirmPassword = confirmPasswordField.getText().toString().trim();
                inputValid = validateInputs();

                if (inputValid) {
                    // A fresh task on each tap, since an AsyncTask instance can be executed only
                    // once.
                    PasswordChangeTask passwordChangeTask = new PasswordChangeTask();
                    // a Void[] keeps the cast in doInBackground valid
                    passwordChangeTask.execute(new Void[0]);
                }

            }
        });

    }

    /**
     * Sends the first back press to the empty onBackPressed, then defers to the default key
     * handling.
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
        // Publishes this activity as the shared current context whenever it resumes.
        AppState.appContext = this;
    }

}
