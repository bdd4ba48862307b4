/*
 * Shows the outstanding order records for a chosen account, fetched one page of 15 at a time from
 * the server and filtered on the device by side and scrip. Each resume picks the saved account and
 * calls reload, which clears the loaded records and moves the reload counter on before
 * loadNextPage builds the request URL and runs an HttpCallTask. ServerResponseHandler drops
 * answers that belong to an earlier reload, reads the total count, appends the parsed records,
 * refreshes the scrip suggestions and redraws the list, filtered or not. Scrolling to the end of
 * the list asks for the next page, but only once the server has reported a total.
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
import com.rensatra.tick.adapter.OutstandingLogOrderAdapter;
import com.rensatra.tick.model.OrderRecord;
import com.rensatra.tick.model.Pair;
import com.rensatra.tick.holder.LabelHolder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Acts as its own scroll listener so that reaching the bottom of the list can trigger the next
 * page load.
 */
public class OutstandingLogActivity extends Activity implements AbsListView.OnScrollListener {

    private DatabaseHelper prefs;
    private ListView listView;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private Utilities errorReporter;
    /**
     * Last end-of-list index that started a page load, so repeated onScroll calls at the same
     * bottom position send only one request.
     */
    private int lastRequestedIndex;
    /**
     * All records loaded so far for the current account, across pages; reload clears it, and the
     * filters always read from this full list.
     */
    private ArrayList<OrderRecord> entries;
    // counts the reloads, so that the answer to a request made before the last one is dropped
    private int reloads;
    private OutstandingLogOrderAdapter adapter;
    /**
     * Total record count parsed from the server reply; it holds the placeholder 999999 until a
     * reply supplies one, and the page count is derived from it.
     */
    private double totalRecords;
    private LabelHolder recordCountHolder;
    /**
     * Sorted, de-duplicated scrip names from every loaded record, used for the scrip suggestions.
     */
    private TreeSet<String> scripNames;
    private ArrayAdapter<String> accountAdapter;

    private AutoCompleteTextView scripInput;
    private Spinner accountSpinner;
    private Spinner typeSpinner;

    private Toast toast;
    private TextView toastText;

    public OutstandingLogActivity() {
        entries = new ArrayList<OrderRecord>();
        // The placeholder lets the first loadNextPage pass its page check, since ceil(999999 / 15)
        // = 66667 pages is at least 1, before the real total is known.
        totalRecords = 999999;
        scripNames = new TreeSet<String>();
        recordCountHolder = new LabelHolder();
        errorReporter = new Utilities();
    }

    private void createProgressDialog() {
        this.progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        this.progressDialog.setMessage("Please wait...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showError(String error) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Codes are tested in order, so "ClientProtocolException" and "IOException" get their own
        // text before the generic check for any string containing "Exception"; any other string is
        // shown as it is.
        if (error.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (error.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (error.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (error.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (error.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
            alertDialog.setMessage(error);
        }

        alertDialog.show();
    }

    /**
     * Hands the list to the current adapter. The footer branch tests the loaded list, not the
     * argument, so when applyFilters passes an empty list while 40 records are loaded the footer
     * reads "0 of 40 Records."
     */
    private void displayEntries(final ArrayList<OrderRecord> entries) {
        adapter.setItems(entries);
        if (this.entries.size() > 0) {
            recordCountHolder.labelText.setText(AppState.quantityFormat.format(entries.size()) + " of " + AppState.quantityFormat.format(totalRecords) + " Records.");
        } else {
            recordCountHolder.labelText.setText("0 Record.");
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets loadNextPage create a fresh dialog each time and makes a
            // second dismiss call do nothing.
            progressDialog = null;
        }
    }

    /**
     * Runs on the UI thread and swaps in a new adapter holding only the filtered records; the
     * footer count is the filtered size, not the loaded size.
     */
    private void showResults(final ArrayList<OrderRecord> result) {
        runOnUiThread(new Runnable() {
            public void run() {

                adapter = new OutstandingLogOrderAdapter(OutstandingLogActivity.this);
                listView.setAdapter(adapter);
                adapter.setItems(result);

                if (entries.size() > 0) {
                    recordCountHolder.labelText.setText(AppState.quantityFormat.format(result.size()) + " of " + AppState.quantityFormat.format(totalRecords) + " Records.");
                } else {
                    recordCountHolder.labelText.setText("0 Record.");
                }

            }
        });
    }

    private void reload() {
        entries.clear();
        // The counter must move on before loadNextPage creates its handler, so the new handler
        // captures the new value and any reply still pending from an earlier reload is ignored.
        reloads++;
        // Resetting the total lets the first page pass the page check again, which a smaller total
        // left by another account could block.
        totalRecords = 999999;
        displayEntries(entries);
        loadNextPage();
    }

    private void setupListeners() {
        // The spinner listeners are set inside posted runnables, so they are attached only after
        // the work already queued on the UI thread has run.
        accountSpinner.post(new Runnable() {
            @Override
            public void run() {
                accountSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id) {

                                // A new account needs fresh data from the server, so this starts a
                                // full reload.
                                onClickRefresh(null);
                            }

                            public void onNothingSelected(
                                    AdapterView<?> parent) {
                            }
                        });

            }
        });

        typeSpinner.post(new Runnable() {
            @Override
            public void run() {
                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // A side change only refilters the records already loaded; no request is
                        // sent.
                        applyFilters();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        scripInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves the key for the text field itself to handle.
                applyFilters();
                return false;
            }
        });

        scripInput
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(
                            AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        applyFilters();
                    }

                });
    }

    private void loadNextPage() {
        HttpCallTask task = null;
        try {
            // Pages hold 15 records. With a total of 40 there are 3 pages; 30 loaded records count
            // as 2 pages, so page 3 is requested, while 40 loaded records count as 3 pages and
            // page 4 is not requested. A partial page counts as loaded, so 16 records count as 2
            // pages.
            int totalPages = (int) Math.ceil(totalRecords / 15.0);
            int loadedPages = (int) Math.ceil(entries.size() / 15.0);
            int nextPage = loadedPages + 1;
            if (totalPages >= nextPage) {
                // Any dialog already showing is closed before a new one is created and shown, so
                // only one is on screen.
                dismissProgressDialog();
                createProgressDialog();
                progressDialog.show();

                // Each query value is URL-encoded as UTF-8; an encoding error or any other failure
                // in this block is caught below, where the dialog is closed.
                String userId = URLEncoder.encode(AppState.clientCode, "UTF-8");
                String accountId = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("OutstandingLog", "UTF-8");
                // A handler created here records the reload count at this moment, which is how its
                // reply is later matched to this reload.
                ServerResponseHandler handler = new ServerResponseHandler();
                task = new HttpCallTask(getApplicationContext(), handler);
                String url = AppConfig.baseUrl + "LogsServletAndroid"

                        + "?FromActivity="
                        + fromActivity
                        + "&SESSION_ID="
                        + sessionId
                        + "&userid="
                        + userId
                        + "&acc="
                        + accountId
                        + "&logname="
                        + "outstanding"
                        + "&pageNo="
                        + nextPage
                        + "&recordSize=" + "15";
                // The thread pool executor runs the request off the UI thread and lets it run
                // alongside other tasks instead of waiting behind them.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }

        } catch (Exception e) {
            dismissProgressDialog();
            Utilities.logException(e);
        }
    }

    /**
     * Rebuilds the suggestion adapter from the current scrip names; it runs after every page, so
     * suggestions grow as more pages arrive.
     */
    private void populateScripFilter() {
        ArrayAdapter<String> autoSuggestAdapter = new ArrayAdapter<String>(
                this, R.layout.my_auto_search_list_item,
                new ArrayList<String>(scripNames));

        scripInput.setAdapter(autoSuggestAdapter);

    }

    private void applyFilters() {
        // With nothing loaded the call does nothing, and the list keeps whatever it showed before.
        if (entries.size() > 0) {
            displayEntries(new ArrayList<OrderRecord>());

            ArrayList<OrderRecord> filteredByCriteria = new ArrayList<OrderRecord>();

            String scripInputText = scripInput.getText().toString();
            String side = typeSpinner.getSelectedItem().toString();
            ArrayList<OrderRecord> filteredBySide = new ArrayList<OrderRecord>();

            if (side.equalsIgnoreCase("all")) {
                filteredBySide.addAll(entries);
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    OrderRecord entry = entries.get(i);

                    // The record side is matched as a substring of the chosen text, ignoring case,
                    // so a record side of "B" matches "Buy"; an empty side matches either choice,
                    // because indexOf of an empty string is 0.
                    if (side.toUpperCase().indexOf(entry.buySell.toUpperCase()) >= 0) {
                        filteredBySide.add(entry);
                    }
                }
            }

            // Input made only of spaces counts as no scrip filter, but other input is matched
            // without trimming.
            if (scripInputText.trim().length() <= 0) {
                filteredByCriteria.addAll(filteredBySide);
            } else {
                for (int i = 0; i < filteredBySide.size(); i++) {
                    OrderRecord entry = filteredBySide.get(i);

                    // Scrip match is a case-insensitive substring test, so typing "ab" keeps a
                    // record whose scrip is "XABC".
                    if (entry.scrip.toUpperCase().indexOf(scripInputText.toUpperCase()) >= 0) {
                        filteredByCriteria.add(entry);
                    }
                }
            }
            showResults(filteredByCriteria);
        }
    }

    /**
     * The back key does nothing here, which leaves onClickBack as the way to close the screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void onClickBack(View view) {
        this.finish();
    }

    /**
     * The account spinner listener also calls this, passing a null view.
     */
    public void onClickRefresh(View view) {
        reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outstanding_log);

        accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
        scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
        typeSpinner = (Spinner) findViewById(R.id.spinnerType);
        listView = (ListView) this.findViewById(R.id.listView);
        // Suggestions appear after a single typed character.
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);
        prefs = new DatabaseHelper(this.getApplicationContext());

        List<String> accountList = new ArrayList<String>();
        // The account spinner shows only the first element of each pair.
        for (Pair pair : AppState.accountList) {
            accountList.add(pair.getFirst());
        }

        List<String> sideList = new ArrayList<String>();
        // "All" sits at position 0; the response handler treats any position above 0 as an active
        // side filter.
        sideList.add("All");
        sideList.add("Buy");
        sideList.add("Sell");

        accountAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, accountList);
        accountAdapter
                .setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        ArrayAdapter<String> sideAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, sideList);
        sideAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        typeSpinner.setAdapter(sideAdapter);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View recordCountView = inflater.inflate(R.layout.record_count, null, false);
        recordCountHolder.labelText = (TextView) recordCountView.findViewById(R.id.txtRecordCount);
        recordCountHolder.labelText.setText("");
        recordCountView.setTag(recordCountHolder);

        // The footer holds the record count and sits below the rows, so it also counts in the item
        // total seen by onScroll.
        listView.addFooterView(recordCountView);

        setupListeners();

        // Starts with an empty adapter; showResults replaces it whenever a filter is applied.
        adapter = new OutstandingLogOrderAdapter(this);
        listView.setAdapter(adapter);
        createProgressDialog();
        listView.setOnScrollListener(this);

        LayoutInflater toastInflater = getLayoutInflater();
        // The custom toast view is inflated with the session-expired text and set up here for
        // later display.
        View layout = toastInflater.inflate(R.layout.toast_warning,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // One alert dialog is built here and reused by showError, which replaces its message each
        // time.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        alertDialogBuilder.setMessage("");
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.outstanding_log, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press of a repeat goes to onBackPressed, which is empty; the event
        // still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed and has no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.appContext = this;
        // If the saved account is not in the spinner list, getPosition returns -1 and the first
        // account is selected instead.
        String defaultAccount = prefs.getAccount(AppState.clientCode).getFirst();
        int position = accountAdapter.getPosition(defaultAccount);
        if (position == -1) {
            accountSpinner.setSelection(0);
        } else {
            accountSpinner.setSelection(position);
        }

        // Every resume fetches again from page 1, so records loaded before the screen was left are
        // dropped.
        reload();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With first visible 10, visible count 6 and total 16 (the footer included), the
        // requesting index is 16, which equals the total, so a page load is due.
        int requestingIndex = firstVisibleItem + visibleItemCount;
        if (requestingIndex == totalItemCount && lastRequestedIndex != requestingIndex) {
            lastRequestedIndex = requestingIndex;
            // Paging waits until a reply has replaced the placeholder total, so scrolling during
            // the first load sends no extra request.
            if (totalRecords != 999999)
                loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private class ServerResponseHandler implements PingResultHandler {
        /**
         * Captured once when the handler is created and compared with the outer counter when the
         * reply arrives.
         */
        private final int reload = reloads;

        @Override
        public String onPingResult(String result) {
            // A stale reply returns without closing the dialog, which by now belongs to the newer
            // request.
            if (reload != reloads)
                return null;
            // These exact codes are the error replies; "Exception" must match exactly here, though
            // showError also handles other strings containing it.
            if (result.equalsIgnoreCase("NoInterNet")
                    || result.equalsIgnoreCase("ClientProtocolException")
                    || result.equalsIgnoreCase("IOException")
                    || result.equalsIgnoreCase("Exception")
                    || result.equalsIgnoreCase("ENDUP")) {
                Utilities.log("Outstanding Log Result Some Error");
                dismissProgressDialog();
                showError(result);
            } else {
                if (result.contains("^")) {
                    try {
                        // The total is the text after the first '^' with all double quotes
                        // removed, so a reply ending in ^"40" gives 40. If parsing fails the error
                        // is logged and the previous total is kept.
                        String totalText = result.split("\\^")[1].replaceAll("\"", "").trim();
                        totalRecords = Double.parseDouble(totalText);

                    } catch (Exception e) {
                        Utilities.logException(e);
                    }
                }

                String[] split;
                if (result.contains("|")) {
                    // Records are separated by '|' and fields by ';'; the -1 limit keeps trailing
                    // empty fields so field positions stay fixed, and segments without ';' are
                    // skipped.
                    split = result.split("\\|", -1);
                    for (String entry : split) {
                        if (entry.contains(";")) {
                            String[] fields;
                            fields = entry.split(";", -1);
                            try {
                                OrderRecord record = new OrderRecord();
                                record.scrip = fields[0];
                                record.market = fields[1];
                                record.orderNo = fields[2];
                                record.time = fields[3];
                                record.buySell = fields[4];
                                // Fields 5 and 6 must be numbers; a short or non-numeric record
                                // throws, is logged and skipped, and the other records in the
                                // reply are still kept.
                                record.sellAverage = AppState.priceFormat.format(Double
                                        .parseDouble(fields[5]));
                                record.buyTotal = AppState.quantityFormat.format(Double
                                        .parseDouble(fields[6]));
                                record.eighthColumn = fields[7];
                                // The name and record are added only after every field has been
                                // read and formatted, so a bad record leaves no partial trace.
                                scripNames.add(record.scrip);
                                entries.add(record);
                            } catch (Exception e) {
                                Utilities.logException(e);
                            }
                        }
                    }
                }
                populateScripFilter();
                // With a side or scrip filter active the whole loaded list is filtered again;
                // otherwise all records are shown through the current adapter.
                if (typeSpinner.getSelectedItemPosition() > 0 || scripInput.getText().toString().trim().length() > 0)
                    applyFilters();
                else
                    displayEntries(entries);
                // On this success path the dialog closes only after the list is updated; on the
                // error path it closes before the alert appears.
                dismissProgressDialog();
            }
            return null;
        }
    }
}
