/*
 * Shows the order-book depth for one symbol the user picks, refreshed by polling a server over
 * HTTP. Picking a "code:market" suggestion asks the "singlefeed" endpoint for cap and lock values.
 * If the key differs from the last one subscribed, it also subscribes on the "feed" endpoint. A
 * successful subscribe posts ReceiveRunnable on the handler, which sends a Receive request;
 * MboCallResultProcess passes the reply to handleFeedData, which stores the feeds in AppState,
 * redraws the bid and ask rows, and posts the runnable again after feedPollInterval. The loop runs
 * only while the active flag is set between onResume and onPause, and a "logout" reply from any
 * request sends the user to LoginActivity.
 */
package com.rensatra.tick.Mbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Quote;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

public class MboActivity extends Activity implements LogoutListener, ResultCallback {

    /**
     * Created by showProgress when a new key is subscribed; dismissProgress dismisses it and sets
     * it back to null.
     */
    private ProgressDialog progressDialog ;
    private AutoCompleteTextView scripInput;
    /**
     * Bound once in onCreate; marketText holds the market half of the selected "code:market" key
     * and is read back when building request keys.
     */
    private TextView marketText,buyTotalVolume,buyAveragePrice,sellTotalVolume,sellAveragePrice,companyName,lastUpdateTime,lowerLockText,upperCapText;
    /**
     * Holds "code:market" of the last subscription; a suggestion equal to it (ignoring case) skips
     * subscribing again, so re-picking the same symbol only refreshes cap values.
     */
    private String lastSubscribedKey = "";
    /**
     * True from onResume to onPause; every reschedule checks it, so polling dies out once the
     * screen is paused.
     */
    private boolean active = false;
    /**
     * A TreeSet keeps the merged suggestion keys sorted with duplicates removed.
     */
    private TreeSet<String> scripSuggestions = new TreeSet<String>();
    private Quote currentScrip = new Quote();
    /**
     * handler and feedRunnable form the poll loop; every scheduling site calls removeCallbacks
     * before postDelayed, so at most one poll is queued at a time.
     */
    private Handler handler = new Handler();
    ReceiveRunnable feedRunnable = new ReceiveRunnable();
    /**
     * Built once in onCreate and reused for every message; showDialogMessage only swaps its text.
     */
    private AlertDialog alertDialog ;

    /**
     * Takes a "%"-separated batch of feeds, e.g. "MBO-FEED*...%MBP-FEED*..." splits into two
     * feeds. An MBO feed replaces AppState.mboFeed and redraws; an MBP feed is only stored; MKT
     * feeds are ignored. Any other feed redraws from the stored MBO feed when that feed starts
     * with the current "MBO-FEED*code;market" key.
     */
    private void handleFeedData(String result){

        if(result.length()>0) {
            // A non-empty reply without "%" is not parsed at all; only the reschedule below runs.
            if(result.contains("%")) {
                String[] feeds = result.split("%");
                for(String feed : feeds) {
                    String currentKeyMBO = "MBO-FEED" + "*" + scripInput.getText().toString()+";"+marketText.getText().toString();
                    if (feed.contains("MBO-FEED") || feed.contains("MBP-FEED") || feed.contains("MKT-FEED")) {
                        if (feed.contains("MBO-FEED")) {
                            AppState.mboFeed = feed;
                            populateDepthRows();
                        }
                        if (feed.contains("MBP-FEED")) {
                            AppState.mbpFeed = feed;
                        }
                    } else {
                        // indexOf == 0 is a prefix test, so a stored feed for another symbol is
                        // not redrawn.
                        if (AppState.mboFeed.indexOf(currentKeyMBO) == 0) {
                            populateDepthRows();
                        }
                    }
                }
            }
        }

        // Reached for empty and unparsed replies too, which keeps the poll loop alive while the
        // screen is active.
        if(active){
            handler.removeCallbacks(feedRunnable);
            handler.postDelayed(feedRunnable, AppConfig.feedPollInterval);
        }
    }

    /**
     * Maps known reply tokens to user messages and shows any other text verbatim. Order matters:
     * the exact ClientProtocolException and IOException matches come before the case-sensitive
     * contains("Exception") catch-all, which also catches tokens like "NoInterNetException". The
     * dialog is dismissed first so the shared instance shows again with new text.
     */
    private void showDialogMessage(String error){

        if(alertDialog!=null){
            alertDialog.dismiss();
        }
        if(error.equalsIgnoreCase("NoInterNet")){
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        }else if(error.equalsIgnoreCase("ClientProtocolException")){
            alertDialog.setMessage("Some error occurred. Please try again later !");
        }else if(error.equalsIgnoreCase("IOException")){
            alertDialog.setMessage("Server is not responding. Please try again later !");
        }else if(error.contains("Exception")){
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        }else if(error.equalsIgnoreCase("ENDUP")){
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        }else if(error.equalsIgnoreCase("success")){
            alertDialog.setMessage("Your session has been established successfully !");
        }else if(error.equalsIgnoreCase("result is empty")){
            alertDialog.setMessage("No result from server, Please try again later !");
        }else if(error.equalsIgnoreCase("already logged in")){
            alertDialog.setMessage("Your connection is already established !");
        }else {
            alertDialog.setMessage(error);
        }
        alertDialog.show();

    }

    /**
     * Blanks ten buy rows and ten sell rows, looking views up by generated names such as txtBF0 to
     * txtBF9, because the layout ids are numbered rather than referenced directly.
     */
    private void clearRows(){
        for(int counter=0;counter<10;counter++) {
            String bfName = "txtBF" + counter;
            String bvName = "txtBV" + counter;
            String bpName = "txtBP" + counter;
            int buyFieldID = getResources().getIdentifier(bfName, "id", getPackageName());
            int buyVolumeID = getResources().getIdentifier(bvName, "id", getPackageName());
            int buyPriceID = getResources().getIdentifier(bpName, "id", getPackageName());
            TextView buyFieldTextView = (TextView) findViewById(buyFieldID);
            TextView buyVolumeTextView = (TextView) findViewById(buyVolumeID);
            TextView buyPriceTextView = (TextView) findViewById(buyPriceID);
            buyPriceTextView.setText("");
            buyVolumeTextView.setText("");
            buyFieldTextView.setText("");
        }
        for(int counter=0;counter<10;counter++) {
            String sfName = "txtSF" + counter;
            String svName = "txtSV" + counter;
            String spName = "txtSP" + counter;
            int sellFieldID = getResources().getIdentifier(sfName, "id", getPackageName());
            int sellVolumeID = getResources().getIdentifier(svName, "id", getPackageName());
            int sellPriceID = getResources().getIdentifier(spName, "id", getPackageName());
            TextView sellFieldTextView = (TextView) findViewById(sellFieldID);
            TextView sellVolumeTextView = (TextView) findViewById(sellVolumeID);
            TextView sellPriceTextView = (TextView) findViewById(sellPriceID);
            sellPriceTextView.setText("");
            sellVolumeTextView.setText("");
            sellFieldTextView.setText("");
        }
    }

    /**
     * Parses AppState.mboFeed: text after the first "*", cut at the first "|", split on ";";
     * fields 3 and 4 hold the bid and ask levels. Example: bids "10.5,100,2,1$10.4,50,1,1" fill
     * two rows, total 150, value 10.5*100 + 10.4*50 = 1570, average 1570/150 shown as "10.47". Any
     * parse error is logged by the outer catch and stops the redraw where it happened.
     */
    private void populateDepthRows(){
        try {
           // Clearing first stops rows from a deeper previous book from lingering when the new
           // book has fewer levels.
           clearRows();

            // Start as 50 nulls, so if field 3 or 4 is missing the loops below skip every row,
            // totals stay 0 and 0/0 formats as "NaN".
            String[] bids = new String[50];
            String[] ask = new String[50];

            // Bids and asks are "$"-separated levels; each level is price,volume,field,size.
            String[] depthFields = AppState.mboFeed.split("\\*")[1].split("\\|")[0].split("\\;");
             // A missing field only leaves its side empty; the other side is still drawn.
             try{
               bids = depthFields[3].split("\\$");
               ask = depthFields[4].split("\\$");
             }catch (Exception ex){
                 Utilities.logException(ex);
             }

            double buyTotalQty = 0;
            double buyValue = 0;
            for(int counter=0;counter<bids.length;counter++) {

                String bfName = "txtBF" + counter;
                String bvName = "txtBV" + counter;
                String bpName = "txtBP" + counter;
                int buyFieldID=getResources().getIdentifier(bfName,"id",getPackageName());
                int buyVolumeID=getResources().getIdentifier(bvName,"id",getPackageName());
                int buyPriceID=getResources().getIdentifier(bpName,"id",getPackageName());
                TextView buyFieldTextView=(TextView)findViewById(buyFieldID);
                TextView buyVolumeTextView=(TextView)findViewById(buyVolumeID);
                TextView buyPriceTextView=(TextView)findViewById(buyPriceID);

                if(bids[counter]!=null) {
                    // Levels without a comma, such as an empty piece from split, are skipped and
                    // leave their row blank.
                    if (bids[counter].contains(",")) {
                        String[] str = bids[counter].split("\\,");
                        buyPriceTextView.setText(str[0]);
                        buyVolumeTextView.setText(AppState.quantityFormat.format(Double.parseDouble(str[1])));
                        buyFieldTextView.setText(str[2]);

                        // Each level must have four comma parts; a shorter one throws, and the
                        // outer catch leaves later rows and both summaries unset.
                        String orderSize = str[3];
                        buyTotalQty = buyTotalQty + Double.parseDouble(str[1]);
                        buyValue = buyValue + Double.parseDouble(str[0]) * Double.parseDouble(str[1]);
                    }
                }



            }

            buyTotalVolume.setText(AppState.quantityFormat.format(buyTotalQty));
            // Volume-weighted average: summed price*volume divided by summed volume, to two
            // decimals.
            buyAveragePrice.setText(String.valueOf(String.format("%.2f", buyValue/buyTotalQty)));


            double sellValue = 0;
            double sellTotalQty = 0;

            for(int counter=0;counter<ask.length;counter++) {

                String sfName = "txtSF" + counter;
                String svName = "txtSV" + counter;
                String spName = "txtSP" + counter;

                int sellFieldID = getResources().getIdentifier(sfName, "id", getPackageName());
                int sellVolumeID = getResources().getIdentifier(svName, "id", getPackageName());
                int sellPriceID = getResources().getIdentifier(spName, "id", getPackageName());

                TextView sellFieldTextView = (TextView) findViewById(sellFieldID);
                TextView sellVolumeTextView = (TextView) findViewById(sellVolumeID);
                TextView sellPriceTextView = (TextView) findViewById(sellPriceID);

                if(ask[counter]!=null) {
                    if (ask[counter].contains(",")) {
                        String[] str = ask[counter].split("\\,");
                        sellPriceTextView.setText(str[0]);
                        sellVolumeTextView.setText(AppState.quantityFormat.format(Double.parseDouble(str[1])));
                        sellFieldTextView.setText(str[2]);

                        String orderSize = str[3];
                        sellTotalQty = sellTotalQty + Double.parseDouble(str[1]);
                        sellValue = sellValue + Double.parseDouble(str[0]) * Double.parseDouble(str[1]);
                    }
                }



            }

            sellTotalVolume.setText(AppState.quantityFormat.format(sellTotalQty));
            sellAveragePrice.setText(String.valueOf(String.format("%.2f", sellValue/sellTotalQty)));


            // Stamps the redraw time in the device's default date-time format.
            String currentDate = DateFormat.getDateTimeInstance().format(new Date());
            lastUpdateTime.setText(currentDate);
        }catch (Exception ex){
            Utilities.logException(ex);
        }
    }

    /**
     * Can be called when no dialog exists; nulling the field lets the next showProgress start
     * fresh.
     */
    private void dismissProgress(){

        if(progressDialog!=null) {
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            progressDialog=null;
        }
    }

    /**
     * A non-cancelable spinner; it stays until a subscribe error, the first poll reply or onStop
     * dismisses it.
     */
    private void showProgress(){

        progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

    }

    /**
     * Runs on every resume but fills only once, from AppState.scripKeys and contractKeys. Items
     * must look like "code:market" because onItemClick splits the chosen text on ":".
     */
    private void loadSuggestions(){

        if(scripSuggestions.isEmpty()){
            scripSuggestions.addAll(AppState.scripKeys);
            scripSuggestions.addAll(AppState.contractKeys);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MboActivity.this,R.layout.my_auto_search_list_item, new ArrayList<String>(scripSuggestions));
            scripInput.setAdapter(adapter);
        }
    }

    /**
     * Opens the login screen and finishes this one; called when any request returns "logout".
     */
    @Override
    public void onLogout() {

        Utilities.log("MBO Activity Logout");
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        this.finish();

    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Only hides the keyboard when some view holds focus, since the window token comes from that
     * view.
     */
    public void hideKeyboard() {

        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbo);

        // permitAll lifts the thread policy's checks, including disk and network access on the
        // main thread, for the whole process thread policy.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        scripInput = (AutoCompleteTextView)findViewById(R.id.autoCompleteScrip);
        marketText=(TextView)findViewById(R.id.txtMarket);
        buyTotalVolume=(TextView)findViewById(R.id.txtBuyTotalVolume);
        buyAveragePrice=(TextView)findViewById(R.id.txtBuyAveragePrice);
        sellTotalVolume=(TextView)findViewById(R.id.txtSellTotalVolume);
        sellAveragePrice=(TextView)findViewById(R.id.txtSellAveragePrice);
        companyName=(TextView)findViewById(R.id.txtCompanyName);
        lastUpdateTime=(TextView)findViewById(R.id.txtLastUpdateTime);
        lowerLockText=(TextView)findViewById(R.id.txtLowerLock);
        upperCapText=(TextView)findViewById(R.id.txtUpperCap);

        // Suggestions appear after one typed character, and input is forced to capitals.
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);
        scripInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Handles a picked suggestion: splits it into code and market, resolves the display name,
        // always requests cap values, and subscribes only if the key changed.
        scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {

                String prevScrip = scripInput.getText().toString();
                // Limit -1 keeps trailing empty parts, so "ABC:" still gives a second element, an
                // empty market.
                String[] seg = scripInput.getText().toString().split("\\:", -1) ;
                scripInput.setText(seg[0]);
                marketText.setText(seg[1]);

                String scripName = seg[0];
                currentScrip = new Quote();
                currentScrip.setCode(seg[0]);
                currentScrip.setMarket(seg[1]);
                // Swaps in the full Quote from AppState for its company name; unknown keys show
                // the code as the name.
                if(AppState.scripByKey.containsKey(currentScrip.getCodeAndMarket())) {
                    currentScrip = AppState.scripByKey.get(currentScrip.getCodeAndMarket());
                    scripName = currentScrip.getName();
                }

                companyName.setText(scripName);
                subscribeSingleFeed();

                // prevScrip is the full chosen "code:market" text, the same shape as
                // lastSubscribedKey set below, so the comparison matches on re-selection.
                if (prevScrip.equalsIgnoreCase(lastSubscribedKey) == false) {

                    buyTotalVolume.setText("");
                    buyAveragePrice.setText("");
                    sellTotalVolume.setText("");
                    sellAveragePrice.setText("");
                    lowerLockText.setText("");
                    upperCapText.setText("");

                    lastSubscribedKey = (scripInput.getText().toString()+":"+marketText.getText().toString());
                    // The spinner is dismissed on a subscribe error or by the first poll reply,
                    // not on subscribe success.
                    showProgress();
                    clearRows();
                    subscribeFeed();
                }
                hideKeyboard();

            }
        });

        // Shared alert with a single Ok button that only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MboActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        alertDialogBuilder.setMessage("");
        alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        alertDialog = alertDialogBuilder.create();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mbo, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Routes the back key to the empty onBackPressed before the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag and the queued poll stops the loop; replies already in flight will not
        // reschedule.
        active = false;
        handler.removeCallbacks(feedRunnable	);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as the app-wide context while it is in front.
        AppState.appContext = MboActivity.this;
        active = true;
        loadSuggestions();

        // Restarts polling only when a symbol is entered; it does not resubscribe, relying on the
        // earlier subscription.
        if(scripInput.getText().toString().length()>0) {
            handler.removeCallbacks(feedRunnable	);
            handler.postDelayed(feedRunnable, AppConfig.initialFeedDelay);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Removes the spinner so it does not outlive the visible screen.
        dismissProgress();
    }

    /**
     * Focus is requested before showing the keyboard so the input manager targets this view.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Sends a Subscribe request whose Action is "MBO-FEED|code:market;", URL-encoded, with session
     * values from AppState and the current time as "abc". The reply goes to
     * SubscribeResultProcess; an encoding failure is logged and nothing is sent.
     */
    public void subscribeFeed(){

        HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new SubscribeResultProcess());

        try{

            Date myDate = Calendar.getInstance().getTime();
            String scrip = scripInput.getText().toString()+":"+marketText.getText().toString()+";";
            String subscriptionKey = "MBO-FEED"+"|"+scrip;
            subscriptionKey = URLEncoder.encode(subscriptionKey, "UTF-8");
            String time = URLEncoder.encode(myDate.toString(), "UTF-8");
            String password = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String callingActivity = URLEncoder.encode("MboActivitySubscribe", "UTF-8");

            String url = AppConfig.baseUrl+ "feed"+"?FromActivity="+callingActivity+"&SESSION_ID="+password+"&userid="+AppState.clientCode
                    +"&usercode="+AppState.sessionToken + "&Type=Subscribe" + "&Action=" + subscriptionKey + "&abc=" + time;

            httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        }catch (Exception ex){
            Utilities.logException(ex);
        }

    }

    /**
     * Requests the one-off snapshot for "code:market|"; the reply goes to SingleFeedResultProcess,
     * which fills the lower-lock and upper-cap fields.
     */
    public void subscribeSingleFeed(){

        HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new SingleFeedResultProcess());

        try{

            Date myDate = Calendar.getInstance().getTime();
            String scrip = scripInput.getText().toString()+":"+marketText.getText().toString()+"|";
            scrip = URLEncoder.encode(scrip, "UTF-8");
            String time = URLEncoder.encode(myDate.toString(), "UTF-8");
            String password = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String callingActivity = URLEncoder.encode("MboActivitySubscribe", "UTF-8");
            String url = AppConfig.baseUrl+ "singlefeed"+"?FromActivity="+callingActivity+"&SESSION_ID="+password+"&symbollist="+scrip+"&abc="+time;

            httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        }catch (Exception ex){
            Utilities.logException(ex);
        }

    }



    /**
     * Called with the outcome of a re-login; clears any spinner and shows the outcome through
     * showDialogMessage's message mapping.
     */
    @Override
    public void onResult(String s) {

        Utilities.log("Re-Login Result: "+s);
        dismissProgress();
        showDialogMessage(s);
    }

    /**
     * One poll step: sends a Receive request with an empty Action. It does not reschedule itself;
     * MboCallResultProcess or handleFeedData posts it again, closing the loop.
     */
    private class ReceiveRunnable implements  Runnable{

        @Override
        public void run() {
            Thread.currentThread().setName("Mbo Runnable");

            Utilities.log("Mbo MboRunnable");
            try {
                String password = URLEncoder.encode(AppState.sessionId, "UTF-8");
                Date myDate = Calendar.getInstance().getTime();
                String time = URLEncoder.encode(myDate.toString(), "UTF-8");

                HttpCallTask httpCallTask = new HttpCallTask(getApplicationContext(), new MboCallResultProcess());
                String url = AppConfig.baseUrl + "feed" + "?FromActivity=MboActivity"+"&SESSION_ID=" + password + "&userid="
                        + AppState.clientCode + "&usercode=" + AppState.sessionToken + "&Type=Recieve" + "&Action=" + "" + "&abc=" + time;
                httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }catch (Exception ex){
                Utilities.logException(ex);
            }
        }
    }

    /**
     * Handles each poll reply. Error tokens reschedule without parsing, "logout" ends the screen
     * and the loop, and anything else goes to handleFeedData, which reschedules. Here "Exception"
     * must match exactly, unlike the catch-all in showDialogMessage. An exception thrown before
     * rescheduling is logged and the loop stops.
     */
    private class MboCallResultProcess implements PingResultHandler {

        @Override
        public String onPingResult(String result) {
            try {
                // Dismissing on every reply, including errors, clears the spinner left by a new
                // subscription.
                dismissProgress();
                if(result.equalsIgnoreCase("NoInterNet") ||result.equalsIgnoreCase("ClientProtocolException") ||result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") ||
                        result.equalsIgnoreCase("ENDUP")){
                    Utilities.log("MboCallResultProcess in Mbo Activity Some Error");
                    if(active){
                        handler.removeCallbacks(feedRunnable);
                        handler.postDelayed(feedRunnable, AppConfig.feedPollInterval);
                    }
                }else{
                    if(result.equalsIgnoreCase("logout")){
                        Utilities.log("MboCallResultProcess in Mbo Activity logout");
                        onLogout();
                    }else{
                        handleFeedData(result);
                    }

                }

            }catch (Exception ex){
                Utilities.logException(ex);
            }
            return null;
        }
    }

    /**
     * On success, whatever text the server sends, starts polling after initialFeedDelay if the
     * screen is active. On an error token it only clears the spinner, so no polling starts until
     * the user picks a symbol again.
     */
    private class SubscribeResultProcess implements PingResultHandler {


        @Override
        public String onPingResult(String result) {


            if(result.equalsIgnoreCase("NoInterNet") ||result.equalsIgnoreCase("ClientProtocolException") ||result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") ||
                    result.equalsIgnoreCase("ENDUP")){
                Utilities.log("SubscribeResultProcess in Mbo Activity Some Exception");
                dismissProgress();
            }else{
                if(result.equalsIgnoreCase("logout")){
                    Utilities.log("SubscribeResultProcess in Top Mover Watch Activity logout");
                    onLogout();
                }else{
                    if (active) {
                        handler.removeCallbacks(feedRunnable);
                        handler.postDelayed(feedRunnable, AppConfig.initialFeedDelay);
                    }
                }
            }


            return null;
        }
    }

    /**
     * Expects JSON with "feedString" and "capObject", where capObject is itself a JSON string. If
     * either key is missing, getString throws and the fields are left unchanged. Error tokens are
     * only logged.
     */
    private class SingleFeedResultProcess implements PingResultHandler {


        @Override
        public String onPingResult(String result) {


            if(result.equalsIgnoreCase("NoInterNet") ||result.equalsIgnoreCase("ClientProtocolException") ||result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") ||
                    result.equalsIgnoreCase("ENDUP")){
                Utilities.log("SingleFeedResultProcess in Mbo Activity Some Exception");
            }else{
                if(result.equalsIgnoreCase("logout")){
                    Utilities.log("SingleFeedResultProcess in Top Mover Watch Activity logout");
                    onLogout();
                }else{

                    try {

                        JSONObject socketResult = new JSONObject(result);

                        String feedString = socketResult.getString("feedString");
                        String capObject = socketResult.getString("capObject");

                        JSONObject capJSONObject = new JSONObject(capObject);


                        // An empty cap object shows "0" for both limits.
                        if(capJSONObject.length()==0 || capJSONObject.toString().equalsIgnoreCase("{}")){
                           lowerLockText.setText("0");
                           upperCapText.setText("0");
                        }else{
                            // The check uses scripInput's text, which after a selection holds only
                            // the code part; matching contracts have both fields blanked when caps
                            // are enabled.
                            if (AppConfig.capEnabled && AppState.contractNames.contains(scripInput.getText().toString())) {
                                lowerLockText.setText("");
                                upperCapText.setText("");
                            } else {
                                lowerLockText.setText(capJSONObject.getString("lowerLocked"));
                                upperCapText.setText(capJSONObject.getString("upperCapped"));
                            }
                        }

                    }catch(Exception ex){
                        Utilities.logException(ex);
                    }
                }
            }


            return null;
        }
    }
}
