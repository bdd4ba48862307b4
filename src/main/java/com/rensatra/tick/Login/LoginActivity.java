/*
 * Runs the login screen of a trading client: it fetches server settings, sends the user's
 * credentials, then loads accounts, scrips and contracts into the shared AppState before opening
 * MainTabActivity. Each network step goes through HttpCallTask with a PingResultHandler callback.
 * The callback either reacts to a failure token or starts an AsyncTask that parses the reply, and
 * that task's onPostExecute or UI-thread block starts the next request. The chain runs settings,
 * login, accounts, scrips, contracts, and each link starts only from the one before it. One
 * progressDialog field and one messageDialog are shared by all steps, so later steps rely on
 * earlier ones having created them.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.model.Pair;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.TickRecord;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login button starts disabled in onCreate and is enabled only after the settings reply has
 * been parsed. So no login request can be sent before AppConfig.baseUrl has been filled from that
 * reply.
 */
public class LoginActivity extends Activity {

    /**
     * General OK dialog, built once in onCreate and made non-cancelable. Callers replace its text
     * before each show, so its current message is always the last one set.
     */
    private AlertDialog messageDialog;
    /**
     * Shown only for login status 9. Its OK button opens ChangePIN with extra Tag 2 and finishes
     * this screen.
     */
    private AlertDialog pinDialog;
    /**
     * Shown for the password-change statuses. Its OK button opens ChangePassword with extra Tag 2
     * and finishes this screen. Unlike messageDialog and updateDialog, it is not set
     * non-cancelable.
     */
    private AlertDialog passwordDialog;

    private ImageView logoImage;
    private NxGEditText userNameField;
    private NxGEditText passwordField;
    private Button loginButton;
    private Button registerButton;
    private Button forgotPasswordButton;
    /**
     * Holds the single spinner for the whole chain. checkSettings, SettingsCheckTask.onPreExecute,
     * onLoginClick and LoginTask.onPreExecute each replace it with a new instance. The account,
     * scrip and contract steps instead reuse the current instance by changing its message, so it
     * must be non-null when they run.
     */
    private ProgressDialog progressDialog;
    private TableRow forgotRow;
    /**
     * Shown when the settings reply asks for an update. Its OK button leaves for the app's store
     * page, and the login button stays disabled.
     */
    private AlertDialog updateDialog;

    /**
     * Filled in onCreate from getPackageName() and used only to build the store links in the
     * update dialog.
     */
    private String packageName;
	/**
	 * Set from the serverVersion key of the login reply.
	 */
	private String serverVersion;

    /**
     * Turns the failure tokens from HttpCallTask into user text. Order matters: the exact tokens
     * ClientProtocolException and IOException are tested before the case-sensitive
     * contains("Exception") test. So IOException gets the not-responding text, while a token such
     * as JSONException, or the literal Exception, gets the generic one. Any string matching no
     * branch is shown as is. The method touches dialogs, so it must run on the main thread.
     */
    private void showMessage(String message) {
        // The spinner is removed first so the message is not left behind a non-cancelable progress
        // dialog. After this call progressDialog is null.
        dismissProgress();
         // Hiding an already visible message before changing its text makes the show() below
         // display only the new message.
         if (messageDialog != null)
         messageDialog.dismiss();
         if (message.equalsIgnoreCase("NoInterNet")) {
         messageDialog.setMessage("You are not connected to Internet. Please try again later !");
         } else if (message.equalsIgnoreCase("ClientProtocolException")) {
         messageDialog.setMessage("Some error occurred. Please try again later !");
         } else if (message.equalsIgnoreCase("IOException")) {
         messageDialog.setMessage("Server is not responding. Please try again later !");
         } else if (message.contains("Exception")) {
         messageDialog.setMessage("Some exception occurred. Please try again later !");
         } else if (message.equalsIgnoreCase("ENDUP")) {
         messageDialog.setMessage("You are disconnected from server. Please re-login the App !");
         } else if (message.equalsIgnoreCase("success")) {
         messageDialog.setMessage("Your session has been established successfully !");
         } else if (message.equalsIgnoreCase("result is empty")) {
         messageDialog.setMessage("No result from server, Please try again later !");
         } else if (message.equalsIgnoreCase("already logged in")) {
         messageDialog.setMessage("Your connection is already established !");
         } else {
         messageDialog.setMessage(message);
         }
         messageDialog.show();
    }

    /**
     * Used from LoginTask.doInBackground, which runs on a worker thread. It posts showMessage to
     * the main thread so dialog calls happen on the UI thread.
     */
    private void showMessageOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }

    /**
     * First request of the chain. It shows a spinner and calls CheckSettingsServlet with
     * URL-encoded AppVersion and OSType, and the reply goes to SettingsCallback. An exception
     * while building the request is only logged, so no message is shown and the login button stays
     * disabled.
     */
    private void checkSettings() {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Connecting to Server...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            // The version sent is a fixed value. Encoding a plain digit string leaves it
            // unchanged.
            String appVersion = URLEncoder.encode(String.valueOf(2), "UTF-8");
            String osType = URLEncoder.encode("android", "UTF-8");

            // settingsServerUrl comes from the selection chain in onCreate. This is the one
            // request not built on baseUrl, because baseUrl arrives in this reply.
            String urlString = AppConfig.settingsServerUrl + "CheckSettingsServlet?AppVersion=" + appVersion
                    + "&OSType=" + osType;

            new HttpCallTask(getApplicationContext(), new SettingsCallback()).execute(urlString);
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * finish() removes the login screen after starting the main tab, so pressing back there does
     * not return here.
     */
    private void openMainTab() {

        Intent intent = new Intent(this, MainTabActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Last step before the main tab. When the PMEX flag from the settings reply is off, it opens
     * the main tab at once. Otherwise it uses the database copy only when the stored contract load
     * date equals today's date, is non-empty, and the table holds at least one contract. In every
     * other case it downloads the list.
     */
    private void loadContract() {
        // Only hides the spinner and keeps the instance; the same object is shown again below with
        // a new message. This depends on progressDialog still being set from the login step.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (AppConfig.isPMEXAllowed) {
            progressDialog.setMessage("Loading Contract...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // The date is day/month/year text compared by plain string equality. A cached list
            // therefore counts only for the calendar day it was written on, by the device clock.
            String todayDate = (new SimpleDateFormat("dd/MM/yyyy")).format(new Date());
            DatabaseHelper usersData = new DatabaseHelper(getApplicationContext());
            String loadDate = usersData.getLoadDateFor("contract");
            // An empty date resets the stored load dates. The test below still uses the empty
            // value read before the reset, so an empty date always leads to a download.
            if (loadDate.isEmpty()) {
                usersData.resetLoadDates();
            }
            if (loadDate.equals(todayDate) && !loadDate.isEmpty() && usersData.countContracts() > 0) {
                usersData.loadContractCache();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                openMainTab();
            } else {
                // baseUrl was taken from the second field of the settings reply.
                String urlString = AppConfig.baseUrl + "PMEXContract";
                // THREAD_POOL_EXECUTOR lets this request run beside other AsyncTasks instead of
                // waiting in the default serial queue.
                new HttpCallTask(getApplicationContext(), new ContractCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
            }
        } else {
            openMainTab();
        }
    }

    /**
     * Hides and drops the spinner. Afterwards progressDialog is null, so any code that later
     * reuses it must first create a new one, as checkSettings and the task onPreExecute methods
     * do.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Passes every reply other than the five exact failure tokens to SettingsCheckTask, including
     * an empty reply. The failure tokens are shown through showMessage.
     */
    private class SettingsCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            // The tests are whole-string and case-insensitive. A reply such as JSONException is
            // not in the list, so it reaches the task, which shows the offline message because the
            // reply has no '|'.
            if (result.equalsIgnoreCase("NoInterNet") == false
                    && result.equalsIgnoreCase("ClientProtocolException") == false
                    && result.equalsIgnoreCase("IOException") == false
                    && result.equalsIgnoreCase("Exception") == false
                    && result.equalsIgnoreCase("ENDUP") == false) {
                (new SettingsCheckTask()).execute(result);
            } else {
                showMessage(result);
            }
            return null;
        }
    }

    /**
     * doInBackground only posts its work to the main thread. Parsing, the AppConfig updates and
     * every dialog or button change therefore run on the UI thread, not on the worker.
     */
    private class SettingsCheckTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... keys) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String result = keys[0];
                        // Any earlier message is hidden so that only the outcome of this check
                        // stays on screen.
                        if (messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }
                        if (result.equalsIgnoreCase("NoInterNet")) {
                            messageDialog.setMessage("Please check your internet connection and try again later!");
                            messageDialog.show();

                        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
                            messageDialog.setMessage("There is an error, Please contact to support.");
                            messageDialog.show();
                        } else if (result.equalsIgnoreCase("IOException")) {
                            messageDialog.setMessage("Server is not available. Please contact to support.");
                            messageDialog.show();
                        } else if (result.equalsIgnoreCase("Exception")) {
                            messageDialog.setMessage("There is an error! Please contact to support.");
                            messageDialog.show();
                        } else if (result.contains("|")) {
                            // The -1 limit keeps trailing empty fields, so "a|b|No|||||||" still
                            // gives ten entries and all flags become false.
                            String[] tempData = result.split("\\|", -1);

                            String versionCheck = tempData[0];
                            AppConfig.baseUrl = tempData[1];
                            String versionUpdate = tempData[2];
                            String isShortSellAllowed = tempData[3];
                            String isLBBuyAllowed = tempData[4];
                            String isLBSellAllowed = tempData[5];
                            String isPMEXAllowed = tempData[6];
                            String isFOKAllowed = tempData[7];
                            String isMITAllowed = tempData[8];
                            String isMBOAllowed = tempData[9];

                            // Each flag is true only when its field equals its exact yes token,
                            // ignoring case. Any other text, including an empty field, gives
                            // false. These static AppConfig flags are read later, for example
                            // isPMEXAllowed in loadContract.
                            AppConfig.isShortSellAllowed = isShortSellAllowed.equalsIgnoreCase("isAllowShortSellYes");
                            AppConfig.isLBBuyAllowed = isLBBuyAllowed.equalsIgnoreCase("isAllowLBBuyYes");
                            AppConfig.isLBSellAllowed = isLBSellAllowed.equalsIgnoreCase("isAllowLBSellYes");
                            AppConfig.isPMEXAllowed = isPMEXAllowed.equalsIgnoreCase("isAllowPMEXYes");
                            AppConfig.isFOKAllowed = isFOKAllowed.equalsIgnoreCase("isAllowFOKYes");
                            AppConfig.isMITAllowed = isMITAllowed.equalsIgnoreCase("isAllowMITYes");
                            AppConfig.isMBOMBPAllowed = isMBOAllowed.equalsIgnoreCase("isAllowMBOMBPYes");

                            // "Yes" shows the update dialog and returns with login still disabled.
                            // "ServerOutDated" shows a message and also leaves login disabled. Any
                            // other value enables the button and restores the white text and
                            // normal background that onCreate replaced with the grey look.
                            if (versionUpdate.equalsIgnoreCase("Yes")) {
                                dismissProgress();
                                updateDialog.setMessage("Please update your application!");
                                updateDialog.show();
                                return;
                            } else if (versionUpdate.equalsIgnoreCase("ServerOutDated")) {
                                dismissProgress();
                                messageDialog.setMessage("Server is out dated. Please contact Administrator!");
                                messageDialog.show();
                            } else {
                                dismissProgress();
                                loginButton.setEnabled(true);
                                loginButton.setTextColor(getResources().getColor(R.color.white));
                                loginButton.setBackgroundResource(R.drawable.button_bg);
                            }
                        } else {
                            // A reply without '|' cannot carry settings, so login stays disabled
                            // and the user is told the server is offline.
                            messageDialog.setMessage("Server is offline. Please try again later!");
                            messageDialog.show();
                        }

                    } catch (Exception ex) {
                        // Catches the short-reply case above as well as any view or resource
                        // failure. It only logs, so the button keeps its disabled state.
                        Utilities.logException(ex);
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Removes the spinner that onPreExecute created for this task.
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissProgress();
            progressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Connecting to Server...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * The five exact failure tokens go to showMessage, which also removes the login spinner. Every
     * other reply is handed to LoginTask for JSON parsing.
     */
    private class LoginCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            if (result.equalsIgnoreCase("NoInterNet")) {
                showMessage(result);
            } else if (result.equalsIgnoreCase("ClientProtocolException")) {
                showMessage(result);
            } else if (result.equalsIgnoreCase("IOException")) {
                showMessage(result);
            } else if (result.equalsIgnoreCase("Exception")) {
                showMessage(result);
            } else if (result.equalsIgnoreCase("ENDUP")) {
                showMessage(result);
            } else {
                (new LoginTask()).execute(result);
            }
            return null;
        }
    }

    /**
     * In effect NoInterNet, ClientProtocolException, IOException, ENDUP and Exception only hide
     * the dialogs, showing no message and not opening the main tab. Any other reply is passed to
     * ContractLoadTask.
     */
    private class ContractCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            if (result.equalsIgnoreCase("NoInterNet")) {
                dismissDialogs();
            } else if (result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
                    || result.equalsIgnoreCase("ENDUP")) {
                dismissDialogs();
            } else if (!result.equalsIgnoreCase("IOException")) {
                if (result.equalsIgnoreCase("Exception")) {
                    dismissDialogs();
                } else if (!result.equalsIgnoreCase("ENDUP")) {
                    (new ContractLoadTask()).execute(result);
                }
            }
            return null;
        }
    }

    /**
     * Parses the contract reply. It is a list of '|'-separated records, each with six
     * ';'-separated fields: code, type, exchange, maturity month-year, maturity date and date.
     * Each record goes into the database and into three AppState lists.
     */
    private class ContractLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... keys) {
            Thread.currentThread().setName("Contract Loading");
            try {
                // When contracts are already in memory, nothing is parsed and the stored load date
                // is not refreshed. onPostExecute still opens the main tab.
                if (AppState.contractList.isEmpty()) {
                    String result = keys[0];
                    DatabaseHelper usersData = new DatabaseHelper(getApplicationContext());
                    // A reply with no '|' changes nothing. So a single record must still end with
                    // '|': "C1;F;X;M;D;R|" yields one contract, while "C1;F;X;M;D;R" alone yields
                    // none.
                    if (result.contains("|")) {
                        // The memory lists and the database table are cleared together so both
                        // hold the same set after the loop.
                        AppState.contractList.clear();
                        AppState.contractNames.clear();
                        AppState.contractKeys.clear();
                        usersData.clearContracts();
                        String[] contractDataArray = result.split("\\|", -1);
                        for (int i = 0; i < contractDataArray.length; i++) {
                            // Segments without ';', such as the empty one after a trailing '|',
                            // are skipped. A segment with ';' but fewer than six fields throws.
                            // The catch below then stops the loop with the earlier records kept
                            // and no load date written.
                            if (contractDataArray[i].contains(";")) {
                                String[] fields = contractDataArray[i].split("\\;", -1);
                                TickRecord contract = new TickRecord();

                                String code = fields[0];
                                String type = fields[1];
                                String exchange = fields[2];
                                String maturityMY = fields[3];
                                String maturityDate = fields[4];
                                String date = fields[5];

                                contract.setContract(code);
                                contract.setType(type);
                                contract.setExchange(exchange);
                                contract.setMaturityMY(maturityMY);
                                contract.setMaturityDate(maturityDate);
                                contract.setRawDate(date);

                                usersData.insertContract(code, type, exchange, maturityMY, maturityDate, date);
                                AppState.contractNames.add(contract.getContract());
                                // Contract keys always use the FUT suffix, so code C1 becomes
                                // "C1:FUT".
                                AppState.contractKeys.add(contract.getContract() + ":" + "FUT");
                                AppState.contractList.add(contract);
                            }
                        }
                        // The load date is written only after the loop finishes. loadContract's
                        // same-day cache test therefore passes only for a list that was stored
                        // completely today.
                        String todayDate = (new SimpleDateFormat("dd/MM/yyyy")).format(new Date());
                        usersData.setLoadDateContract(todayDate);
                    }
                }

            } catch (Exception ex) {
                Utilities.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            openMainTab();
        }
    }

    /**
     * Same filter as ContractCallback. Failure tokens only hide the dialogs, and any other reply,
     * including an empty one, goes to ScripLoadTask.
     */
    private class ScripCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            if (result.equalsIgnoreCase("NoInterNet")) {
                dismissDialogs();
            } else if (result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
                    || result.equalsIgnoreCase("ENDUP")) {
                dismissDialogs();
            } else if (!result.equalsIgnoreCase("IOException")) {
                if (result.equalsIgnoreCase("Exception")) {
                    dismissDialogs();
                } else if (!result.equalsIgnoreCase("ENDUP")) {
                    (new ScripLoadTask()).execute(result);
                }
            }
            return null;
        }
    }

    /**
     * Handles the scrip reply. A JSON array of objects with market, symbol, symbolName and
     * sectorName rebuilds the scrip collections and the database table. A reply containing ENDUP
     * loads nothing, and an empty reply loads the database copy instead.
     */
    private class ScripLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... keys) {
            Thread.currentThread().setName("Scrip Loading");
            try {
                // When scrips are already in memory, the reply is ignored and no new load time is
                // stored.
                if (AppState.scripList.isEmpty()) {
                    String result = keys[0];
                    if (result.equalsIgnoreCase("NoInterNet")) {
                        messageDialog.setMessage("Request time out. Please check your internet connection and try again later!");
                        messageDialog.show();
                    } else if (result.equalsIgnoreCase("ClientProtocolException")) {
                        messageDialog.setMessage("There is an error, Please contact to support.");
                        messageDialog.show();
                    } else if (result.equalsIgnoreCase("IOException")) {
                        messageDialog.setMessage("There is an error. Please contact to support.");
                        messageDialog.show();
                    } else if (result.equalsIgnoreCase("Exception")) {
                        messageDialog.setMessage("There is an error! Please contact to support.");
                        messageDialog.show();
                    } else if (result.contains("ENDUP")) {
                        // disconnected from server: nothing to load
                    } else if (result.equalsIgnoreCase("")) {
                        (new DatabaseHelper(getApplicationContext())).loadScripCache();
                    } else {
                        // Parsing happens before anything is cleared. A malformed array therefore
                        // throws JSONException and leaves the earlier scrip data untouched.
                        JSONArray scripsDataArray = new JSONArray(result);
                        DatabaseHelper usersData = new DatabaseHelper(getApplicationContext());
                        // These four collections and the table are emptied. scripListsByMarket and
                        // scripListsBySector are not cleared here, so new entries are added to
                        // whatever lists they already hold.
                        AppState.scripNames.clear();
                        AppState.scripKeys.clear();
                        AppState.scripList.clear();
                        AppState.scripByKey.clear();
                        usersData.clearScripData();
                        for (int i = 0; i < scripsDataArray.length(); i++) {
                            JSONObject scripObject = scripsDataArray.getJSONObject(i);

                            // getString throws if any of the four keys is missing. That ends the
                            // loop with the rows added so far and no load time written.
                            String market = scripObject.getString("market");
                            String symbol = scripObject.getString("symbol");
                            String symbolName = scripObject.getString("symbolName");
                            String sectorName = scripObject.getString("sectorName");

                            // Rows whose market is ODL are skipped. ODL entries come only from the
                            // REG copies made below.
                            if (!market.equalsIgnoreCase("ODL")) {
                                Quote scripInstance = new Quote();
                                scripInstance.setMarket(market);
                                scripInstance.setCode(symbol);
                                scripInstance.setName(symbolName);
                                scripInstance.setSector(sectorName);

                                usersData.insertScrip(market, symbol, symbolName, sectorName);
                                AppState.scripList.add(scripInstance);
                                AppState.scripNames.add(scripInstance.getCode());
                                // The key joins code and market, for example "ABC:REG".
                                AppState.scripKeys.add(scripInstance.getCode() + ":" + scripInstance.getMarket());
                                // Quotes are grouped by market, and a list is created the first
                                // time a market appears. The sector map below works the same way.
                                if (AppState.scripListsByMarket.containsKey(scripInstance.getMarket())) {
                                    AppState.scripListsByMarket.get(scripInstance.getMarket()).add(scripInstance);
                                } else {
                                    ArrayList<Quote> list = new ArrayList<Quote>();
                                    list.add(scripInstance);
                                    AppState.scripListsByMarket.put(scripInstance.getMarket(), list);
                                }

                                if (AppState.scripListsBySector.containsKey(scripInstance.getSector())) {
                                    AppState.scripListsBySector.get(scripInstance.getSector()).add(scripInstance);
                                } else {
                                    ArrayList<Quote> list = new ArrayList<Quote>();
                                    list.add(scripInstance);
                                    AppState.scripListsBySector.put(scripInstance.getSector(), list);
                                }
                                AppState.scripByKey.put(scripInstance.getCodeAndMarket(), scripInstance);
                            }
                            
                            // Each REG row yields a second quote with market ODL and the same
                            // symbol, name and sector. {market:"REG", symbol:"ABC"} gives keys
                            // "ABC:REG" and "ABC:ODL", and scripNames receives "ABC" twice. A row
                            // of any other market gives one entry.
                            if (market.equalsIgnoreCase("REG")) {
                                Quote scripInstance = new Quote();
                                scripInstance.setMarket("ODL");
                                scripInstance.setCode(symbol);
                                scripInstance.setName(symbolName);
                                scripInstance.setSector(sectorName);

                                usersData.insertScrip("ODL", symbol, symbolName, sectorName);
                                AppState.scripList.add(scripInstance);
                                AppState.scripNames.add(scripInstance.getCode());
                                AppState.scripKeys.add(scripInstance.getCode() + ":" + scripInstance.getMarket());
                                if (AppState.scripListsByMarket.containsKey(scripInstance.getMarket())) {
                                    AppState.scripListsByMarket.get(scripInstance.getMarket()).add(scripInstance);
                                } else {
                                    ArrayList<Quote> list = new ArrayList<Quote>();
                                    list.add(scripInstance);
                                    AppState.scripListsByMarket.put(scripInstance.getMarket(), list);
                                }

                                if (AppState.scripListsBySector.containsKey(scripInstance.getSector())) {
                                    AppState.scripListsBySector.get(scripInstance.getSector()).add(scripInstance);
                                } else {
                                    ArrayList<Quote> list = new ArrayList<Quote>();
                                    list.add(scripInstance);
                                    AppState.scripListsBySector.put(scripInstance.getSector(), list);
                                }
                                AppState.scripByKey.put(scripInstance.getCodeAndMarket(), scripInstance);
                            }
                        }
                        // Written to the millisecond after a full load.
                        // AccountLoadTask.onPostExecute sends this value as ScripLoadDateTime on
                        // the next load.
                        String timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date());
                        usersData.setLoadDateTimeScrip(timeStamp);
                    }
                }
            } catch (JSONException ex) {
                // JSON errors and other failures are only logged. onPostExecute still runs and
                // moves on to the contracts.
                Utilities.logException(ex);
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadContract();
        }
    }

    /**
     * Same filter as the other data callbacks. Failure tokens only hide the dialogs, and any other
     * reply goes to AccountLoadTask.
     */
    private class AccountCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            if (result.equalsIgnoreCase("NoInterNet")) {
                dismissDialogs();
            } else if (result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException")
                    || result.equalsIgnoreCase("ENDUP")) {
                dismissDialogs();
            } else if (!result.equalsIgnoreCase("IOException")) {
                if (result.equalsIgnoreCase("Exception")) {
                    dismissDialogs();
                } else if (!result.equalsIgnoreCase("ENDUP")) {
                    (new AccountLoadTask()).execute(result);
                }
            }
            return null;
        }
    }

    /**
     * Expects a JSON array whose elements are two-entry arrays; each becomes a Pair of first and
     * second. For example [["A1","Main"]] gives one Pair("A1","Main") in AppState.accountList.
     */
    private class AccountLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... keys) {
            Thread.currentThread().setName("Loading All Account");
            try {
                String result = keys[0];
                // A reply containing ENDUP anywhere leaves accountList as it was.
                if (!result.contains("ENDUP")) {
                    JSONArray accountsDataArray = new JSONArray(result);
                    // The list is cleared only after the outer array parses. A bad inner element
                    // stops the loop and leaves a partial list.
                    AppState.accountList.clear();
                    for (int i = 0; i < accountsDataArray.length(); i++) {
                        String accountsData = accountsDataArray.getString(i);
                        JSONArray account = new JSONArray(accountsData);
                        Pair pair = new Pair();
                        pair.setFirst(account.getString(0));
                        pair.setSecond(account.getString(1));
                        AppState.accountList.add(pair);
                    }
                }
            } catch (JSONException ex) {
                Utilities.logException(ex);
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.setMessage("Loading Scrip...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            DatabaseHelper usersData = new DatabaseHelper(getApplicationContext());

            // The stored scrip load time tells the server what the app already holds. When it is
            // empty, the stored dates are reset and read again, so the request carries the reset
            // value.
            String loadDate = usersData.getLoadDateFor("scrip");

            if (loadDate.isEmpty()) {
                usersData.resetLoadDates();
                loadDate = usersData.getLoadDateFor("scrip");
            }

            try {
                // Encoding matters for the timestamp form written by ScripLoadTask: its space
                // becomes '+' and its colons become %3A.
                loadDate = URLEncoder.encode(loadDate, "UTF-8");

                String urlString = AppConfig.baseUrl + "ScripServlet?ScripLoadDateTime=" + loadDate
                        + "&IsReLoad=false";
                new HttpCallTask(getApplicationContext(), new ScripCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
        }
    }

    /**
     * Parses the JSON login reply into AppState fields such as clientCode, sessionToken,
     * loginStatus, requestId and sessionId. It then runs handleLoginResult on the main thread to
     * act on the status.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... keys) {
            Thread.currentThread().setName("Login Validation");
            Utilities.log("Login Validation = " + keys[0]);
            try {
                String result = keys[0];
                if (messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                if (result.equalsIgnoreCase("NoInterNet")) {
                    messageDialog.setMessage("Request time out. Please check your internet connection and try again later!");
                    messageDialog.show();

                } else if (result.equalsIgnoreCase("ClientProtocolException")) {
                    messageDialog.setMessage("There is an error, Please contact to support.");
                    messageDialog.show();
                } else if (result.equalsIgnoreCase("IOException")) {
                    messageDialog.setMessage("There is an error. Please contact to support.");
                    messageDialog.show();
                } else if (result.equalsIgnoreCase("Exception")) {
                    messageDialog.setMessage("There is an error! Please contact to support.");
                    messageDialog.show();
                } else {
                    // A reply that is not a JSON object throws JSONException. The catch then shows
                    // "Exception", which showMessage turns into its generic error text.
                    JSONObject tickObj = new JSONObject(result);
                    Utilities.log(tickObj);

                    // An empty object shows the offline message, and loginStatus keeps whatever
                    // value it had. The status check below still runs on that value.
                    if (tickObj.length() != 0) {
                        // getString throws when a key is missing. Fields already set stay set, the
                        // generic error is shown, and handleLoginResult is not called.
                        AppState.clientCode = tickObj.getString("userID");
                        AppState.sessionToken = tickObj.getString("userCode");
                        // identifier must be an integer string. Other text throws
                        // NumberFormatException, which the outer catch turns into the generic
                        // error.
                        AppState.loginStatus = Integer.parseInt(tickObj.getString("identifier"));

                        // A missing or non-numeric maxOrder is only logged. requestId keeps its
                        // previous value and the remaining keys are still read.
                        try {
                            AppState.requestId = Long.parseLong(tickObj.getString("maxOrder"));
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                        }

                        AppState.sessionId = tickObj.getString("FeedSessionID");
                        AppState.checkPriceLimit = tickObj.getString("checkPriceLimit");
                        AppState.account = tickObj.getString("account");
                        AppState.versionDetails = tickObj.getString("versionDetails");
                        AppState.positionTitles = tickObj.getString("positionTitles");
                        AppState.customErrorMessage = tickObj.getString("customErrorMessage");
						serverVersion = tickObj.getString("serverVersion");

                        AppState.lastMessage = tickObj.getString("customMessage");
                    } else {
                        showMessageOnUiThread("Server is offline. Please try again later!");
                    }
                }


                // Any status except -10 goes to handleLoginResult, posted to the main thread
                // because it changes dialogs. A status of -10 shows the time-out text instead.
                if (AppState.loginStatus != -10) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleLoginResult();
                        }
                    });
                } else {
                    showMessageOnUiThread("Request time out. Please check your internet connection and try again later!");
                }

            } catch (JSONException ex) {
                Utilities.logException(ex);
                showMessageOnUiThread("Exception");
            } catch (Exception ex) {
                Utilities.logException(ex);
                showMessageOnUiThread("Exception");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(LoginActivity.this,
                    ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Hides both dialogs but keeps the references, unlike dismissProgress. Later steps can still
     * call show() on the same progressDialog.
     */
    private void dismissDialogs() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }
    }

    /**
     * Acts on the loginStatus set by LoginTask. Status 0 goes on to load accounts. Statuses 3, 4,
     * 10, 11 and 12 show passwordDialog, 9 shows pinDialog, and 99 shows the server's
     * customMessage. Statuses -1, 1, 2, 5, 6, 7 and 8 show fixed text. Values not listed do
     * nothing, so the spinner stays up.
     */
    public void handleLoginResult() {
        switch (AppState.loginStatus) {
            case -1:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Unable to authenticate. Please try again later!");
                messageDialog.show();
                break;

            case 0:
                // The clock update is done only for status 0 and the password or PIN change
                // statuses.
                Utilities.updateClock();
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog.setMessage("Loading accounts...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                    // clientCode and sessionId come from the login reply. URLEncoder throws on a
                    // null value, and that case ends in the "Error in loading accounts!" message
                    // below.
                    String userId = URLEncoder.encode(AppState.clientCode, "UTF-8");
                    String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                    String fromActivity = URLEncoder.encode("LoginActivityAccountCall", "UTF-8");

                    String urlString = AppConfig.baseUrl + "GetAccount?FromActivity="
                            + fromActivity + "&userid=" + userId
                            + "&SESSION_ID=" + sessionId + "&account=android";

                    // The reply goes to AccountCallback, which starts the account, scrip and
                    // contract steps in turn.
                    new HttpCallTask(getApplicationContext(), new AccountCallback())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
                } catch (Exception ex) {
                    // Any failure here hides both dialogs before showing the error, so the user is
                    // not left behind the spinner.
                    Utilities.logException(ex);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (messageDialog.isShowing()) {
                        messageDialog.dismiss();
                    }
                    messageDialog.setMessage("Error in loading accounts!");
                    messageDialog.show();
                }
                break;

            case 6:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Invalid login credentials!");
                messageDialog.show();
                break;

            case 1:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Your account has been locked. Please contact administrator!");
                messageDialog.show();
                break;

            case 2:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Your account has been inactive. Please contact administrator!");
                messageDialog.show();
                break;

            case 3:
                Utilities.updateClock();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Your password has been expired. Please change your password!");
                passwordDialog.show();
                break;

            case 4:
                Utilities.updateClock();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password!");
                passwordDialog.show();
                break;

            case 5:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Your account has been suspended. Please contact administrator!");
                messageDialog.show();
                break;

            case 8:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Either your previous session is not expired yet (re-try after few seconds) or you are already logged in!");
                messageDialog.show();
                break;

            case 7:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Server is offline. Please try again later!");
                messageDialog.show();
                break;


            case 9:
                Utilities.updateClock();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                pinDialog.setMessage("Please change your PIN!");
                pinDialog.show();
                break;

            case 10:
                Utilities.updateClock();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password and PIN!");
                passwordDialog.show();
                break;

            case 11:
                Utilities.updateClock();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password!");
                passwordDialog.show();
                break;

            case 12:
                Utilities.updateClock();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password and PIN!");
                passwordDialog.show();
                break;

            case 99:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // lastMessage holds the customMessage key of the login reply.
                messageDialog.setMessage(AppState.lastMessage);
                messageDialog.show();
                break;

            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    public void onCatalystLogoClick(View view) {
        // Opens a fixed vendor web page through a chooser with an empty title.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.vendor.example/"));
        startActivity(Intent.createChooser(browserIntent, ""));
    }

    /**
     * When true, onCreate installs strict policies that log disk and network use and end the
     * process on leaked SQLite or closable objects. Since it starts false, that block is skipped.
     */
    boolean strictModeEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(strictModeEnabled){
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On API levels above 9 this permit-all thread policy replaces any stricter policy,
        // including one installed above. Network calls on the main thread are then not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Each branch compares one fixed string with a different key. Only the branch whose key
        // equals that string assigns settingsServerUrl and websiteUrl, and with no match AppConfig
        // keeps its earlier values. This must run before checkSettings, which reads
        // settingsServerUrl.
        if ("BrokerG".equalsIgnoreCase("BrokerA")) {
            AppConfig.settingsServerUrl = "http://tick.broker-a.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-a.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerB")) {
            AppConfig.settingsServerUrl = "http://tick.broker-b.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-b.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerC")) {
            AppConfig.settingsServerUrl = "http://10.2.0.83:8080/pero/";
            AppConfig.websiteUrl = "http://www.vendor.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerD")) {
            AppConfig.settingsServerUrl = "http://tick.broker-d.example/tick/";
            AppConfig.websiteUrl = "http://broker-d.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerE")) {
            AppConfig.settingsServerUrl = "http://tick.broker-e.example/pero/";
            AppConfig.websiteUrl = "http://broker-e.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerF")) {
            AppConfig.settingsServerUrl = "http://tick.broker-f.example/tick/";
            AppConfig.websiteUrl = "http://broker-f.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerG")) {
            AppConfig.settingsServerUrl = "http://tick.broker-g.example/pero/";
            AppConfig.websiteUrl = "http://broker-g.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerH")) {
            AppConfig.settingsServerUrl = "http://tick.broker-h.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-h.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerI")) {
            AppConfig.settingsServerUrl = "http://tick.broker-i.example/pero/";
            AppConfig.websiteUrl = "http://broker-i.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerJ")) {
            AppConfig.settingsServerUrl = "http://tick.broker-j.example/pero/";
            AppConfig.websiteUrl = "http://broker-j.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerK")) {
            AppConfig.settingsServerUrl = "http://tick.broker-k.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-k.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerL")) {
            AppConfig.settingsServerUrl = "http://tick.broker-l.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-l.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerM")) {
            AppConfig.settingsServerUrl = "http://tick.broker-m.example/pero/";
            AppConfig.websiteUrl = "http://broker-m.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerN")) {
            AppConfig.settingsServerUrl = "http://tick.broker-n.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-n.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerO")) {
            AppConfig.settingsServerUrl = "http://tick.broker-o.example/pero/";
            AppConfig.websiteUrl = "http://www.broker-o.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerP")) {
            AppConfig.settingsServerUrl = "https://online.broker-p.example/pero/";
            AppConfig.websiteUrl = "http://broker-p.example/";
        } else if ("BrokerG".equalsIgnoreCase("BrokerQ")) {
            AppConfig.settingsServerUrl = "http://tick.broker-q.example/pero/";
            AppConfig.websiteUrl = "http://broker-q.example/";
        }else if ("BrokerG".equalsIgnoreCase("BrokerR")) {
            AppConfig.settingsServerUrl = "http://tick.broker-r.example/pero/";
            AppConfig.websiteUrl = "http://broker-r.example/";
        }
        else if ("BrokerG".equalsIgnoreCase("BrokerR-Demo")) {
            AppConfig.settingsServerUrl = "http://demo.broker-r.example/pero/";
            AppConfig.websiteUrl = "http://broker-r.example/";
        }
		else if ("BrokerG".equalsIgnoreCase("BrokerS")) {
            AppConfig.settingsServerUrl = "http://tick.broker-s.example/pero/";
            AppConfig.websiteUrl = "http://broker-s.example/";
        }
        packageName = getPackageName();
        // Clears the shared session state every time the login screen is created, before any
        // settings or login reply fills it again.
        AppState.resetState();
        logoImage = (ImageView) findViewById(R.id.imageLogin);
        loginButton = (Button) findViewById(R.id.btnLogin);
        userNameField = (NxGEditText) findViewById(R.id.txtUserName);
        passwordField = (NxGEditText) findViewById(R.id.txtPassword);
        registerButton = (Button) findViewById(R.id.btnRegister);
        forgotPasswordButton = (Button) findViewById(R.id.btnForgotPassword);
        forgotRow = (TableRow) findViewById(R.id.rowForgot);
        TextView versionText = (TextView) findViewById(R.id.Version);
        versionText.setText("4.5");
        userNameField.setText("");
        passwordField.setText("");
        logoImage.setImageResource(R.drawable.house_logo);
        // When registration is off, the register button is hidden and the forgot-password row gets
        // a right margin of 20 pixels. A failure setting the layout is only printed.
        if (AppConfig.isRegisterAllowed == false) {
            registerButton.setVisibility(View.GONE);
            try {
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.setMargins(0, 0, 20, 0);
                forgotRow.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // The message dialog's OK button only closes it, and setCancelable(false) keeps the back
        // key from closing it.
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        messageDialogBuilder.setMessage("");
        messageDialogBuilder.setTitle("Message");
        messageDialogBuilder.setIcon(R.drawable.message);
        messageDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        messageDialog = messageDialogBuilder.create();
        messageDialog.setCancelable(false);

        // OK first tries the store web page for this package. If no activity can open it, it falls
        // back to the market: scheme.
        AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        updateDialogBuilder.setMessage("");
        updateDialogBuilder.setTitle("Message");
        updateDialogBuilder.setIcon(R.drawable.message);
        updateDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "https://play.google.com/store/apps/details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + packageName)));
                        }
                    }
                });
        updateDialog = updateDialogBuilder.create();
        updateDialog.setCancelable(false);

        // After OK, ChangePassword is started with extra Tag 2 and this screen finishes, so back
        // does not return to login.
        AlertDialog.Builder passwordDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        passwordDialogBuilder.setMessage("");
        passwordDialogBuilder.setTitle("Message");
        passwordDialogBuilder.setIcon(R.drawable.message);
        passwordDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, ChangePassword.class);
                        intent.putExtra("Tag", 2);
                        startActivity(intent);
                        finish();
                    }
                });
        passwordDialog = passwordDialogBuilder.create();


        // Same pattern as the password dialog, but starts ChangePIN.
        AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        pinDialogBuilder.setMessage("");
        pinDialogBuilder.setTitle("Message");
        pinDialogBuilder.setIcon(R.drawable.message);
        pinDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, ChangePIN.class);
                        intent.putExtra("Tag", 2);
                        startActivity(intent);
                        finish();
                    }
                });
        pinDialog = pinDialogBuilder.create();


        AlertDialog.Builder userValidationMessageDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        userValidationMessageDialogBuilder.setMessage("");
        userValidationMessageDialogBuilder.setTitle("Message");
        userValidationMessageDialogBuilder.setIcon(R.drawable.message);
        userValidationMessageDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        // Login stays disabled and greyed until SettingsCheckTask accepts a settings reply that
        // does not demand an update.
        loginButton.setEnabled(false);
        loginButton.setTextColor(getResources().getColor(R.color.black));
        loginButton.setBackgroundResource(R.drawable.button_grey_bg);
        // Called last, after every dialog exists, because the settings callbacks use messageDialog
        // and updateDialog.
        checkSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Starts the forgot-password screen without finishing login, so back returns here.
     */
    public void onForgotPassword(View view) {

        Intent intent = new Intent(
                LoginActivity.this,
                ForgotPasswordActivity.class);
        startActivity(intent);


    }

    public void onHouseLogoClick(View view) {
        // websiteUrl comes from the selection chain in onCreate.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.websiteUrl));
        startActivity(Intent.createChooser(intent, ""));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, calls onBackPressed, so holding the key
        // does not repeat it. super.onKeyDown still runs for every key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
	
    /**
     * Checks the trimmed user name and password. When either is empty, it marks that field, moves
     * focus to it, shows a toast and sends nothing. Otherwise it shows a spinner and sends the
     * login request, whose reply goes to LoginCallback.
     */
    public void onLoginClick(View view) {
        String userName = userNameField.getText().toString().trim();
        String userPassword = passwordField.getText().toString().trim();

        // The trimmed password is kept in AppState.loginPassword before validation, so it is
        // stored even when the request is not sent.
        AppState.loginPassword = userPassword;

        userNameField.showDefaultBorder();
        passwordField.showDefaultBorder();
        if (userName.length() <= 0) {

            userNameField.showErrorBorder();
            userNameField.requestFocus();
            Toast.makeText(getApplicationContext(),
                    "Please enter valid user name!", Toast.LENGTH_SHORT).show();
        } else if (userPassword.length() <= 0) {

            passwordField.showErrorBorder();
            passwordField.requestFocus();
            Toast.makeText(getApplicationContext(),
                    "Please enter valid password!", Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(this,
                        ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                // The request encodes the field text as typed, so a name like "a b" is sent as
                // "a+b".
                String encodedUserName = URLEncoder.encode(userNameField.getText().toString(), "UTF-8");
                String encodedPassword = URLEncoder.encode(passwordField.getText().toString(), "UTF-8");
                String encodedActivityType = URLEncoder.encode("LoginActivityLoginCall", "UTF-8");
  
                // baseUrl comes from the settings reply. versionNo and deviceuseragent are
                // appended exactly as held in AppState.
                String urlString = AppConfig.baseUrl + "AndroidLoginServlet?FromActivity="
                        + encodedActivityType
                        + "&userid=" + encodedUserName
                        + "&password=" + encodedPassword
                        + "&versionNo=" + AppState.appVersion
                        + "&deviceuseragent=" + AppState.osVersion
                        + "&OSType=android&isReLogin=false";

                new HttpCallTask(getApplicationContext(), new LoginCallback())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);

            } catch (UnsupportedEncodingException ex) {
                Utilities.logException(ex);
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings menu item is consumed here with no action, and other items go to the
        // default handler.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRegisterForFreeClick(View view) {
        // Starts registration without finishing login, so back returns to this screen.
        Intent intent = new Intent(LoginActivity.this,
                RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppState.appContext points at this activity while it is in the foreground, for shared
        // code that needs a current context.
        AppState.appContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
