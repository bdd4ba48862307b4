/*
 * Handles each ping answer. Error words are only logged, an end-of-session word starts a session
 * re-establishment or sends the user to the login screen, "logout" goes to the listener, and
 * anything else is parsed into order log entries held in AppState. Re-establishment shows a
 * progress dialog, counts the attempt and calls Utilities.relogin with this object as callback;
 * onResult then closes the dialog and shows a toast. While AppState.isLoggedIn holds, each answer
 * schedules the next PingPongRunnable on the given handler.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.model.LogMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SessionManager implements PingResultHandler, LogoutListener, ResultCallback {
    /**
     * Used to start LoginActivity and finish the current screen, so on the logout paths it must be
     * an Activity.
     */
    private Context context;
    private LogoutListener listener;
    /**
     * At most one progress dialog is kept; dismissProgress closes it and clears the field before a
     * new one is made.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private Handler handler;
    private Utilities utilities = new Utilities();

    public SessionManager(Context context, LogoutListener listener, Handler handler)
    {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Empty: logout answers go to the listener passed in, not to this method.
     */
    @Override
    public void onLogout() {

    }

    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Cleared even when the dialog was not showing, so the next call to dismissProgress
            // does nothing.
            progressDialog = null;
        }
    }

    private void addOrder(LogMessage log)
    {
        // An entry whose getTimeMessage value has already been seen is dropped, so the map and the
        // list stay in step and keep arrival order.
        if (!AppState.ordersByKey.containsKey(log.getTimeMessage()))
        {
            AppState.ordersByKey.put(log.getTimeMessage(), log);
            AppState.orderList.add(log);
        }
    }

    @Override
    public String onPingResult(String result)
    {
        Utilities.log("PingPong Result:: " + result);

        // Transport failure words are only logged; the next ping is still scheduled below.
        if (result.equalsIgnoreCase("NoInterNet"))
        {
            Utilities.log("PingPongCallResultProcess NoInterNet");
        }
        else if (result.equalsIgnoreCase("ClientProtocolException"))
        {
            Utilities.log("PingPongCallResultProcess ClientProtocolException");
        }
        else if (result.equalsIgnoreCase("IOException"))
        {
            Utilities.log("PingPongCallResultProcess IOException");
        }
        else if (result.equalsIgnoreCase("Exception"))
        {
            Utilities.log("PingPongCallResultProcess Exception");
        }
        else if (result.contains("ENDUP"))
        {
            Utilities.log("PingPongCallResultProcess ENDUP");

            // The session date is compared as MM/dd/yyyy text, so AppState.currentDate must use
            // that format; any mismatch, including an empty date, counts as a new day.
            String todayDate = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());
            if (AppState.currentDate.equals(todayDate))
            {
                if (!AppState.isLoggedOut)
                {
                    // Re-establishment retries run on their own while the count is 0 to 4; once
                    // five attempts have been made (count 5), the dialog path is taken instead.
                    if (AppState.reconnectAttempts < 5)
                    {
                        reestablishSession();
                    }
                    else
                    {
                        // isFirstRun limits the dialog to one showing, and reloginPending keeps it
                        // from showing again after the user has chosen Re-Login.
                        if (AppState.isFirstRun && !AppState.reloginPending)
                        {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(AppState.appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                            builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);

                            builder.setPositiveButton("Re-Login", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // Re-Login resets the attempt count so five more automatic
                                    // tries are allowed, and marks a relogin as pending.
                                    AppState.isFirstRun = true;
                                    AppState.reloginPending = true;
                                    AppState.reconnectAttempts = 0;
                                    dialog.dismiss();
                                    reestablishSession();
                                }
                            });
                            builder.setNegativeButton("Logout", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // isFirstRun is set back so a later expiry can show the dialog
                                    // again.
                                    AppState.isFirstRun = true;
                                    dialog.dismiss();
                                    if (!AppState.isLoggedOut)
                                    {
                                        Intent nextScreen = new Intent(context, LoginActivity.class);
                                        nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Opens a fresh login screen in a new task and finishes
                                        // the current screen, but only if the user is not already
                                        // logged out.
                                        context.startActivity(nextScreen);
                                        ((Activity) context).finish();
                                    }
                                }
                            });
                            builder.setCancelable(false);
                            alertDialog = builder.create();
                            // The message set on the built dialog replaces the empty one given to
                            // the builder.
                            alertDialog.setMessage("Your session has been expired!");
                            alertDialog.show();
                            // Cleared after showing so further ENDUP answers do not stack more
                            // dialogs.
                            AppState.isFirstRun = false;
                        }
                    }
                }

            }
            else
            {
                if (!AppState.isLoggedOut)
                {
                    // A session from a different day is not re-established; the user goes straight
                    // to the login screen.
                    Intent nextScreen = new Intent(context, LoginActivity.class);
                    nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(nextScreen);
                    ((Activity) context).finish();
                }
            }
        }
        else if (result.equalsIgnoreCase("logout"))
        {
            listener.onLogout();
        }
        else
        {
            // Each block is either a PMEX order execution or a ``-separated order log entry
            String[] resultArray = result.split("<>");

            for (int i = 0; i < resultArray.length; i++)
            {
                try {
                    // A block equal, ignoring case, to the last processed block is skipped, so a
                    // repeated answer adds nothing; only the most recent block is remembered.
                    if (!AppState.lastResponse.equalsIgnoreCase(resultArray[i]))
                    {
                        if (resultArray[i].contains("PMEX_ORDER_EXE"))
                        {
                            if (resultArray[i].contains("|"))
                            {
                                // The split keeps empty fields because of the -1 limit. For
                                // PMEX_ORDER_EXE|b|msg|d|T$x, the message is msg and the type is
                                // T. With fewer than five fields the code throws; the error is
                                // logged below and lastResponse stays unchanged.
                                String[] orderArray = resultArray[i].split("\\|", -1);
                                String messageText = orderArray[2];

                                String fixedText = "";
                                // With no $ in field 4, the type stays "".
                                if (orderArray[4].contains("$"))
                                {
                                    String[] setValues = orderArray[4].split("\\$", -1);
                                    fixedText = setValues[0];
                                }

                                LogMessage log = new LogMessage();
                                log.setTime("");
                                log.setType(fixedText);
                                log.setMessage(messageText);

                                addOrder(log);
                            }
                        }
                        else if (resultArray[i].contains("``"))
                        {
                            // For 10:01``Buy``Filled, the entry gets time 10:01, type Buy and
                            // message Filled; a block with fewer than three parts is ignored.
                            String[] orderArray = resultArray[i].split("\\``", -1);
                            if (orderArray.length >= 3)
                            {
                                LogMessage log = new LogMessage();
                                log.setTime(orderArray[0].trim());
                                log.setType(orderArray[1].trim());
                                log.setMessage(orderArray[2].trim());

                                addOrder(log);
                            }
                        }
                        // Set for every block that gets this far, even one that matches neither
                        // format.
                        AppState.lastResponse = resultArray[i];
                    }
                }
                catch (Exception ex)
                {
                    // An error in one block is logged, and the loop goes on with the next block.
                    Utilities.logException(ex);
                }
            }
        }
        if (AppState.isLoggedIn)
        {
            // When isLoggedIn is false, no next ping is scheduled from here.
            handler.postDelayed(new PingPongRunnable(context, listener, handler), AppConfig.pingDelay);
        }
        // Always null; the caller gets no value back.
        return null;
    }

    private void reestablishSession()
    {
        // Closes any earlier progress dialog so only one shows.
        dismissProgress();
        progressDialog = new ProgressDialog(AppState.appContext, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Re-establishing the session...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // Counted before the relogin call, so the count includes the attempt in flight.
        AppState.reconnectAttempts++;
        // This object is passed as both arguments; onResult receives the outcome.
        utilities.relogin(context, this, this);
    }

    private void showReloginMessage(String message)
    {
        if (message.equalsIgnoreCase("NoInterNet"))
        {
            message = "Please check your internet connection!";
        }
        else if (message.equalsIgnoreCase("ClientProtocolException"))
        {
            message = "Some error occurred. Please try again later!";
        }
        else if (message.equalsIgnoreCase("IOException"))
        {
            message = "Server is not responding. Please try again later!";
        }
        else if (message.contains("Exception"))
        {
            message = "Some exception occurred. Please try again later!";
        }
        else if (message.equalsIgnoreCase("ENDUP"))
        {
            message = "You are disconnected from server!";
        }
        else if (message.equalsIgnoreCase("success"))
        {
            message = "Your session has been re-established successfully!";
        }
        else if (message.equalsIgnoreCase("result is empty"))
        {
            message = "No result from server!";
        }
        else if(message.equalsIgnoreCase("already logged in"))
        {
            message = "Your connection is already established!";
        }

        // Text that matches none of the cases is shown as it is.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResult(String result)
    {
        Utilities.log("Re-Login Result: " + result);
        // The progress dialog from reestablishSession is closed whatever the result.
        dismissProgress();
        showReloginMessage(result);
    }
}
