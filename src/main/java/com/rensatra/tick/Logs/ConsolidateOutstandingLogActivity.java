/*
 * Shows the consolidated outstanding log for one account in a paged list, with local filters by
 * side and scrip. onResume picks the stored account and calls reload, which empties the list and
 * asks the server for the first page of 15 records; scrolling to the end fetches the next page
 * until the server's total is reached. Each response appends parsed rows to logItems, adds their
 * scrip names to the autocomplete suggestions, and redraws the list either whole or through
 * applyFilters. Changing account triggers a fresh reload, while the type spinner and scrip field
 * only filter what is already loaded.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.OutstandingLogAdapter;
import com.rensatra.tick.holder.LabelHolder;
import com.rensatra.tick.model.LogItem;
import com.rensatra.tick.model.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ConsolidateOutstandingLogActivity extends Activity implements AbsListView.OnScrollListener {

    /**
     * Adapter behind the list; showLogs replaces it with a new instance on every filtered redraw.
     */
    private OutstandingLogAdapter logAdapter;
    /**
     * Holds the footer row's text view, which shows the "N of M Records." count.
     */
    private LabelHolder footerHolder = new LabelHolder();
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private ListView logListView;
    /**
     * All records loaded so far for the selected account; filters never remove anything from it,
     * they only build copies.
     */
    private ArrayList<LogItem> logItems = new ArrayList<LogItem>();
    // counts the reloads, so that the answer to a request made before the last one is dropped
    private int reloads;
    private AutoCompleteTextView scripAutoComplete;
    /**
     * 999999 marks "total not known yet"; onScroll will not page until a response has replaced it.
     */
    private double totalRecords = 999999;
    /**
     * Sorted and duplicate-free, so each scrip appears once in the suggestions, in alphabetical
     * order.
     */
    private TreeSet<String> scripNames = new TreeSet<String>();
    private Spinner accountSpinner, typeSpinner;
    private ArrayAdapter<String> accountAdapter;
    /**
     * Row count at which the last end-of-list fetch was started, so the same end position does not
     * fetch twice.
     */
    private int lastScrollEnd;
    private Toast toast;
    private TextView toastText;
    private DatabaseHelper userStore;
    private Utilities logHelper = new Utilities();

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Maps the error tokens returned by HttpCallTask to user messages; any other text containing
     * "Exception" gets a generic message, and anything else is shown verbatim.
     */
    private void showErrorMessage(String message) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (message.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (message.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (message.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
            alertDialog.setMessage(message);
        }
        alertDialog.show();
    }

    /**
     * The footer counts the rows passed in against the server total, so a filtered view of 3 out
     * of 40 reads "3 of 40 Records.".
     */
    private void showRecords(ArrayList<LogItem> items) {
        logAdapter.updateItems(items);
        if (logItems.size() > 0) {
            footerHolder.labelText.setText(AppState.quantityFormat.format(items.size()) + " of " + AppState.quantityFormat.format(totalRecords) + " Records.");
        } else {
            footerHolder.labelText.setText("0 Record.");
        }
    }

    /**
     * The field is nulled after dismissing so that fetchNextPage always builds a fresh dialog for
     * the next request.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Unlike showRecords, this sets a new adapter on the list before filling it.
     */
    private void showLogs(ArrayList<LogItem> items) {
        logAdapter = new OutstandingLogAdapter(getApplication());
        logListView.setAdapter(logAdapter);
        logAdapter.updateItems(items);
        if (logItems.size() > 0) {
            footerHolder.labelText.setText(AppState.quantityFormat.format(items.size()) + " of " + AppState.quantityFormat.format(totalRecords) + " Records.");
        } else {
            footerHolder.labelText.setText("0 Record.");
        }
    }

    private void reload() {
        // clear the loaded records and fetch the first page again
        logItems.clear();
        reloads++;
        // Resetting the total to the sentinel lets fetchNextPage start again from page 1 and keeps
        // onScroll from paging before the first answer.
        totalRecords = 999999;
        showRecords(logItems);
        fetchNextPage();
    }

    private void registerListeners() {
        // Listeners are attached inside post, so they are set only when the view's message queue
        // runs the runnable, after onCreate has returned.
        accountSpinner.post(new Runnable() {
            public void run() {
                accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A new account needs fresh server data, so this reloads instead of
                        // filtering.
                        onClickRefresh(null);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        typeSpinner.post(new Runnable() {
            public void run() {

                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        applyFilters();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        // apply scrip filter if user tap scrip auto complete view

        scripAutoComplete.setOnKeyListener(new View.OnKeyListener() {
            // Refilters on every key event; returning false leaves the key to the text view, so
            // typing still works.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                applyFilters();
                return false;
            }
        });

        scripAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyFilters();
            }
        });
    }

    /**
     * Works out the next page from how many records are loaded and asks the server for it, or does
     * nothing once every page is loaded.
     */
    private void fetchNextPage() {
        try {
            // max logItem size should be logItems.size() <= totalLogItems
            int pageSize = 15;
            // With 40 records total, totalPages is ceil(40/15) = 3.
            int totalPages = (int) Math.ceil(totalRecords / pageSize);
            // With 15 loaded, nextPage is ceil(15/15) + 1 = 2, which is within 3, so page 2 is
            // requested; with 40 loaded it becomes 4 and no request is made. Before the first
            // answer the total is 999999, giving 66667 pages, so page 1 is always fetched.
            int nextPage = (int) Math.ceil(logItems.size() / (double) pageSize);
            nextPage++;
            if (totalPages >= nextPage) {
                // Any dialog left from a previous request is closed before the new one is shown.
                dismissProgress();
                createProgressDialog();
                progressDialog.show();
                String userCode = URLEncoder.encode(AppState.clientCode, "UTF-8");
                String acc = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String activityName = URLEncoder.encode("ConsolidateOutstandingLog", "UTF-8");
                // The handler is built here, so it captures the current reload count before the
                // request starts.
                HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new ConsolidateResponseHandler());
                String targetURL = AppConfig.baseUrl + "LogsServletAndroid?FromActivity=" + activityName + "&SESSION_ID=" + sessionId + "&userid=" + userCode + "&acc=" + acc + "&logname=consolidateOutstanding&pageNo=" + nextPage + "&recordSize=" + pageSize;
                httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetURL);
            }
        } catch (Exception ex) {
            dismissProgress();
            Utilities.logException(ex);
        }
    }

    private void updateScripSuggestions() {
        // The adapter is rebuilt from the whole sorted set each time, since the set only grows
        // within the activity's life.
        ArrayAdapter<String> scripNameAdapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item, new ArrayList<String>(scripNames));
        scripAutoComplete.setAdapter(scripNameAdapter);
    }

    /**
     * Filters the loaded records by the type spinner, then by scrip text, and shows the result;
     * when nothing is loaded it leaves the list as it is.
     */
    private void applyFilters() {
        if (logItems.size() > 0) {
            // showing empty logs
            showRecords(new ArrayList<LogItem>());
            String scripName;
            String type;
            ArrayList<LogItem> filtered = new ArrayList<LogItem>();
            ArrayList<LogItem> byType;
            byType = new ArrayList<LogItem>();
            scripName = scripAutoComplete.getText().toString();
            type = typeSpinner.getSelectedItem().toString();
            if (type.equalsIgnoreCase("all")) {
                byType.addAll(logItems);
            } else {
                for (int i = 0; i < logItems.size(); i++) {
                    LogItem logItem = logItems.get(i);
                    // A record matches when its side, in upper case, occurs inside the selected
                    // type: side "S" or "SELL" both match "Sell".
                    if (type.toUpperCase().indexOf(logItem.side.toUpperCase()) >= 0) {
                        byType.add(logItem);
                    }
                }
            }

            // An empty or all-space scrip text skips the scrip filter, so the side filter's result
            // is shown as is.
            if (scripName.trim().length() <= 0) {
                filtered.addAll(byType);
            } else {
                for (int i = 0; i < byType.size(); i++) {
                    LogItem logItem = byType.get(i);
                    // Scrip matching is a case-insensitive substring test, so "ab" matches "XABC".
                    if (logItem.scrip.toUpperCase().indexOf(scripName.toUpperCase()) >= 0) {
                        filtered.add(logItem);
                    }
                }
            }
            showLogs(filtered);
        }
    }

    private class ConsolidateResponseHandler implements PingResultHandler {
        /**
         * Initialised when fetchNextPage creates the handler, fixing which reload this response
         * belongs to.
         */
        private final int reload = reloads;

        @Override
        public String onPingResult(String result) {
            if (reload != reloads)
                return null;

            // These five exact tokens count as failures; other text, even an empty string, is
            // parsed as data.
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                Utilities.log("Consolidate Outstanding Log Result Some Error");
                dismissProgress();
                showErrorMessage(result);
            } else {
                // total record count follows the "^" separator
                if (result.indexOf("^") >= 0) {
                    try {
                        // The text after the first "^", with quotes and spaces removed, becomes
                        // the total; a reply ending in ^"40" sets totalRecords to 40. If it is
                        // missing or not a number the old total stays.
                        String[] totalSplitString = result.split("\\^");
                        String totalRecordResult = totalSplitString[1].replaceAll("\"", "").trim();
                        totalRecords = Double.parseDouble(totalRecordResult);
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                    }
                }
                // records are separated by "|", their fields by ";"
                if (result.indexOf("|") >= 0) {
                    // The -1 limit keeps empty trailing pieces; pieces without a ";" are skipped
                    // rather than failing.
                    String[] logs = result.split("\\|", -1);
                    for (int i = 0; i < logs.length; i++) {
                        String currentLog = logs[i];
                        if (currentLog.indexOf(";") >= 0) {
                            try {
                                // Fields are market;scrip;side;average;volume;value in that order;
                                // a short row or a non-numeric number drops only that row.
                                String[] fields = currentLog.split(";", -1);
                                LogItem logItem = new LogItem();
                                logItem.market = fields[0];
                                logItem.scrip = fields[1];
                                logItem.side = fields[2];
                                logItem.average = AppState.priceFormat.format(Double.parseDouble(fields[3]));
                                logItem.totalVolume = AppState.quantityFormat.format(Double.parseDouble(fields[4]));
                                logItem.totalValue = AppState.priceFormat.format(Double.parseDouble(fields[5]));
                                scripNames.add(logItem.scrip);
                                // New rows are appended, so earlier pages stay in place while the
                                // next ones are added.
                                logItems.add(logItem);
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                            }
                        }
                    }
                }
                updateScripSuggestions();
                // Position 0 of the type spinner is "All", so filtering runs only when a side or
                // some scrip text narrows the list.
                if (typeSpinner.getSelectedItemPosition() > 0 || scripAutoComplete.getText().toString().trim().length() > 0)
                    applyFilters();
                else
                    showRecords(logItems);
                dismissProgress();
            }
            return null;
        }
    }

    // onClick

    @Override
    public void onBackPressed() {
    }

    /**
     * Public with a View parameter, so it can serve as a layout onClick handler; it closes the
     * screen directly.
     */
    public void onClickBack(View v) {
        this.finish();
    }

    public void onClickRefresh(View v) {
        reload();
    }

    /**
     * The footer, adapter, dialogs and listeners are set up here, but no data is requested; the
     * first fetch happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consolidate_outstanding_log);
        accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
        scripAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        logListView = (ListView) findViewById(R.id.listView);
        // A threshold of 1 makes the suggestion list show after the first typed character.
        scripAutoComplete.setThreshold(1);// will start working from first
        // character
        scripAutoComplete.setFocusable(true);
        userStore = new DatabaseHelper(this
                .getApplicationContext());

        List<String> accountItems = new ArrayList<String>();
        for (Pair pair : AppState.accountList) {
            accountItems.add(pair.getFirst());
        }
        List<String> tradeItems = new ArrayList<String>();
        tradeItems.add("All");
        tradeItems.add("Buy");
        tradeItems.add("Sell");
        accountAdapter = new ArrayAdapter<String>(this,
                R.layout.my_spinner_default, accountItems);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                R.layout.my_spinner_default, tradeItems);
        typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        typeSpinner.setAdapter(typeAdapter);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.record_count, null, false);
        footerHolder.labelText = (TextView) view.findViewById(R.id.txtRecordCount);
        footerHolder.labelText.setText("");
        view.setTag(footerHolder);
        // The footer is added before any adapter is set on the list.
        logListView.addFooterView(view);
        registerListeners();
        logAdapter = new OutstandingLogAdapter(this);
        logListView.setAdapter(logAdapter);
        createProgressDialog();
        logListView.setOnScrollListener(this);
        LayoutInflater toastInflater = getLayoutInflater();
        View layout = toastInflater.inflate(R.layout.toast_warning,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        // error dialog
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        errorDialogBuilder.setMessage("");
        errorDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = errorDialogBuilder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.consolidate_outstanding_log, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls the empty onBackPressed once per press, so repeats are ignored, and
        // the event is still passed to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.appContext = this;
        // The account stored for the current client is selected if the adapter has it, otherwise
        // the first account.
        String selectedAccount = userStore.getAccount(AppState.clientCode).getFirst();
        int accountIndex = accountAdapter.getPosition(selectedAccount);
        if (accountIndex == -1) {
            accountSpinner.setSelection(0);
        } else {
            accountSpinner.setSelection(accountIndex);
        }
        // Every return to this screen reloads from page 1, dropping records loaded before.
        reload();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer is counted as a row, so with 15 records and the footer, 16 rows exist and
        // lastItem reaches 16 once the footer is visible.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            // is it triggered once
            if (lastScrollEnd != lastItem) {
                lastScrollEnd = lastItem;
                if (totalRecords != 999999) {
                    fetchNextPage();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
