/*
 * Shows a paged list of open positions for the account chosen in a spinner, asking the server's
 * log servlet for 15 rows per page. When the list end comes into view, loadNextPage sends the
 * request for the next page through an HttpCallTask, and OpenPositionResultHandler turns the
 * delimited reply into OpenPosition rows added to records. The shared records, totalCount, loading
 * and lastScrollEnd fields decide whether and which page is requested. A new account choice clears
 * those fields so paging starts over, and server tokens become alert messages, a page retry, or a
 * return to LoginActivity.
 */
package com.rensatra.tick.Exposure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.OpenPositionAdapter;
import com.rensatra.tick.holder.LabelHolder;
import com.rensatra.tick.model.OpenPosition;
import com.rensatra.tick.model.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its list's scroll listener for paging and as the LogoutListener and ResultCallback
 * that other code can notify.
 */
public class OpenPositionFragment extends Fragment implements AbsListView.OnScrollListener, LogoutListener ,ResultCallback {
    /**
     * All rows received so far; its size sets the next page number and the adapter is given this
     * same list.
     */
    private ArrayList<OpenPosition> records = new ArrayList<OpenPosition>();
    /**
     * Row total reported after '^' in a reply; before that it only limits the page count
     * (ceil(10000 / 15) = 667).
     */
    private double totalCount = 10000;
    private LabelHolder recordCountHolder = new LabelHolder();
    /**
     * Set while a request is in flight, cleared by the reply handler; blocks further requests in
     * the meantime.
     */
    private boolean loading = false;
    /**
     * The list-end position that last triggered a request, so the same end does not trigger twice;
     * refresh puts it back to 0.
     */
    private int lastScrollEnd;
    private Context context;
    private DatabaseHelper accountStore;
    private Spinner accountSpinner;
    private ArrayAdapter<String> accountAdapter;
    private ListView listView;
    private OpenPositionAdapter adapter;
    private ProgressDialog progressDialog;
    private Toast toast;
    private TextView toastText;
    private AlertDialog alertDialog;

    /**
     * Added in onResume after the stored account is selected; every later choice resets rows and
     * paging through onClickRefresh.
     */
    private void setupAccountListener() {
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                onClickRefresh(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Used by onResult; checks isShowing before dismissing, then nulls the field so a new dialog
     * is made next time.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Modal, non-cancelable spinner that stays until the reply handler or an error path closes it.
     */
    private void createProgressDialog() {
        this.progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        this.progressDialog.setMessage("Please wait...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Dismisses without checking isShowing; used around requests and after replies.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs on the UI thread since the reply handler calls it too; the adapter receives the records
     * list itself.
     */
    private void showRecords(final ArrayList<OpenPosition> items) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapter.setItems(items);
                // Non-empty lists show a footer like "15 of 1,000 Records." via the shared
                // quantity format; otherwise "0 Record.".
                if (records.size() > 0) {
                    recordCountHolder.labelText.setText(AppState.quantityFormat.format(items.size()) + " of " + AppState.quantityFormat.format(totalCount) + " Records.");
                } else {
                    recordCountHolder.labelText.setText("0 Record.");
                }
            }
        });
    }

    /**
     * Turns a token into the text of the reused dialog. Order matters: the exact
     * ClientProtocolException and IOException tokens match first, then any other text containing
     * "Exception" (case-sensitive) gets the generic message before the later checks are reached.
     */
    private void showError(String alertMsg) {
        // A dialog still on screen is closed before its text is replaced and it is shown again.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (alertMsg.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (alertMsg.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (alertMsg.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (alertMsg.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (alertMsg.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else if (alertMsg.equalsIgnoreCase("logout")) {
            onLogout();
            return;
        } else if (alertMsg.equalsIgnoreCase("success")) {
            // After a success token the next page is requested again, so paging resumes once the
            // session is back.
            alertDialog.setMessage("Your session has been established successfully !");
            loadNextPage();
        } else if (alertMsg.equalsIgnoreCase("result is empty")) {
            alertDialog.setMessage("No result from server, Please try again later !");
        } else if (alertMsg.equalsIgnoreCase("already logged in")) {
            alertDialog.setMessage("Your connection is already established !");
        } else {
            alertDialog.setMessage(alertMsg);
        }
        alertDialog.show();
    }

    @Override
    public void onLogout() {
        Utilities.log("Open Position Fragment Logout");
        // Needs the toast made in onActivityCreated; its text is overwritten before showing.
        toastText.setText("Your Session has been expired.");
        toast.show();
        // Through the Activity the section was opened in, which stays when the user has switched sections mid-load
        context.startActivity(new Intent(context, LoginActivity.class));
        ((Activity) context).finish();
    }

    /**
     * Called from onScroll and from showError on success. Example: totalCount 20 gives pageCount
     * ceil(20/15) = 2; with 15 rows loaded nextPage is 2 and is fetched, then with 20 rows
     * nextPage is ceil(20/15)+1 = 3, so requests stop.
     */
    public void loadNextPage() {
        try {
            Utilities.log("OpenPosition getData()");
            // Request the next page only while pages remain and no request is running
            int pageCount = (int) Math.ceil(totalCount / 15.0);
            int nextPage = (int) Math.ceil(records.size() / 15.0) + 1;
            if (pageCount >= nextPage && !loading) {
                // Removes any spinner left from an earlier request before a new one is shown.
                hideProgressDialog();
                createProgressDialog();
                progressDialog.show();
                String username = URLEncoder.encode(AppState.clientCode, "UTF-8");
                // The page is tied to whichever account the spinner shows now; every query value
                // is URL-encoded so reserved characters keep the query well formed.
                String acc = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("OpenPositionFragment", "UTF-8");
                HttpCallTask task = new HttpCallTask(context, new OpenPositionResultHandler());
                String url = AppConfig.baseUrl + "LogsServletAndroid?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionId + "&userid=" + username + "&acc=" + acc + "&logname=OpenPosition" + "&pageNo=" + nextPage + "&recordSize=15";
                // Set right before the task starts so scroll callbacks during the request send
                // nothing.
                loading = true;
                // Uses the shared thread pool so it need not wait behind other AsyncTasks on the
                // serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        } catch (Exception e) {
            hideProgressDialog();
            Utilities.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_open_position, container, false);
    }

    @Override
    public void onResult(String result) {
        Utilities.log("Re-Login Result: " + result);
        hideProgress();
        showError(result);
    }

    /**
     * Parses replies of the form: optional count after '^', rows split by '|', each row at least
     * 13 ';'-separated columns with column 0 as text and the rest numeric.
     */
    private class OpenPositionResultHandler implements PingResultHandler {

        @Override
        public String onPingResult(String result) {
            // Cleared before anything else so every reply, including errors, allows the next
            // request.
            loading = false;
            // Only these exact tokens, ignoring case, are errors; other text goes on to parsing,
            // and without '|' it adds no rows.
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP") || result.equalsIgnoreCase("logout")) {
                Utilities.log("Collateral Fragment Result Process Some Error");
                hideProgressDialog();
                showError(result);
                return null;
            }
            // Total record count follows '^'
            if (result.indexOf("^") >= 0) {
                try {
                    // Example: a tail of ^"20" becomes "20" once quotes are removed, giving
                    // totalCount 20. If nothing follows '^', index 1 is missing, the exception is
                    // logged and totalCount is unchanged.
                    String[] totalParts = result.split("\\^");
                    totalParts[1] = totalParts[1].replaceAll("\"", "").trim();
                    totalCount = Double.parseDouble(totalParts[1]);
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }
            // Records are separated by '|', their columns by ';'
            if (result.indexOf("|") >= 0) {
                // The -1 limit keeps trailing empty pieces; pieces lacking ';' are skipped so
                // blanks add nothing.
                String[] data = result.split("\\|", -1);
                for (int i = 0; i < data.length; i++) {
                    String entry = data[i];
                    if (entry.indexOf(";") >= 0) {
                        try {
                            // Columns 1, 2, 4, 5 and 7 use the quantity format and 3, 6 and 8 to
                            // 12 the price format; a short or non-numeric row throws, is logged
                            // and skipped while later rows are still read.
                            String[] fields = entry.split(";", -1);
                            OpenPosition item = new OpenPosition();
                            item.scrip = fields[0];
                            item.netQty = AppState.quantityFormat.format(Double.parseDouble(fields[1]));
                            item.buyTotal = AppState.quantityFormat.format(Double.parseDouble(fields[2]));
                            item.buyAverage = AppState.priceFormat.format(Double.parseDouble(fields[3]));
                            item.buyPending = AppState.quantityFormat.format(Double.parseDouble(fields[4]));
                            item.sellTotal = AppState.quantityFormat.format(Double.parseDouble(fields[5]));
                            item.sellAverage = AppState.priceFormat.format(Double.parseDouble(fields[6]));
                            item.sellPending = AppState.quantityFormat.format(Double.parseDouble(fields[7]));
                            item.transactionAmount = AppState.priceFormat.format(Double.parseDouble(fields[8]));
                            item.mtmPrice = AppState.priceFormat.format(Double.parseDouble(fields[9]));
                            item.mtmAmount = AppState.priceFormat.format(Double.parseDouble(fields[10]));
                            item.settledProfitLoss = AppState.priceFormat.format(Double.parseDouble(fields[11]));
                            item.unsettledProfitLoss = AppState.priceFormat.format(Double.parseDouble(fields[12]));
                            // Added after earlier pages so records accumulates until a refresh.
                            records.add(item);
                        } catch (Exception e) {
                            Utilities.logException(e);
                        }
                    }
                }
            }
            // Redraws even when no rows came so the footer reflects the latest totalCount.
            showRecords(records);
            hideProgressDialog();
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Context is taken from the view built in onCreateView and later cast to Activity.
        this.context = this.getView().getContext();
        this.accountSpinner = (Spinner) this.getView().findViewById(R.id.spinnerAccount);
        this.listView = (ListView) this.getView().findViewById(R.id.listView);
        this.accountStore = new DatabaseHelper(this.getActivity());

        // Fill account spinner
        List<String> accountNames = new ArrayList<String>();
        // The spinner lists the first element of each AppState account Pair, in list order.
        for (Pair p : AppState.accountList) {
            accountNames.add(p.getFirst());
        }
        accountAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, accountNames);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        //Add Record count footer
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = mInflater.inflate(R.layout.record_count, null, false);
        recordCountHolder.labelText = (TextView) footer.findViewById(R.id.txtRecordCount);
        recordCountHolder.labelText.setText("");
        footer.setTag(recordCountHolder);
        // Added before setAdapter, which older platform versions require; the footer counts toward
        // onScroll's totalItemCount.
        this.listView.addFooterView(footer);
        //Set Adapter
        adapter=new OpenPositionAdapter(context);
        listView.setAdapter(adapter);
        // Scroll callbacks here drive paging.
        listView.setOnScrollListener(this);

        //init Toast
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // Custom toast view that onLogout shows.
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) this.getActivity().findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast = new Toast(this.getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        //init Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // One dialog reused by showError for every message; Ok just closes it.
        alertDialog = builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this screen's context the app-wide one whenever it resumes.
        AppState.appContext = context;
        // Selects the stored account for the current client code, falling back to the first entry
        // when that name is not in the spinner.
        String accountName = accountStore.getAccount(AppState.clientCode).getFirst();
        int pos = accountAdapter.getPosition(accountName);
        if (pos == -1) {
            accountSpinner.setSelection(0);
        } else {
            accountSpinner.setSelection(pos);
        }
        // Attached after the selection so later account changes reset the list.
        setupAccountListener();
    }

    /**
     * The View argument is unused (the spinner passes null). Empties rows, sets totalCount to 1000
     * (ceil(1000/15) = 67 pages at most) and resets lastScrollEnd so the next callback at the end
     * requests page 1.
     */
    public void onClickRefresh(View v) {
        Utilities.log("Open Position onClickRefresh");
        records.clear();
        totalCount = 1000;
        lastScrollEnd = 0;
        showRecords(records);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // One past the last visible position; equals totalItemCount, footer included, only when
        // the end of the list is visible. Example: no rows and the footer alone gives 0 + 1 == 1,
        // so page 1 is requested unless 1 was already the last end seen.
        int lastItem = (firstVisibleItem + visibleItemCount);
        Utilities.log("Open Position lastItem = "+lastItem + " , total = "+totalItemCount );
        if ((lastItem) == totalItemCount) {
            if (lastScrollEnd != lastItem) {
                lastScrollEnd = lastItem;
                loadNextPage();
            }
        }
    }

    /**
     * Paging depends only on positions, so scroll state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }
}
