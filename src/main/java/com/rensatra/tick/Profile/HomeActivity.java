/*
 * Runs a market-watch home screen with three parts: a list of up to 50 user-chosen scrips with
 * live quotes, an index summary picked from a spinner, and the market status. The user's list
 * lives in AppState.sessionList and is saved per client through DatabaseHelper. Each add or remove
 * sends the whole list to the server as a subscribe request. Two Handler-driven polls queue their
 * next run from their own reply callbacks: one parses four index records into
 * AppState.marketInfoByCode, the other parses quote records into AppState.quotesByCode and marks
 * each value's direction. A Timer moves queued order messages into a shared toast, and a logout
 * reply to any request ends the session and opens the login screen.
 */
package com.rensatra.tick.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingPongRunnable;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.PriceChange;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.MarketFeedAdapter;
import com.rensatra.tick.model.IndexData;
import com.rensatra.tick.model.LogMessage;
import com.rensatra.tick.model.Pair;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.TickData;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Implements LogoutListener: the poll and subscribe callbacks here call onLogout on a logout
 * reply, and this activity is also handed to PingPongRunnable as its listener.
 */
public class HomeActivity extends Activity implements LogoutListener {

    private DatabaseHelper database;
    /**
     * Overwritten by a lookup in AppState.marketInfoByCode on every updateIndexDisplay call, so
     * the initial empty instance is never what gets displayed once that method has run.
     */
    private IndexData currentIndex = new IndexData();

    /**
     * toastText belongs to the custom toast layout inflated in onCreate, so every message shown
     * through sessionToast is first set on this one view.
     */
    private TextView toastText, userNameText, indexValueText,
            indexChangeText, marketVolumeText;
    /**
     * Dialog shown while RemoveScripTask runs; it is set to null after dismissal, so each removal
     * builds a fresh one.
     */
    private ProgressDialog scripProgressDialog;
    private Toast sessionToast;

    private AutoResizeTextView marketStatusText;
    private ImageView searchIcon, upDownIcon;
    private AutoCompleteTextView searchInput;
    private Spinner indexSpinner;
    private MarketFeedAdapter scripAdapter;
    private ListView scripList;
    public Context appContext;

    /**
     * Static, so it outlives this activity instance: once LoadScripTask has finished, later
     * onStart calls reuse AppState.sessionList instead of reading the database again.
     */
    public static boolean profileLoaded = false;
    /**
     * Static dialog that showProgressDialog replaces; onOrderClick is the only place that actually
     * shows it.
     */
    public static ProgressDialog progressDialog;

    /**
     * Replaced with a new Timer in onResume because a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    private Timer messageTimer = new Timer();
    /**
     * Carries the PingPongRunnable chain; onLogout clears everything queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Separate handlers let the indices poll and the quote poll be cancelled and rescheduled
     * independently of each other and of the ping chain.
     */
    private Handler indicesHandler = new Handler();
    private Handler marketHandler = new Handler();


    /**
     * Single instances reused for every post, so removeCallbacks with the same object drops a
     * pending run before the next one is queued.
     */
    IndicesRunnable indicesRunnable = new IndicesRunnable();
    MarketWatchTask marketWatchRunnable = new MarketWatchTask();

    /**
     * Removes the row that holds a tapped cross button, saves the shorter list and resubscribes,
     * with a spinner dialog shown meanwhile.
     */
    private class RemoveScripTask extends AsyncTask<Void, Void, Void> {

        /**
         * A view inside the tapped row; its position is looked up only when the task runs. If the
         * view is no longer in the list the position is -1, remove throws, and the exception is
         * only logged.
         */
        private View itemView;

        private RemoveScripTask(View itemView) {
            this.itemView = itemView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the back key cannot dismiss it before onPostExecute does.
            scripProgressDialog = new ProgressDialog(HomeActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            scripProgressDialog.setMessage("Please wait...");
            scripProgressDialog.setCancelable(false);
            scripProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            scripProgressDialog.show();
        }

        @Override
        protected Void doInBackground (Void...voids) {

            Thread.currentThread().setName("Remove Scrip on Cross click");
            try {
                int position = scripList.getPositionForView(itemView);
                AppState.sessionList.remove(position);
                // An empty list is saved as an empty string rather than as the text "[]".
                if (AppState.sessionList.size() > 0) {
                    database.saveAccountByUser(AppState.clientCode,
                            AppState.sessionList.toString());
                } else {
                    database.saveAccountByUser(AppState.clientCode, "");
                }
                Utilities.log("subscribeCall -> RemoveScrip");
                // The whole remaining list is sent, because subscribeFeed always transmits the
                // complete AppState.sessionList.
                subscribeFeed();
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (scripProgressDialog != null) {
                scripProgressDialog.dismiss();
                scripProgressDialog = null;
            }
            // onPostExecute already runs on the UI thread, so this Runnable runs at once. The
            // first visible row and its top offset are read and reapplied after the adapter update
            // so the scroll position is kept.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scripAdapter.setSymbols(AppState.sessionList);
                    int index = scripList.getFirstVisiblePosition();
                    View v = scripList.getChildAt(0);
                    // With no child views, as in an empty list, the top offset is taken as 0.
                    int top = (v == null) ? 0 : v.getTop();
                    scripList.setSelectionFromTop(index, top);
                }
            });
        }
    }

    /**
     * Maps a subscribe reply to AppState.marketStatus by substring. Order matters: "Pre-Open" also
     * contains "Open", so it must be tested first. "RDY" also maps to Closed, and a reply with
     * none of the markers leaves the status unchanged. A reply containing "ENDUP" is only logged.
     */
    private void updateMarketStatus(String result) {
        if ((result).contains("ENDUP")) {
            Utilities.log("subscribeProcess Logout");
        } else {
            if (result.contains("Closed")) {
                AppState.marketStatus = "Closed";
            } else if (result.contains("Pre-Open")) {
                AppState.marketStatus = "Pre-Open";
            } else if (result.contains("Open")) {
                AppState.marketStatus = "Open";
            } else if (result.contains("OHO")) {
                AppState.marketStatus = "OHO";
            } else if (result.contains("OHP")) {
                AppState.marketStatus = "OHP";
            } else if (result.contains("RDY")) {
                AppState.marketStatus = "Closed";
            }
        }
    }

    /**
     * Runs on the thread pool, so several adds, such as those queued in onStart, do not wait on
     * each other or on AsyncTasks using the serial executor.
     */
    private void addScrip(String scrip, String market) {
        new AddScripTask(scrip, market).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds one CODE:MARKET entry, builds an initial quote for it, saves the list and stores the
     * quote. It returns true only when the list actually grew, which is what triggers the adapter
     * refresh and resubscribe.
     */
    private class AddScripTask extends AsyncTask<Void, Void, Boolean> {

        String scrip, market;

        private AddScripTask(String scrip, String market) {
            this.scrip = scrip;
            this.market = market;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Thread.currentThread().setName("Add User Scrip = " + scrip + " , Market = " + market);
            Utilities.log("Add User Scrip = " + scrip + " , Market = " + market);
            // The limit of 50 is checked here as well, because onStart calls addScrip directly
            // without the check in onAddScripButtonClick.
            if (AppState.sessionList.size() < 50) {
                // Entries are compared as whole "CODE:MARKET" strings, so "ABC:REG" and "ABC:FUT"
                // count as two different entries.
                if (!AppState.sessionList.contains(scrip + ":" + market)) {
                    AppState.sessionList.add(scrip + ":" + market);
                    TickData newQuote = new TickData();
                    newQuote.setName(scrip);
                    String key = scrip + ":" + market;
                    // Symbol resolution, the same three-way choice processMarketFeed makes. A
                    // known scrip key supplies its name. Otherwise a code listed in
                    // AppState.contractNames becomes a futures contract with exchange FUT and an
                    // empty symbol. Anything else keeps the given market and is labelled Invalid
                    // Scrip.
                    if (AppState.scripByKey.get(key) != null) {
                        newQuote.setExchange(market);
                        newQuote.setSymbol((AppState.scripByKey.get(key)).getName());
                    } else {
                        if (AppState.contractNames.contains(scrip)) {
                            newQuote.setSymbol("");
                            newQuote.setExchange("FUT");
                        } else {
                            newQuote.setExchange(market);
                            newQuote.setSymbol("Invalid Scrip");
                        }
                    }
                    if (AppState.sessionList.size() > 0) {
                        database.saveAccountByUser(AppState.clientCode,
                                AppState.sessionList.toString());
                    } else {
                        database.saveAccountByUser(AppState.clientCode, "");
                    }
                    // Stored under the quote's own key in AppState.quotesByCode, the map
                    // processMarketFeed reads to find the previous quote when computing direction
                    // states.
                    AppState.quotesByCode.put(newQuote.getKey(), newQuote);
                    return true;
                } else {
                    // Duplicate entry: the UI work is posted from this background thread,
                    // scrolling the list to the existing row and showing a toast that names it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scripList.setSelection(AppState.sessionList.
                                    indexOf(scrip + ":" + market));
                            toastText.setText(scrip + " already exists in Profile!");
                            sessionToast.show();
                        }
                    });
                    return false;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toastText.setText("You can't add more than 50 scrips!");
                        sessionToast.show();
                    }
                });
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            super.onPostExecute(refresh);
            // Comparing by identity with Boolean.TRUE works here because returning the literal
            // true autoboxes through Boolean.valueOf, which yields that same cached instance.
            if (refresh == Boolean.TRUE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scripAdapter.setSymbols(AppState.sessionList);
                        scripAdapter.notifyDataSetChanged();
                        int index = scripList.getFirstVisiblePosition();
                        View v = scripList.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();
                        scripList.setSelectionFromTop(index, top);
                    }
                });
                Utilities.log("Home Activity  AddUserScrip()  Subscribe call");
                // Runs on the UI thread after the adapter already holds the new list.
                subscribeFeed();
                Utilities.log("subscribeCall -> LoadUserScrip");
            }
        }
    }

    /**
     * First-time profile load. It keeps the scroll position and fills in account details if they
     * are missing. It then takes the saved scrip list from the database or, when the saved text
     * has no ";" separator, asks the server for default scrips.
     */
    private class LoadScripTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.currentThread().setName("Loading User Scrip From Database");
                int index = scripList.getFirstVisiblePosition();
                View v = scripList.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                refreshScripList();
                scripList.setSelectionFromTop(index, top);
                // Account number and name are read from the database only when either one is still
                // null, so values already set are kept.
                if (AppState.accountNumber == null || AppState.accountName == null) {
                    Pair account = database.getAccount(AppState.clientCode);
                    AppState.accountNumber = account.getFirst();
                    AppState.accountName = account.getSecond();
                }
                String userScrip = database.getScrip(AppState.clientCode);
                // Only text containing ";" counts as a saved list. An empty string, or a single
                // saved entry with no separator, takes the default-scrip path instead.
                if ((userScrip).contains(";")) {
                    String[] scrips = userScrip.split(";");
                    for (int i = 0; i < scrips.length; i++) {
                        // Entries already in the session list are skipped, so each appears once.
                        if (!AppState.sessionList.contains(scrips[i])) {
                            AppState.sessionList.add(scrips[i]);
                        }
                    }
                    Utilities.log("This is the database retrieval of the scrip: " +
                            AppState.sessionList.toString());
                    scripAdapter.setSymbols(AppState.sessionList);
                    // With an empty list no subscribe request is sent from here.
                    if (AppState.sessionList.size() > 0) {
                        Utilities.log("subscribeCall -> LoadUserScrip");
                        subscribeFeed();
                    }
                } else {
                    // The current time fills the date parameter. The request asks for ten volume
                    // leaders, of which DefaultScripCallback uses at most three.
                    String currentDateTime = Calendar.getInstance().getTime().toString();
                    HttpCallTask ping = new HttpCallTask(getApplicationContext(),
                            new DefaultScripCallback());
                    String URL = AppConfig.baseUrl + "TopMoversServlet?" +
                            "FromActivity=" + URLEncoder.encode("HomeActivityTopMoversServlet",
                            "UTF-8") + "&SESSION_ID=" + URLEncoder.encode(AppState.sessionId, "UTF-8") +
                            "&identifier=TopMoversForm&count=10&type=" +
                                    "VolumeLeaders&date=" + URLEncoder.encode(currentDateTime, "UTF-8");
                    // The request runs asynchronously, so onPostExecute can mark the profile as
                    // loaded before the default scrips arrive.
                    ping.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
                }
            } catch (Exception exception) {
                Utilities.logException(exception);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Set even when doInBackground caught an exception, so a failed load is not retried by
            // a later onStart.
            profileLoaded = true;
        }
    }

    /**
     * Parses the top-movers reply: records are separated by "|" and fields by ";", and the first
     * field is taken as the scrip code. For "AAA;x|BBB;y|CCC;z|DDD;w" only AAA, BBB and CCC are
     * considered, because the loop stops after index 2; each gets its market from
     * Utilities.classifyContract.
     */
    private class DefaultScripCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            // indexOf greater than 0 also rejects a reply that starts with "|"; a reply with no
            // "|" adds nothing.
            if (result.indexOf("|") > 0) {
                String[] defaultScrips = result.split("\\|", -1);
                for (int i = 0; i < defaultScrips.length && i <= 2; i++) {
                    // A record needs ";" after at least one character, so empty records, such as a
                    // trailing one kept by the -1 split limit, are skipped.
                    if (defaultScrips[i].indexOf(";") > 0) {
                        String[] scrip = defaultScrips[i].split("\\;", -1);
                        String defaultSymbol = scrip[0] + ":" + Utilities.classifyContract(scrip[0]);
                        if (!AppState.sessionList.contains(defaultSymbol)) {
                            AppState.sessionList.add(defaultSymbol);
                        }
                        // setSymbols and subscribeFeed run for every accepted record, even one
                        // already in the list, so three records mean three subscribe requests,
                        // each carrying the list as it stands at that moment.
                        scripAdapter.setSymbols(AppState.sessionList);
                        if (AppState.sessionList.size() > 0) {
                            Utilities.log("subscribeCall -> DefaultScripCallResultProcess");
                            subscribeFeed();
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * The fixed transport-error strings and ENDUP count as a failed round, and the same runnable
     * is simply queued again after AppConfig.indicesDelay.
     */
    private class IndicesCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            Utilities.log("Indices:: " + result);
            try {
                if ((result.equalsIgnoreCase("NoInterNet"))
                        || (result.equalsIgnoreCase("ClientProtocolException"))
                        || (result.equalsIgnoreCase("IOException"))
                        || (result.equalsIgnoreCase("Exception"))
                        || (result.equalsIgnoreCase("ENDUP"))) {
                    Utilities.log("IndicesCallResultProcess in Home Activity Some Error");
                    indicesHandler.removeCallbacks(indicesRunnable);
                    indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesDelay);
                } else if ((result.equalsIgnoreCase("logout"))) {
                    Utilities.log("IndicesCallResultProcess in Home Activity logout");
                    onLogout();
                } else {
                    // An exception thrown while parsing lands in the catch below, which only logs
                    // it, so no next indices poll is queued from this reply.
                    processIndices(result);
                }
            } catch (Exception exception) {
                Utilities.logException(exception);
            }
            return null;
        }
    }

    /**
     * One indices request, posted on the main-thread Handler. Its reply reaches IndicesCallback,
     * which decides whether and when this runnable is posted again.
     */
    private class IndicesRunnable implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Indices Runnable");
            Utilities.log("Home Activity IndicesRunnable");
            HttpCallTask indices = new HttpCallTask(getApplicationContext(),
                    new IndicesCallback());
            try {
                String SESSION_ID = URLEncoder.encode(AppState.sessionId, "UTF-8");
                // Adding the current time makes each request URL differ from the previous one.
                String date = URLEncoder.encode(Calendar.getInstance().
                        getTime().toString(), "UTF-8");
                String URL = AppConfig.baseUrl + "ExStatsFeed?" +
                        "FromActivity=HomeActivityExStatsFeed&SESSION_ID=" +
                        SESSION_ID + "&abc=" + date;
                indices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }

    String[] indicesParts;

    /**
     * Builds four IndexData records from the indices reply. Records are separated by "$". In each
     * record, the text after the first "^" is split on ";". Fields 0 and 2 to 6 pass through
     * unchanged, field 1 is formatted as a price, and fields 10 and 11 are scaled to millions.
     */
    private void processIndices(String response) {
        // An ENDUP reply is neither parsed nor rescheduled, so the indices poll stops here until
        // onResume posts it again.
        if ((response.contains("ENDUP"))) {
            Utilities.log("indicesProcess Logout");
        } else {
            indicesParts = response.split("\\$");
            // Parts 0 to 3 are all read without further checks. With fewer than four parts, or a
            // part without "^", an ArrayIndexOutOfBoundsException reaches IndicesCallback's catch
            // before the reschedule below.
            if (indicesParts.length > 0) {
                IndexData data1, data2, data3, data4;
                String[] indices1 = indicesParts[0].split("\\^");
                String[] indices1SubParts = indices1[1].split(";");
                // Worked example for field 10: 12345678 becomes 12.345678, roundTo gives 12.35,
                // and the text is "12.35m".
                double temp1 = (Double.parseDouble(indices1SubParts[10])) / (1000000);
                double temp2 = (Double.parseDouble(indices1SubParts[11])) / (1000000);
                String strC = String.valueOf(roundTo(temp1, 2)) + "m";
                String strS = String.valueOf(roundTo(temp2, 2));
                DecimalFormat price = new DecimalFormat("##,##0.00");
                DecimalFormat percent = new DecimalFormat("#,##0.00");
                // Field 11 is rounded, turned into text, parsed back and then grouped. For
                // example, 1234567890 gives 1234.57 and then "1,234.57m", while field 10 never
                // gets a grouping separator.
                String strS1 = percent.format(Double.parseDouble(strS)) + "m";
                // Field 1 is grouped with two decimals using the default locale's symbols, for
                // example 45123.4 becomes "45,123.40".
                String currency = price.format(Double.parseDouble(indices1SubParts[1]));
                data1 = new IndexData(indices1SubParts[0], currency, indices1SubParts[2],
                        indices1SubParts[3], indices1SubParts[4], indices1SubParts[5],
                        indices1SubParts[6], strC, strS1);
                // Stored under the record's own key. updateIndexDisplay later reads entries by
                // fixed keys, so lookups only succeed when the keys produced here match those.
                AppState.marketInfoByCode.put(data1.getKey(), data1);

                // Parts 1, 2 and 3 repeat exactly the same steps as part 0.
                String[] indices2 = indicesParts[1].split("\\^");
                String[] indices2SubParts = indices2[1].split(";");
                temp1 = (Double.parseDouble(indices2SubParts[10])) / (1000000);
                temp2 = (Double.parseDouble(indices2SubParts[11])) / (1000000);
                strC = String.valueOf(roundTo(temp1, 2)) + "m";
                strS = String.valueOf(roundTo(temp2, 2));
                strS1 = percent.format(Double.parseDouble(strS)) + "m";
                currency = price.format(Double.parseDouble(indices2SubParts[1]));
                data2 = new IndexData(indices2SubParts[0], currency, indices2SubParts[2],
                        indices2SubParts[3], indices2SubParts[4], indices2SubParts[5],
                        indices2SubParts[6], strC, strS1);
                AppState.marketInfoByCode.put(data2.getKey(), data2);

                String[] indices3 = indicesParts[2].split("\\^");
                String[] indices3SubParts = indices3[1].split(";");
                temp1 = (Double.parseDouble(indices3SubParts[10])) / (1000000);
                temp2 = (Double.parseDouble(indices3SubParts[11])) / (1000000);
                strC = String.valueOf(roundTo(temp1, 2)) + "m";
                strS = String.valueOf(roundTo(temp2, 2));
                currency = price.format(Double.parseDouble(indices3SubParts[1]));
                strS1 = percent.format(Double.parseDouble(strS)) + "m";
                data3 = new IndexData(indices3SubParts[0], currency, indices3SubParts[2],
                        indices3SubParts[3], indices3SubParts[4], indices3SubParts[5],
                        indices3SubParts[6], strC, strS1);
                AppState.marketInfoByCode.put(data3.getKey(), data3);

                String[] indices4 = indicesParts[3].split("\\^");
                String[] indices4SubParts = indices4[1].split(";");
                temp1 = (Double.parseDouble(indices4SubParts[10])) / (1000000);
                temp2 = (Double.parseDouble(indices4SubParts[11])) / (1000000);
                strC = String.valueOf(roundTo(temp1, 2)) + "m";
                strS = String.valueOf(roundTo(temp2, 2));
                strS1 = percent.format(Double.parseDouble(strS)) + "m";
                currency = price.format(Double.parseDouble(indices4SubParts[1]));
                data4 = new IndexData(indices4SubParts[0], currency, indices4SubParts[2],
                        indices4SubParts[3], indices4SubParts[4], indices4SubParts[5],
                        indices4SubParts[6], strC, strS1);
                AppState.marketInfoByCode.put(data4.getKey(), data4);
            }
            // Reached only after a full parse. The display update is posted through runOnUiThread
            // so it runs on the UI thread whichever thread called this method.
            indicesHandler.removeCallbacks(indicesRunnable);
            indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesDelay);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateIndexDisplay();
                }
            });
        }
    }

    /**
     * Rebuilds the search suggestions from scrip keys and contract keys. The TreeSet drops keys
     * present in both sets and sorts them, so the adapter holds each key once in natural string
     * order.
     */
    private void refreshSearchAdapter() {
        TreeSet<String> completeList  = new TreeSet<String>();
        completeList.addAll(AppState.scripKeys);
        completeList.addAll(AppState.contractKeys);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item,
                new ArrayList<String>(completeList));
        searchInput.setAdapter(adapter);
    }

    /**
     * Runs on the Timer's own thread once per AppConfig.messagePeriod. Each run shows at most one
     * message, taken from the end of AppState.orderList, so when several are queued the last
     * element is shown first.
     */
    private class MessageDisplayTask extends TimerTask {
        @Override
        public void run() {
            try {
                Thread.currentThread().setName("Message Display Timer Task");
                if ((AppState.orderList.size()) > 0) {
                    // The removed message is held in a final local so the UI-thread Runnable can
                    // read it.
                    final LogMessage message = AppState.orderList.remove(AppState.orderList.size() - 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastText.setText(message.getMessage());
                            sessionToast.show();
                        }
                    });
                }
            } catch (Exception exception) {
                Utilities.logException(exception);
            }
        }
    }

    /**
     * Same error handling as IndicesCallback, but for the quote poll, using AppConfig.marketDelay.
     * A normal reply is parsed on a new thread so this callback returns at once.
     */
    private class MarketFeedCallback implements PingResultHandler {
        @Override
        public String onPingResult(final String result) {
            Utilities.log("Feed:: " + result);
            try {
                if ((result.equalsIgnoreCase("NoInterNet"))
                        || (result.equalsIgnoreCase("ClientProtocolException"))
                        || (result.equalsIgnoreCase("IOException"))
                        || (result.equalsIgnoreCase("Exception"))
                        || (result.equalsIgnoreCase("ENDUP"))) {
                    Utilities.log("MarketFeedCallResultProcess in Home Activity Some Error");
                    marketHandler.removeCallbacks(marketWatchRunnable);
                    marketHandler.postDelayed(marketWatchRunnable, AppConfig.marketDelay);
                } else if ((result.equalsIgnoreCase("logout"))) {
                    Utilities.log("MarketFeedCallResultProcess in Home Activity logout");
                    onLogout();
                } else {
                    // Each reply gets its own thread; processMarketFeed is synchronized, so two
                    // replies arriving close together are parsed one after the other rather than
                    // interleaved.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processMarketFeed(result);
                        }
                    }).start();
                }
            } catch (Exception exception) {
                Utilities.logException(exception);
            }
            return null;
        }
    }

    /**
     * Parses a quote reply shaped as "<records>%<status>", where the records part has "*" before a
     * list separated by "||". It sets the market status and stores one TickData per record with
     * direction states. It then refreshes the list, queues the next poll, and finally updates the
     * status label on the UI thread.
     */
    private synchronized void processMarketFeed(String response) {
        TickData tickData;
        try {
            if ((response.contains("ENDUP"))) {
                Utilities.log("marketFeedProcess ENDUP");
            } else if (response.length() > 0 && response.contains("MKT-FEED")) {
                String[] packets = response.split("\\%");
                // The split of a non-empty reply always has at least one element, and packets[1]
                // is read next. So a reply without "%" throws here, and the outer catch skips the
                // reschedule.
                if (packets.length > 0) {
                    // Same substring order as updateMarketStatus: Closed first, then Pre-Open
                    // before Open.
                    if ((packets[1]).contains("Closed")) {
                        AppState.marketStatus = "Closed";
                    } else if ((packets[1]).contains("Pre-Open")) {
                        AppState.marketStatus = "Pre-Open";
                    } else if ((packets[1]).contains("Open")) {
                        AppState.marketStatus = "Open";
                    } else if ((packets[1]).contains("OHO")) {
                        AppState.marketStatus = "OHO";
                    } else if ((packets[1]).contains("OHP")) {
                        AppState.marketStatus = "OHP";
                    } else if ((packets[1]).contains("RDY")) {
                        AppState.marketStatus = "Closed";
                    }

                    String[] marketFeed = packets[0].split("\\*");
                    String[] SubMarketFeed = marketFeed[1].split("\\|\\|");

                    for (int i = 0; i < SubMarketFeed.length; i++) {
                        // split(";") drops trailing empty fields, so a record whose last fields
                        // are blank yields a shorter array. Guarded reads past its end only log,
                        // while unguarded ones such as values[6] or values[11] throw to the outer
                        // catch and abandon the rest of the reply.
                        String[] values = SubMarketFeed[i].split(";");
                        tickData = new TickData();
                        // Built in the same CODE:MARKET form that AddScripTask uses for
                        // AppState.scripByKey lookups and session entries.
                        String key = values[0] + ":" + values[1];
                        if (AppState.scripByKey.get(key) != null) {
                            tickData.setExchange(values[1]);
                            tickData.setSymbol((AppState.scripByKey.get(key)).getName());
                        } else {
                            if (AppState.contractNames.contains(values[0])) {
                                tickData.setSymbol("");
                                tickData.setExchange("FUT");
                            } else {
                                tickData.setExchange(values[1]);
                                tickData.setSymbol("Invalid Scrip");
                            }
                        }
                        tickData.setName(values[0]);
                        // Each numeric field is parsed in its own try, so one malformed value
                        // leaves that field at its TickData default and the rest of the record is
                        // still read.
                        try {
                            tickData.setTimestamp(Long.parseLong(values[2]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setOpen(Double.parseDouble(values[3]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setHigh(Double.parseDouble(values[4]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            // A blank volume is skipped without logging, whereas a blank in any
                            // other numeric field fails to parse and is logged.
                            if (values[5].trim().length() > 0) {
                                tickData.setVolume(Long.parseLong(values[5]));
                            }
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        tickData.setRemark(values[6]);
                        tickData.setNote(values[7]);

                        try {
                            tickData.setLow(Double.parseDouble(values[8]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        tickData.setStatus(values[9]);
                        try {
                            tickData.setClose(Double.parseDouble(values[10]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        tickData.setLabel(values[11]);

                        try {
                            tickData.setBid(Double.parseDouble(values[12]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setAsk(Double.parseDouble(values[13]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setLast(Double.parseDouble(values[14]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setCount(Long.parseLong(values[15]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }

                        try {
                            tickData.setTotal(Long.parseLong(values[16]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setBatch(Long.parseLong(values[17]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                        try {
                            tickData.setChangeValue(Double.parseDouble(values[18]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }

                        try {
                            tickData.setChangePercent(Double.parseDouble(values[19]));
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }

                        // Mark each value's direction against the previously stored quote
                        String qKey = tickData.getKey();
                        // With an older quote present, each state is HIGH when the new value is
                        // greater, LOW when it is smaller and UNCHANGED when equal; for example,
                        // an open of 101.5 after 101.0 gives openState HIGH. lowState is taken
                        // from the timestamps and closeState from the volumes. If a compared
                        // double is NaN, no branch matches and that state keeps its TickData
                        // default.
                        if (AppState.quotesByCode.get(qKey) != null) {
                            TickData oldQuote = AppState.quotesByCode.get(qKey);
                            if ((oldQuote).getOpen() < tickData.getOpen()) {
                                tickData.openState = PriceChange.HIGH;
                            } else if ((oldQuote).getOpen() > tickData.getOpen()) {
                                tickData.openState = PriceChange.LOW;
                            } else if ((oldQuote).getOpen() == tickData.getOpen()) {
                                tickData.openState = PriceChange.UNCHANGED;
                            }

                            if ((oldQuote).getHigh() < tickData.getHigh()) {
                                tickData.highState = (PriceChange.HIGH);
                            } else if ((oldQuote).getHigh() > tickData.getHigh()) {
                                tickData.highState = (PriceChange.LOW);
                            } else if ((oldQuote).getHigh() == tickData.getHigh()) {
                                tickData.highState = (PriceChange.UNCHANGED);
                            }

                            if ((oldQuote).getTimestamp() < tickData.getTimestamp()) {
                                tickData.lowState = (PriceChange.HIGH);
                            } else if ((oldQuote).getTimestamp() > tickData.getTimestamp()) {
                                tickData.lowState = (PriceChange.LOW);
                            } else if ((oldQuote).getTimestamp() == tickData.getTimestamp()) {
                                tickData.lowState = (PriceChange.UNCHANGED);
                            }

                            if (((oldQuote).getVolume() < tickData.getVolume())) {
                                tickData.closeState = (PriceChange.HIGH);
                            } else if (((oldQuote).getVolume() > tickData.getVolume())) {
                                tickData.closeState = (PriceChange.LOW);
                            } else if (((oldQuote).getVolume() == tickData.getVolume())) {
                                tickData.closeState = (PriceChange.UNCHANGED);
                            }
                        } else {
                            // A key seen for the first time gets UNCHANGED for all four states.
                            tickData.openState = PriceChange.UNCHANGED;
                            tickData.highState = PriceChange.UNCHANGED;
                            tickData.lowState = PriceChange.UNCHANGED;
                            tickData.closeState = PriceChange.UNCHANGED;
                        }
                        // The new quote replaces the old one, so the next reply is compared
                        // against it.
                        AppState.quotesByCode.put(qKey, tickData);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs once per reply, after all records are stored, passing the same
                            // session list again.
                            scripAdapter.setSymbols(AppState.sessionList);
                        }
                    });
                }
            }
            // The reschedule sits inside the try, so any exception above skips it, and no further
            // quote poll is queued from this reply.
            if (!response.contains("ENDUP")) {
                marketHandler.removeCallbacks(marketWatchRunnable);
                marketHandler.postDelayed(marketWatchRunnable, AppConfig.marketDelay);
            }

        } catch (final Exception e) {
            Utilities.logException(e);
        }
        // Runs even after an exception. It keeps the scroll position and colours the status label:
        // pink for Closed, green for the open and pre-open states, and white with the raw text for
        // anything else.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = scripList.getFirstVisiblePosition();
                View v = scripList.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                scripList.setSelectionFromTop(index, top);
                if (AppState.marketStatus.contains("Closed")) {
                    marketStatusText.setText("Closed");
                    marketStatusText.setTextColor(getResources().getColor(R.color.pink));
                } else if (AppState.marketStatus.contains("Pre-Open")) {
                    marketStatusText.setText("Pre-Open");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("Open")) {
                    marketStatusText.setText("Open");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("OHO")) {
                    marketStatusText.setText("OHO");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("OHP")) {
                    marketStatusText.setText("OHP");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                } else if (AppState.marketStatus.contains("RDY")) {
                    marketStatusText.setText("Closed");
                    marketStatusText.setTextColor(getResources().getColor(R.color.pink));
                } else {
                    marketStatusText.setText(AppState.marketStatus);
                    marketStatusText.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * One quote poll request with Type=Recieve; its reply goes to MarketFeedCallback, which queues
     * the next run.
     */
    private class MarketWatchTask implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("Market Watch Task");
            Utilities.log("Home Activity Market Watch Task");
            HttpCallTask ping = new HttpCallTask(getApplicationContext(),
                    new MarketFeedCallback());
            try {
                String date = URLEncoder.encode(Calendar.getInstance().
                        getTime().toString(), "UTF-8");
                String SESSION_ID = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String FromActivity = URLEncoder.encode("HomeActivityMarketFeed", "UTF-8");
                Utilities.log("Home Activity MarketWatchTimer()");
                String URL = AppConfig.baseUrl + "feed?FromActivity=" + FromActivity +
                        "&SESSION_ID=" + SESSION_ID + "&userid=" + AppState.clientCode +
                        "&usercode=" + AppState.sessionToken + "&Type=Recieve&Action=" + "&abc=" + date;
                ping.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
            } catch (Exception e) {
                Utilities.logException(e);
            }
        }
    }


    /**
     * Handles a subscribe reply. Transport errors and ENDUP are only logged and not retried; the
     * next list change or onResume sends a fresh subscribe. Logout ends the session, and any other
     * reply is read for the market status.
     */
    private class SubscribeCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            Utilities.log("SubscribeCallResultProcess:: " + result);
            if ((result.equalsIgnoreCase("NoInterNet"))) {
                Utilities.log("SubscribeCallResultProcess NoInterNet");
            } else if ((result.equalsIgnoreCase("ClientProtocolException"))) {
                Utilities.log("SubscribeCallResultProcess ClientProtocolException");
            } else if ((result.equalsIgnoreCase("IOException"))) {
                Utilities.log("SubscribeCallResultProcess IOException");
            } else if ((result.equalsIgnoreCase("Exception"))) {
                Utilities.log("SubscribeCallResultProcess Exception");
            } else if ((result.equalsIgnoreCase("ENDUP"))) {
                Utilities.log("SubscribeCallResultProcess ENDUP");
            } else if ((result.equalsIgnoreCase("logout"))) {
                onLogout();
            } else {
                updateMarketStatus(result);
            }
            return null;
        }
    }

    /**
     * Empty, so a back press does not leave the home screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.log("Home Activity onCreate()");
        setContentView(R.layout.activity_home);
        scripAdapter = new MarketFeedAdapter(this);
        // Permits every operation on the calling thread, network access on the main thread
        // included, on API levels above 9.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Kept for onLogout, which finishes this activity after starting the login screen.
        activity = this;
        // onLogout starts LoginActivity from this base context, which is why that intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        appContext = getBaseContext();
        // One inflated toast view is reused for every message, with its text set before each show.
        View layout = getLayoutInflater().inflate(R.layout.toast_warning,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        sessionToast = new Toast(this);
        sessionToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        sessionToast.setDuration(Toast.LENGTH_SHORT);
        sessionToast.setView(layout);

        setupIndexSpinner();

        userNameText = (TextView) findViewById(R.id.name);
        indexValueText = (TextView) findViewById(R.id.indexValue);
        indexChangeText = (TextView) findViewById(R.id.indexChange);
        marketVolumeText = (TextView) findViewById(R.id.marketVolume);
        marketStatusText = (AutoResizeTextView) findViewById(R.id.marketStatus);
        searchIcon = (ImageView) findViewById(R.id.srch);
        upDownIcon = (ImageView) findViewById(R.id.upDown);
        searchInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteSearch);
        scripList = (ListView) findViewById(android.R.id.list);

        // Suggestions appear after one typed character, and input is forced to capital letters.
        searchInput.setThreshold(1);
        searchInput.setFocusable(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        database = new DatabaseHelper(getApplicationContext());

        userNameText.setText(AppState.clientCode);

        AppState.isLoggedIn = true;
        if (!AppState.isOffline) {
            // The ping chain starts after AppConfig.pingDelay, and only when not offline. It
            // shares handler, whose queue onLogout clears.
            handler.postDelayed(new PingPongRunnable(this, this, handler), AppConfig.pingDelay);
        }
        // Creates the shared dialog without showing it.
        showProgressDialog();

        // Stored as two-digit month, two-digit day and four-digit year, separated by slashes.
        AppState.currentDate = new SimpleDateFormat("MM/dd/yyyy").
                format(Calendar.getInstance().getTime());

    }

    private Activity activity;

    @Override
    protected void onStart() {
        super.onStart();
        Utilities.log("Home Activity onStart()");
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, ScripTabsFragmentActivity.class);
                startActivity(intent);
            }
        });

        // Loaded only once per process because profileLoaded is static; later starts just reattach
        // the adapter and pass the current list.
        if (!profileLoaded) {
            new LoadScripTask().execute();
            Utilities.log("User Profile loading from DB");
        } else {
            refreshScripList();
            scripAdapter.setSymbols(AppState.sessionList);
        }

        // Each entry waiting in AppState.scripSearchList is handed to addScrip, which receives
        // code and market as arguments, so clearing the list right afterwards does not affect the
        // started tasks.
        if (AppState.scripSearchList.size() > 0) {
            for (Quote quote : AppState.scripSearchList) {
                addScrip(quote.getCode(), quote.getMarket());
            }
            AppState.scripSearchList.clear();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainTabActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
        Utilities.log("Home Activity  onResume()");
        // Set on every resume, so AppState.appContext refers to this activity again after
        // returning from another screen.
        AppState.appContext = HomeActivity.this;

        refreshSearchAdapter();
        // The old timer is cancelled and a new one created, because a cancelled Timer cannot be
        // scheduled again. The first message check runs at once, with delay 0.
        cancelMessageTimer();

        messageTimer = new Timer();
        messageTimer.scheduleAtFixedRate(new MessageDisplayTask(), 0, AppConfig.messagePeriod);

        Utilities.log("Home Activity  onResume()  Subscribe call");
        // Resubscribes with the current list on every resume.
        subscribeFeed();

        // Both polls restart with their resume delays; removing first drops any run still queued
        // from before, so the chain is not doubled.
        indicesHandler.removeCallbacks(indicesRunnable);
        indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesResumeDelay);

        marketHandler.removeCallbacks(marketWatchRunnable);
        marketHandler.postDelayed(marketWatchRunnable, AppConfig.marketResumeDelay);

        // Same status mapping as the end of processMarketFeed, so the label is set before the
        // first quote reply arrives.
        if (AppState.marketStatus.contains("Closed")) {
            marketStatusText.setText("Closed");
            marketStatusText.setTextColor(getResources().getColor(R.color.pink));
        } else if (AppState.marketStatus.contains("Pre-Open")) {
            marketStatusText.setText("Pre-Open");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("Open")) {
            marketStatusText.setText("Open");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("OHO")) {
            marketStatusText.setText("OHO");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("OHP")) {
            marketStatusText.setText("OHP");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        } else if (AppState.marketStatus.contains("RDY")) {
            marketStatusText.setText("Closed");
            marketStatusText.setTextColor(getResources().getColor(R.color.pink));
        } else {
            marketStatusText.setText(AppState.marketStatus);
            marketStatusText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.log("Home Activity onPause()");
        // Polls stop while the screen is not in front. The message timer keeps running until the
        // next onResume replaces it or logout cancels it.
        indicesHandler.removeCallbacks(indicesRunnable);
        marketHandler.removeCallbacks(marketWatchRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        indicesHandler.removeCallbacks(indicesRunnable);
        marketHandler.removeCallbacks(marketWatchRunnable);
    }

    /**
     * cancel stops further runs, purge removes cancelled tasks from the queue, and null marks that
     * no timer is active. The null check makes repeated calls harmless.
     */
    private void cancelMessageTimer() {
        try {
            Utilities.log("closeMessageDisplayTimer");
            if (messageTimer != null) {
                messageTimer.cancel();
                messageTimer.purge();
                messageTimer = null;
            }
        } catch (Exception exception) {
            Utilities.logException(exception);
        }
    }

    /**
     * Receives the clicked view, which RemoveScripTask uses to find the row position.
     */
    public void onCrossClick(View view) {
        Utilities.log("This is Cross Click Event!!!");
        new RemoveScripTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the order screen for the clicked row: the entry "ABC:REG" is sent as Scrip "ABC" and
     * Market "REG". An entry without ":" throws at the second split index, and the exception is
     * only logged.
     */
    public void onOrderClick(View view) {
        try {
            Utilities.log("This is Order Click Event!!!");
            showProgressDialog();
            progressDialog.show();
            Intent Order = new Intent(this, OrderActivity.class);
            int position = scripList.getPositionForView(view);
            final String symbol = AppState.sessionList.get(position);
            Order.putExtra("Scrip", symbol.split("\\:", -1)[0]);
            Order.putExtra("Market", symbol.split("\\:", -1)[1]);
            startActivity(Order);
        }
        catch (Exception exception) {
            Utilities.logException(exception);
        }
    }

    /**
     * Adds the typed entry. "ABC:REG" is split into scrip and market; plain text is added as a
     * futures contract when listed in AppState.contractNames, and otherwise with the market from
     * Utilities.classifyContract.
     */
    public void onAddScripButtonClick(View view) {
        String userInput = searchInput.getText().toString().trim();
        if(userInput.length() > 0) {
            if (AppState.sessionList.size() < 50) {
                if (userInput.contains(":")) {
                    // With the -1 limit, "ABC:" gives an empty market, and "A:B:C" uses only "A"
                    // and "B".
                    String[] splitData = userInput.split("\\:", -1);
                    String scrip = splitData[0];
                    String market = splitData[1];
                    addScrip(scrip, market);
                    // The toast shows before AddScripTask has checked for duplicates, so a
                    // duplicate entry shows this message followed by the task's own already-exists
                    // toast.
                    toastText.setText(scrip + " added to your Profile!");
                    sessionToast.show();
                } else {
                    if (AppState.contractNames.contains(userInput)) {
                        addScrip(userInput, "FUT");
                    } else {
                        addScrip(userInput, Utilities.classifyContract(userInput));
                    }
                    toastText.setText(userInput + " added to your Profile!");
                    sessionToast.show();
                }
            } else {
                toastText.setText("You can't add more than 50 scrips!");
                sessionToast.show();
            }
            // The field is cleared after every non-empty attempt, including one refused by the
            // 50-entry limit.
            if ((searchInput.length()) > 0) {
                TextKeyListener.clear(searchInput.getText());
            }
        }
    }

    /**
     * Posts the adapter assignment to the UI thread so LoadScripTask can call it from its
     * background thread.
     */
    private void refreshScripList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scripList.setAdapter(scripAdapter);
            }
        });
    }

    /**
     * Cancels only the message timer; the handler-based polls are removed in onPause and onStop.
     */
    private void closeAllTimers() {
        Utilities.log("Home Activity -> closeAllTimer()");
        cancelMessageTimer();
    }

    /**
     * Ignores the reply text and saves the current list whenever the logout request's callback
     * fires.
     */
    private class SaveScripCallback implements PingResultHandler {
        @Override
        public String onPingResult(String response) {
            try {
                if (AppState.sessionList.size() > 0) {
                    database.saveAccountByUser(AppState.clientCode,
                            AppState.sessionList.toString());
                } else {
                    database.saveAccountByUser(AppState.clientCode, "");
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
            }
            return null;
        }
    }

    /**
     * Sends the logout request with the current time, client code and session id;
     * SaveScripCallback saves the list when it completes.
     */
    private void logoutFromServer() {
        Utilities.log("Logout -> logoutFromServer");
        HttpCallTask ping = new HttpCallTask(this,
                new SaveScripCallback());
        try {
            String date = URLEncoder.encode(Calendar.getInstance().
                    getTime().toString(), "UTF-8");
            StringBuilder builder = new StringBuilder();
            builder.append(AppConfig.baseUrl);
            builder.append("LogOut?");
            builder.append("date=").append(date).append("&");
            builder.append("userid=").append(AppState.clientCode).append("&");
            builder.append("SESSION_ID=").append(AppState.sessionId);
            ping.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder.toString());
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Steps run in order: mark logged out, stop the ping chain and the message timer, show the
     * toast, tell the server, then open the login screen and finish. The indices and quote
     * handlers are cleared by onPause and onStop as the activity goes away.
     */
    @Override
    public void onLogout() {
        AppState.isLoggedIn = false;
        handler.removeCallbacksAndMessages(null);
        closeAllTimers();
        Utilities.log("Home Activity Logout");
        toastText.setText("Your Session has been expired.");
        sessionToast.show();
        logoutFromServer();
        Intent login = new Intent(appContext, LoginActivity.class);
        // appContext is a base context rather than an Activity, so starting an activity from it
        // requires FLAG_ACTIVITY_NEW_TASK.
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(login);
        activity.finish();
    }

    public void onSettingBtnClick(View view) {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press calls the empty onBackPressed; super.onKeyDown still runs, and its
        // result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utilities.log("Home Activity onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings menu item is consumed without any action; the settings screen opens from
        // onSettingBtnClick.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rounds half up to the given number of decimals by scaling with 10 to the power of precision.
     * For example, roundTo(12.345678, 2) is Math.round(1234.5678) = 1235, divided by 100, giving
     * 12.35. A negative precision throws IllegalArgumentException, and Math.round clamps a scaled
     * value beyond the long range to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public double roundTo(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, precision);
        return (double) Math.round(value * factor) / factor;
    }

    /**
     * Each label is looked up in updateIndexDisplay with its space removed, for example "ALL SHR"
     * reads the "ALLSHR" entry.
     */
    public void setupIndexSpinner() {
        indexSpinner = (Spinner) findViewById(R.id.spinnerIndex);
        List<String> list = new ArrayList<>();
        list.add("KSE 100");
        list.add("KSE 30");
        list.add("KMI 30");
        list.add("ALL SHR");
        ArrayAdapter<String> indexAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        indexAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(indexAdapter);
        indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    ((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
                    updateIndexDisplay();
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Shows the selected index. A change containing "-" gets the downward icon, pink text and the
     * sign removed, so "-12.5" shows as "12.5"; any other change gets the upward icon and green
     * text. The volume always comes from the ALLSHR entry, whatever is selected.
     */
    private void updateIndexDisplay() {
        String selectedItem = indexSpinner.getSelectedItem().toString();
        currentIndex = AppState.marketInfoByCode.get("KSE100");
        // With an empty map all three fields show zeros. Once the map has entries, each looked-up
        // entry, plus ALLSHR, is dereferenced directly, so all of them are expected to be present.
        if (AppState.marketInfoByCode.size() > 0) {
            if (selectedItem.equalsIgnoreCase("KSE 100")) {
                currentIndex = AppState.marketInfoByCode.get("KSE100");
                if ((currentIndex.getChange()).contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText((currentIndex.getChange()).replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(currentIndex.getChange());
                }
            } else if (selectedItem.equalsIgnoreCase("KSE 30")) {
                currentIndex = AppState.marketInfoByCode.get("KSE30");
                if ((currentIndex.getChange()).contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText((currentIndex.getChange()).replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(currentIndex.getChange());
                }
            } else if (selectedItem.equalsIgnoreCase("KMI 30")) {
                currentIndex = AppState.marketInfoByCode.get("KMI30");
                if ((currentIndex.getChange()).contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText((currentIndex.getChange()).replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(currentIndex.getChange());
                }
            } else if (selectedItem.equalsIgnoreCase("ALL SHR")) {
                currentIndex = AppState.marketInfoByCode.get("ALLSHR");
                if ((currentIndex.getChange()).contains("-")) {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.downward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                    indexChangeText.setText((currentIndex.getChange()).replace("-", ""));
                } else {
                    upDownIcon.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.upward));
                    indexChangeText.setTextColor(getResources().getColor(R.color.green));
                    indexChangeText.setText(currentIndex.getChange());
                }
            }
            indexValueText.setText(currentIndex.getIndex());
            marketVolumeText.setText((AppState.marketInfoByCode.get("ALLSHR")).getVolume());
        } else {
            indexValueText.setText("0.00");
            indexChangeText.setText("0.00");
            marketVolumeText.setText("0.00m");
        }
    }

    /**
     * Dismisses and drops any existing static dialog before creating a new one, so a dialog from
     * an earlier activity instance is not left showing. The new dialog is not shown here.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(HomeActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Sends the whole current list as the subscription. For example, a list [ABC:REG, DEF:FUT]
     * becomes the Action text "MKT-FEED|[ABC:REG, DEF:FUT]" before URL encoding. The reply goes to
     * SubscribeCallback.
     */
    private void subscribeFeed() {
        try {
            HttpCallTask ping = new HttpCallTask(getApplicationContext(),
                    new SubscribeCallback());
            Date date = Calendar.getInstance().getTime();
            String Action = URLEncoder.encode("MKT-FEED" + "|" + AppState.sessionList.toString(),
                    "UTF-8");
            String dateTime = URLEncoder.encode(date.toString(), "UTF-8");
            String SESSION_ID = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String FromActivity = URLEncoder.encode("HomeActivitySubscribeFeed", "UTF-8");
            String URL = AppConfig.baseUrl + "feed?" +
                    "FromActivity=" + FromActivity + "&" +
                    "SESSION_ID=" + SESSION_ID + "&" +
                    "userid=" + AppState.clientCode + "&" +
                    "usercode=" + AppState.sessionToken +
                    "&Type=Subscribe" + "&" + "Action=" + Action + "&abc=" + dateTime;
            // One after another, so the server keeps the list sent last
            ping.execute(URL);
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }
}
