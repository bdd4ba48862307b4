/*
 * Shows one scrip's live quote beside the exchange indices and lets the user build, check and send
 * an order for it. While the screen is resumed, two Handler loops fire HTTP calls through
 * HttpCallTask. One fetches index statistics, handled by processIndices and updateIndices. The
 * other fetches the scrip's single feed, handled by processSingleFeed and setMarketRate, and each
 * reply handler schedules the next call only while polling is true. Parsed indices and the last
 * tick per key live in shared AppState maps, so each new tick is compared with the stored one to
 * colour rises and falls. Trading runs validateOrder, an optional secondary password dialog, a
 * confirmation dialog and then submitOrder, whose reply reaches OrderCallback; settings and scrip
 * dialogs report back through onDialogOpened, which tells them apart by the volumeMode and
 * scripDialogOpen flags.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.GetPassCodeActivity;
import com.rensatra.tick.Settings.GetPassCodeSecondaryPassword;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DecimalInputFilter;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.PriceChange;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.IndexData;
import com.rensatra.tick.model.Pair;
import com.rensatra.tick.model.TickData;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements LogoutListener, DialogListener and ResultCallback so that session expiry, dialog
 * results and re-login outcomes all come back to this screen.
 */
public class OrderActivity extends Activity implements LogoutListener , DialogListener , ResultCallback {
	/**
	 * Scrip code of the order, taken from the launching Intent and replaced when the scrip dialog
	 * returns a non-empty value; joined with marketCode as scrip:market it is the
	 * AppState.scripByKey key and the symbol sent to the single feed.
	 */
	private String scrip;
	/**
	 * Market code that goes with scrip; it is forced to FUT whenever the scrip appears in
	 * AppState.contractNames after a scrip dialog change.
	 */
	private String marketCode;
	/**
	 * Set true by the volume settings button and false by the price settings button;
	 * onDialogOpened reads it to decide which dialog class to cast the reporting fragment to.
	 */
	private boolean volumeMode = false;
	private Context context;
	/**
	 * One toast reused for every short message; its custom view holds messageText, so callers set
	 * messageText first and then call show.
	 */
	private Toast toast;
	private TextView lastTradeText;
	private TextView changeText;
	private ImageButton volumeSettingsButton;
	private ImageButton priceSettingsButton;
	private Spinner orderTypeSpinner;
	private Spinner accountSpinner;
	private Spinner tradeTypeSpinner;
	private ImageButton backButton;
	/**
	 * Built once in onCreate with an empty message and an Ok button; showErrorMessage swaps in the
	 * text before each show.
	 */
	private AlertDialog alertDialog;
	private RelativeLayout limitPriceLayout;
	private RelativeLayout priceLayout;
	private RelativeLayout marketChangeLayout;
	private Spinner indexSpinner;
	private TextView messageText;
	private EditText volumeInput;
	private EditText priceInput;
	private EditText limitPriceInput;
	private EditText pinInput;
	private Button tradeButton;
	private AutoResizeTextView scripText;
	private AutoResizeTextView volumeText;
	private AutoResizeTextView scripNameText;
	/**
	 * Created fresh by each submitOrder call; dismissProgress hides it and drops the reference, so
	 * code that touches it must allow for null.
	 */
	private ProgressDialog progressDialog;
	private TextView buyVolumeText;
	private TextView buyText;
	private TextView sellText;
	private TextView sellVolumeText;
	private TextView upperLockText;
	private TextView lowerLockText;
	private Button forgotPinButton;
	private AutoResizeTextView marketStatusText;
	private TextView marketVolumeText;
	private ImageView upDownImage;
	private TextView indexChangeText;
	private TextView indexValueText;
	private TextView nameText;
    private SharedPreferences preferences;
    /**
     * True from onTxtScripClick until the next onDialogOpened call, which then reads the scrip
     * dialog's inputs and clears it.
     */
    private boolean scripDialogOpen = false;
    /**
     * Raised when the secondary password dialog is shown, so its onDialogOpened call goes on to
     * the confirmation dialog; lowered there so the step fires once per trade click.
     */
    private boolean secondaryPasswordPending = false;
    // Polling runs while the screen is resumed; a reply that comes after onPause schedules no further poll
    private boolean polling = false;

    /**
     * Records of the latest index reply after splitting on '$'.
     */
    private String[] indexRecords;
    /**
     * Amount the volume plus and minus buttons add or remove; it starts from the
     * DEFAULT_VOLUME_INCREMENT preference and the volume dialog can replace it.
     */
    private long volumeStep = 1;
    /**
     * Step used by the price plus and minus buttons; the price settings dialog replaces it.
     */
    private double priceStep = 0.01;
    /**
     * Step used by the limit price plus and minus buttons.
     */
    private double limitPriceStep = 0.01;

    /**
     * Index currently drawn in the header; updateIndices repoints it at the AppState entry that
     * matches the spinner choice.
     */
    private IndexData indexQuote = new IndexData();
    /**
     * Whether the price box has focus, kept so that a feed update does not overwrite a price the
     * user is typing.
     */
    private boolean priceFocused = false;
    /**
     * Separate handlers for the index loop and the feed loop, so each can be posted and cancelled
     * on its own.
     */
    private Handler indicesHandler = new Handler();
    private Handler feedHandler = new Handler();
    /**
     * Single runnable instances are reused for every post, which lets removeCallbacks clear an
     * earlier pending post before each new one.
     */
    IndicesRunnable indicesRunnable = new IndicesRunnable();
    SingleFeedRunnable singleFeedRunnable = new SingleFeedRunnable();
	
	/**
	 * Makes the layout visible at once and then plays the slide-down animation; hideLayout is the
	 * counterpart that hides only after its own animation ends.
	 */
	private void showLayout(RelativeLayout lay)
	{
		lay.setVisibility(View.VISIBLE);
		lay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
	}

	/**
	 * Fills the quote panel from a tick, or resets it to zeros when the tick is null. The change
	 * shown is the tick's low field, and its percentage is low divided by (close minus low); minus
	 * signs are stripped from the text, and direction is shown only by the red or green
	 * background.
	 */
	private void setMarketRate(TickData q)
	{
		Utilities.log("Order Activity -> setMarketRate()");
		String changeStr = "";
		String changePercentStr = "";
		String volumePercentStr = "";

		// Looked up once per call; the ALLSHR entry's value is the denominator of the volume
		// percentage below.
		IndexData index = AppState.marketInfoByCode.get("ALLSHR");

		if(q != null) {
			scripNameText.setText(q.getSymbol());
			scripNameText.resizeText();
			
			// A minus sign in the low field selects the red background, otherwise green; the sign
			// is removed from both the last trade text and the change text.
			if (String.valueOf(q.getLow()).contains("-")) {
				lastTradeText.setText(AppState.priceFormat.format(q.getClose()).replace("-", ""));
				changeStr = AppState.priceFormat.format(q.getLow()).replace("-", "");
				marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
			} else {
				lastTradeText.setText(AppState.priceFormat.format(q.getClose()));
				changeStr = AppState.priceFormat.format(q.getLow()).replace("-", "");
				marketChangeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
			}
			
			// Example: close 110 and low 10 give 10 / (110 - 10) * 100 = 10; close 95 and low -5
			// give -5 / 100 * 100 = -5, shown as 5 without the sign. A zero low is given a fixed
			// (0.00%) rather than computed.
			if (!String.valueOf(q.getLow()).contains("-") && q.getLow() != 0) {
				double change = (q.getLow() / (q.getClose() - q.getLow())) * 100;
				changePercentStr = "(" + AppState.priceFormat.format(change).replace("-", "") + "%)";
			}
			else if(q.getLow() == 0) {
				changePercentStr = "(0.00%)";
			}
			else {
				double change = (q.getLow() / (q.getClose() - q.getLow())) * 100;
				changePercentStr = "(" + AppState.priceFormat.format(change).replace("-", "") + "%)";
			}

			
			// Volume percentage is batch divided by the ALLSHR entry's value with commas removed,
			// times 100; a batch of 2,000 against a value of 1,000,000 gives 0.2. A parse failure
			// or a missing index falls back to (0.00%).
			if (index != null) {
				try {
					double volumePercent = (new Double (q.getBatch()) / Double.parseDouble(index.getValue().replaceAll("\\,", ""))) * 100;
					volumePercentStr = "(" + AppState.priceFormat.format(volumePercent) + "%)" ;
				} catch (Exception e) {
					Utilities.logException(e);
					volumePercentStr = "(0.00%)";
				}
			}
			else {
				volumePercentStr = "(0.00%)";
			}

			// The volume text joins the formatted batch with its percentage and is then resized to
			// fit its box.
			String volumeStr = AppState.quantityFormat.format(q.getBatch());
			volumeText.setText(
					volumeStr +
							volumePercentStr);
			changeText.setText(changeStr + changePercentStr);
			volumeText.resizeText();


			// Each of the four figures is coloured by the state processSingleFeed worked out
			// against the previous tick: green when it rose, yellow when it fell and a neutral
			// colour when unchanged. buyText shows open, sellText high, buyVolumeText the
			// timestamp field and sellVolumeText volume.
			if (q.openState.equals(PriceChange.HIGH)) {
				buyText.setTextColor(context.getResources().getColor(R.color.green));
				buyText.setText(AppState.priceFormat.format(q.getOpen()));
			}

			else if (q.openState.equals(PriceChange.LOW)) {
				buyText.setTextColor(context.getResources().getColor(R.color.yellow));
				buyText.setText(AppState.priceFormat.format(q.getOpen()));

			} else {
				buyText.setTextColor(context.getResources().getColor(R.color.light_blue));
				buyText.setText(AppState.priceFormat.format(q.getOpen()));
			}


			if (q.highState.equals(PriceChange.HIGH)) {
				sellText.setTextColor(context.getResources().getColor(R.color.green));
				sellText.setText(AppState.priceFormat.format(q.getHigh()));
			}

			else if (q.highState.equals(PriceChange.LOW)) {
				sellText.setTextColor(context.getResources().getColor(R.color.yellow));
				sellText.setText(AppState.priceFormat.format(q.getHigh()));

			} else {
				sellText.setTextColor(context.getResources().getColor(R.color.indigo));
				sellText.setText(AppState.priceFormat.format(q.getHigh()));
			}


			if (q.lowState.equals(PriceChange.HIGH)) {
				buyVolumeText.setTextColor(context.getResources().getColor(R.color.green));
				buyVolumeText.setText(AppState.quantityFormat.format(q.getTimestamp()));
			}

			else if (q.lowState.equals(PriceChange.LOW)) {
				buyVolumeText.setTextColor(context.getResources().getColor(R.color.yellow));
				buyVolumeText.setText(AppState.quantityFormat.format(q.getTimestamp()));

			} else {
				buyVolumeText.setTextColor(context.getResources().getColor(R.color.light_blue));
				buyVolumeText.setText(AppState.quantityFormat.format(q.getTimestamp()));
			}

			if (q.closeState.equals(PriceChange.HIGH)) {
				sellVolumeText.setTextColor(context.getResources().getColor(R.color.green));
				sellVolumeText.setText(AppState.quantityFormat.format(q.getVolume()));
			}

			else if (q.closeState.equals(PriceChange.LOW)) {
				sellVolumeText.setTextColor(context.getResources().getColor(R.color.yellow));
				sellVolumeText.setText(AppState.quantityFormat.format(q.getVolume()));

			} else {
				sellVolumeText.setTextColor(context.getResources().getColor(R.color.indigo));
				sellVolumeText.setText(AppState.quantityFormat.format(q.getVolume()));
			}

			// Prefills the price with the last close only while the box is empty, "0" or "0.0" and
			// not focused, so it follows the market until the user enters a price.
			if ((priceInput.getText().toString().length() <= 0 || priceInput.getText().toString().equalsIgnoreCase("0") || priceInput.getText().toString().equalsIgnoreCase("0.0")) && !priceFocused) {
				priceInput.setText("" + q.getClose());
			}
		}
		else {
			// No tick: the scrip name comes from scripByKey when known, is blank for contract
			// scrips, and reads "Invalid Scrip" otherwise; every figure and both cap labels are
			// zeroed.
			String scripKey = scrip + ":" + marketCode;

			if(AppState.scripByKey.get(scripKey) != null) {
				scripNameText.setText(AppState.scripByKey.get(scripKey).getName());
			}
			else if(AppState.contractNames.contains(scrip)) {
				scripNameText.setText("");
			}
			else {
				scripNameText.setText("Invalid Scrip");
			}
			volumeText.setText("0.00 (0.00%)");
			volumeText.resizeText();
			lastTradeText.setText("0.00");
			changeText.setText("0.00 (0.00%)");
			buyText.setText("0");
			sellText.setText("0");
			buyVolumeText.setText("0");
			sellVolumeText.setText("0");
			lowerLockText.setText("0.00");
			upperLockText.setText("0.00");
		}
	}
	
	/**
	 * Maps the error codes that HttpCallTask and the re-login path return to user messages in the
	 * shared alertDialog; text matching no known code is shown as received.
	 */
	private void showErrorMessage(String msg)
	{
        // Dismisses a showing copy first, so the show at the end presents the dialog again with
        // the new message.
        if (alertDialog != null)
        {
			alertDialog.dismiss();
        }

		if(msg.equalsIgnoreCase("NoInterNet")) {
			alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		}
		else if(msg.equalsIgnoreCase("ClientProtocolException")) {
			alertDialog.setMessage("Some error occurred. Please try again later !");
		}
		else if(msg.equalsIgnoreCase("IOException")) {
			alertDialog.setMessage("Server is not responding. Please try again later !");
		}
		else if(msg.contains("Exception")) {
			alertDialog.setMessage("Some exception occurred. Please try again later !");
		}
		else if(msg.equalsIgnoreCase("ENDUP")) {
			alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		}
        else if (msg.equalsIgnoreCase("success"))
        {
			alertDialog.setMessage("Your session has been established successfully !");
		}
        else if (msg.equalsIgnoreCase("result is empty"))
        {
			alertDialog.setMessage("No result from server, Please try again later !");
		}
        else if (msg.equalsIgnoreCase("already logged in"))
        {
			alertDialog.setMessage("Your connection is already established !");
		}
        else
        {
			alertDialog.setMessage(msg);
		}

        alertDialog.show();
	}
	
	/**
	 * Picks showLayout or hideLayout from the flag; the order type spinner calls it on each
	 * change.
	 */
	private void setLayoutVisible(boolean currentVisible ,RelativeLayout lay)
	{
		if(currentVisible)
		{
			showLayout(lay);
		}
		else
		{
			hideLayout(lay);
		}
	}

	/**
	 * Final step before sending. Submit calls submitOrder, which checks the form again and sends
	 * it, while Cancel only closes; errors while inflating or showing are logged and nothing is
	 * sent.
	 */
	private void showConfirmDialog()
    {
    	try
    	{
            final View view = LayoutInflater.from(this).inflate(R.layout.order_confirmation, null);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
    			.setMessage(R.string.order_confirmation_title)
    			.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				submitOrder();
    				dialog.dismiss();
    			}
    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int i) {
    	    		dialog.dismiss();
    		    }
    		});
        	builder.setView(view);
        	builder.show(); 
    	}
    	catch(Exception ex)
    	{
    		Utilities.logException(ex);
    	}
    }

	/**
	 * Plays the slide-up animation and sets GONE only in onAnimationEnd, so the layout stays
	 * visible while it animates out.
	 */
	private void hideLayout(final RelativeLayout lay)
	{
        Animation anim = AnimationUtils.loadAnimation(OrderActivity.this, R.anim.slide_up);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lay.setVisibility(View.GONE);
            }
        });

        lay.startAnimation(anim);
	}

    /**
     * Marks the password step as pending before showing the dialog, so onDialogOpened can
     * recognise this dialog's report and continue to confirmation.
     */
    private void showSecondaryPasswordDialog() {

        secondaryPasswordPending = true;

        SecondaryPasswordDialog passwordDialog = new SecondaryPasswordDialog(this);
        passwordDialog.show(getFragmentManager(), "order_secondary_password");
    }

    /**
     * Parses the index reply into IndexData entries in AppState.marketInfoByCode, schedules the
     * next index poll and redraws the header. In each '$'-separated record, the part after the
     * first '^' holds ';'-separated fields: field 1 is the index figure, and fields 10 and 11 are
     * divided by a million for display.
     */
    private void processIndices(String result){
        // A reply containing ENDUP returns here, before the reschedule, so this path starts no
        // further index poll.
        if( result.contains("ENDUP") ) {
            return;
        }

        indexRecords = result.split("\\$");

        // The first four records are read unconditionally, so a reply with fewer throws out to
        // IndicesCallback, which logs it; the reschedule below is then skipped as well.
        if ( indexRecords.length > 0) {
            String[] values1 = indexRecords[0].split("\\^")[1].split(";");

            // Example: a field 10 of 12345678 becomes 12.345678, is rounded to 12.35 and shown as
            // "12.35m"; a field 11 of 987654321 becomes 987.65 and then "987.65m" through
            // valueFormat.
            double volume1 = Double.parseDouble(values1[10])/(1000000);
            double value1 = Double.parseDouble(values1[11])/(1000000);
            String vol = String.valueOf(Utilities.roundTo(volume1, 2)) + "m";
            String val = String.valueOf(Utilities.roundTo(value1, 2));

            // Both formats group by thousands with two decimals, so an index figure of 45123.4 is
            // stored as "45,123.40".
            DecimalFormat numberFormat = new DecimalFormat("##,##0.00");
            DecimalFormat valueFormat = new DecimalFormat("#,##0.00");

            String marketValue = valueFormat.format(new Double(val).doubleValue()) + "m";

            val = numberFormat.format(Double.parseDouble(values1[1]));

            IndexData index = new IndexData( values1[0], val, values1[2], values1[3], values1[4], values1[5], values1[6], vol, marketValue);
            // Entries go in under each IndexData's own key; updateIndices and setMarketRate look
            // them up by fixed keys, so a record is found only when its key matches one of those.
            AppState.marketInfoByCode.put(index.getKey(), index);

            String[] values2 = indexRecords[1].split("\\^")[1].split(";");

            double volume2 = Double.parseDouble(values2[10])/(1000000);
            String vol2 = String.valueOf(Utilities.roundTo(volume2, 2)) + "m";
            double value2 = Double.parseDouble(values2[11])/(1000000);

            String val2 = String.valueOf(Utilities.roundTo(value2, 2));
            String marketValue2 = valueFormat.format(new Double(val2).doubleValue()) + "m";
            String value2Str = numberFormat.format(Double.parseDouble(values2[1]));

            IndexData index2 = new IndexData( values2[0], value2Str, values2[2], values2[3], values2[4], values2[5], values2[6], vol2, marketValue2);
            AppState.marketInfoByCode.put(index2.getKey(), index2);

            String[] values3 = indexRecords[2].split("\\^")[1].split(";");

            double volume3 = Double.parseDouble(values3[10])/(1000000);
            String vol3 = String.valueOf(Utilities.roundTo(volume3, 2)) + "m";
            double value3 = Double.parseDouble(values3[11])/(1000000);
            String val3 = String.valueOf(Utilities.roundTo(value3, 2));

            String marketValue3 = valueFormat.format(new Double(val3).doubleValue()) + "m";

            String value3Str = numberFormat.format(Double.parseDouble(values3[1]));
            
            IndexData index3 = new IndexData( values3[0], value3Str, values3[2], values3[3], values3[4], values3[5], values3[6], vol3, marketValue3);
            AppState.marketInfoByCode.put(index3.getKey(), index3);

            String[] values4 = indexRecords[3].split("\\^")[1].split(";");
            double volume4 = Double.parseDouble(values4[10])/(1000000);
            String vol4 = String.valueOf(Utilities.roundTo(volume4, 2)) + "m";
            double value4 = Double.parseDouble(values4[11])/(1000000);
            String val4 = String.valueOf(Utilities.roundTo(value4, 2));
            String marketValue4 = valueFormat.format(new Double(val4).doubleValue()) + "m";

            String value4Str = numberFormat.format(Double.parseDouble(values4[1]));
            IndexData index4 = new IndexData(values4[0], value4Str, values4[2], values4[3], values4[4], values4[5], values4[6], vol4, marketValue4);
            AppState.marketInfoByCode.put(index4.getKey(), index4);

        }
        // Reschedules only while resumed; removing first keeps at most one index poll pending.
        if (polling) {
            indicesHandler.removeCallbacks(indicesRunnable);
            indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesDelay);
        }

        // The header redraw is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateIndices();
            }
        });
    }

    /**
     * Safe to call repeatedly: it closes a showing dialog and clears the field, and does nothing
     * when the field is already null.
     */
    private void dismissProgress() {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Turns one single-feed reply into a TickData, compares it with the last stored tick for the
     * same key, stores it and redraws. The reply is JSON holding a feedString of ';'-separated
     * fields and capObject, itself a JSON string with the price caps.
     */
    private void processSingleFeed(String result)
    {
        try {
            if(!result.contains("ENDUP")) {
                JSONObject jsonResult = new JSONObject(result);

                String feedString = jsonResult.getString("feedString");
                String capObject = jsonResult.getString("capObject");

                JSONObject cap = new JSONObject(capObject);

                // An empty caps object shows 0, which validateOrder treats as no range; when caps
                // are enabled and the scrip is a contract the labels are blanked instead, and
                // those scrips skip the range check.
                if(cap.length() == 0 || cap.toString().equalsIgnoreCase("{}"))
                {
                    lowerLockText.setText("0");
                    upperLockText.setText("0");
                }
                else {
                    if(AppConfig.capEnabled && AppState.contractNames.contains(scrip)) {
                        lowerLockText.setText("");
                        upperLockText.setText("");
                    }
                    else {
                        lowerLockText.setText(cap.getString("lowerLocked"));
                        upperLockText.setText(cap.getString("upperCapped"));
                    }
                }

                // Market status is the text after the MKTSTATUS marker, kept in shared AppState;
                // the status label below and onResume both read it.
                if(feedString.contains("MKTSTATUS"))
                {
                    AppState.marketStatus = (feedString.split("MKTSTATUS")[1]);
                }
                // Field positions: 1 timestamp, 2 open, 3 volume, 4 high, 5 close, 6 status, 7
                // change value, 8 bid, 9 ask, 10 last, 11 low, 12 total, 13 batch.
                String[] values = feedString.split(";");
                TickData tick = new TickData();
                TickData prevTick = new TickData();
                String scripKey = scrip + ":" + marketCode;

                // Resolve the scrip name and market for the tick
                if (AppState.scripByKey.get(scripKey) != null) {
                    tick.setExchange(marketCode);
                    tick.setSymbol(AppState.scripByKey.get(scripKey).getName());
                } else if(AppState.contractNames.contains(scrip)) {
                    tick.setSymbol("");
                    tick.setExchange("FUT");
                } else {
                    tick.setExchange(marketCode);
                    tick.setSymbol("Invalid Scrip");
                }

                // The raw scrip code is the tick's name, while the symbol resolved above is what
                // the panel shows.
                tick.setName(scrip);

                // Each numeric field is parsed in its own try, so a bad or missing field is logged
                // and only that field is left as TickData had it, rather than the whole tick being
                // dropped.
                try {
                    tick.setTimestamp(Long.parseLong(values[1]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setOpen(Double.parseDouble(values[2]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setVolume(Long.parseLong(values[3]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setHigh(Double.parseDouble(values[4]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setClose(Double.parseDouble(values[5]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                // Status is not guarded; a reply with six or fewer fields throws here and reaches
                // the outer catch, so nothing is stored or drawn for that reply.
                tick.setStatus(values[6]);
                try {
                    tick.setChangeValue(Double.parseDouble(values[7]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setBid(Double.parseDouble(values[8]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setAsk(Double.parseDouble(values[9]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setLast(Double.parseDouble(values[10]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setLow(Double.parseDouble(values[11]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setTotal(Long.parseLong(values[12]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                try {
                    tick.setBatch(Long.parseLong(values[13]));
                } catch (Exception ex) {
                    Utilities.logException(ex);
                }
                // From here on the tick's own key replaces the scrip:market string as the quote
                // store key.
                scripKey = tick.getKey();

                // Each state compares one field with the previous tick: larger is HIGH, smaller
                // LOW, equal UNCHANGED. openState follows open, highState high, lowState the
                // timestamp and closeState volume, which matches the four figures setMarketRate
                // colours.
                if (AppState.quotesByCode.get(scripKey) != null) {
                    prevTick = AppState.quotesByCode.get(scripKey);
                    if (prevTick.getOpen() < tick.getOpen()) {
                        tick.openState = PriceChange.HIGH;
                    } else if (prevTick.getOpen() > tick.getOpen()) {
                        tick.openState = PriceChange.LOW;
                    } else if (prevTick.getOpen() == tick.getOpen()) {
                        tick.openState = PriceChange.UNCHANGED;
                    }

                    if (prevTick.getHigh() < tick.getHigh()) {
                        tick.highState = PriceChange.HIGH;
                    } else if (prevTick.getHigh() > tick.getHigh()) {
                        tick.highState = PriceChange.LOW;
                    } else if (prevTick.getHigh() == tick.getHigh()) {
                        tick.highState = PriceChange.UNCHANGED;
                    }

                    if (prevTick.getTimestamp() < tick.getTimestamp()) {
                        tick.lowState = PriceChange.HIGH;
                    } else if (prevTick.getTimestamp() > tick.getTimestamp()) {
                        tick.lowState = PriceChange.LOW;
                    } else if (prevTick.getTimestamp() == tick.getTimestamp()) {
                        tick.lowState = PriceChange.UNCHANGED;
                    }

                    if (prevTick.getVolume() < tick.getVolume()) {
                        tick.closeState = PriceChange.HIGH;
                    } else if (prevTick.getVolume() > tick.getVolume()) {
                        tick.closeState = PriceChange.LOW;
                    } else if (prevTick.getVolume() == tick.getVolume()) {
                        tick.closeState = PriceChange.UNCHANGED;
                    }
                }
                else
                {
                    // First tick for this key: with nothing to compare, every figure is marked
                    // unchanged.
                    tick.openState = PriceChange.UNCHANGED;
                    tick.highState = PriceChange.UNCHANGED;
                    tick.lowState = PriceChange.UNCHANGED;
                    tick.closeState = PriceChange.UNCHANGED;
                }

                // Stored before drawing, so the next reply is compared against this one.
                AppState.quotesByCode.put(scripKey, tick);
                setMarketRate(tick);
            }
        }
        catch(Exception ex)
        {
            Utilities.logException(ex);
        }
        finally
        {
            // Being in finally, the reschedule runs after a parse failure or an ENDUP reply too,
            // so the feed keeps polling while resumed.
            if (polling) {
                feedHandler.removeCallbacks(singleFeedRunnable);
                feedHandler.postDelayed(singleFeedRunnable, AppConfig.singleFeedDelay);
            }
        }

        // Status label mapping checked in order: "Pre-Open" is tested before the plain "Open" test
        // it would also match, RDY is shown as Closed, and anything else is shown as received in
        // white. onResume repeats the same mapping.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(AppState.marketStatus.contains("Closed"))
                {
                    marketStatusText.setText("Closed");
                    marketStatusText.setTextColor(getResources().getColor(R.color.pink));
                }
                else if(AppState.marketStatus.contains("Pre-Open"))
                {
                    marketStatusText.setText("Pre-Open");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                }
                else if(AppState.marketStatus.contains("Open"))
                {
                    marketStatusText.setText("Open");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                }
                else if(AppState.marketStatus.contains("OHO"))
                {
                    marketStatusText.setText("OHO");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                }
                else if(AppState.marketStatus.contains("OHP"))
                {
                    marketStatusText.setText("OHP");
                    marketStatusText.setTextColor(getResources().getColor(R.color.green));
                }
                else if(AppState.marketStatus.contains("RDY"))
                {
                    marketStatusText.setText("Closed");
                    marketStatusText.setTextColor(getResources().getColor(R.color.pink));
                }
                else
                {
                    marketStatusText.setText(AppState.marketStatus);
                    marketStatusText.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });
    }

    /**
     * Fixed labels; updateIndices matches each one to an AppState key that is the label without
     * its space.
     */
    private void setupIndexSpinner() {
        List<String> list = new ArrayList<String>();
        list.add("KSE 100");
        list.add("KSE 30");
        list.add("KMI 30");
        list.add("ALL SHR");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(dataAdapter);

        indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try
                {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
                    ((TextView) parent.getChildAt(0)).setTextSize(13);
                    updateIndices();
                }
                catch(Exception ex) {
                    Utilities.logException(ex);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

	/**
	 * Shows the order reply in the toast unless it is ENDUP; the two known replies keep their
	 * wording, and any other reply is shown as received.
	 */
	private void showOrderMessage(String msg)
	{	
        if(!msg.equalsIgnoreCase("ENDUP")){
			if(msg.equalsIgnoreCase("Market is closed")){
				messageText.setText("Market is closed.");
				toast.show(); 
			}
			else if(msg.equalsIgnoreCase("Order has been sent to Trade Server.")){
				messageText.setText("Order has been sent to Trade Server.");
				toast.show();
			}
			else {
				messageText.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * FOK and MIT appear only when AppConfig allows them. Limit and FOK show the price box alone,
	 * Stop Loss and MIT show price and limit price, and Market hides both.
	 */
	private void setupOrderTypeSpinner() {
		
        List<String> list = new ArrayList<String>();
        list.add("Limit");
        list.add("Stop Loss");
        list.add("Market");
        
        if(AppConfig.isFOKAllowed){
            list.add("FOK");
		}
        
        if(AppConfig.isMITAllowed){
            list.add("MIT");
		}
 
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                R.layout.my_spinner_default , list);
        dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        orderTypeSpinner.setAdapter(dataAdapter);
        orderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                      
    			if(orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Limit"))
    			{
    				setLayoutVisible(true, priceLayout);
    	        	setLayoutVisible(false, limitPriceLayout);
    			}
    			else if (orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Stop Loss"))
    			{
    				setLayoutVisible(true, priceLayout);
    	        	setLayoutVisible(true, limitPriceLayout);
    			}
    			else if (orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Market"))
    			{
    				setLayoutVisible(false, limitPriceLayout);
    	        	setLayoutVisible(false, priceLayout);
    			}
    			else if (orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("FOK"))
    			{
    				setLayoutVisible(true, priceLayout);
    	        	setLayoutVisible(false, limitPriceLayout);
    			}
    			else if (orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("MIT"))
    			{
    				setLayoutVisible(true, priceLayout);
    	        	setLayoutVisible(true, limitPriceLayout);
    			}
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
	}
	
	/**
	 * The chosen trade type sets the trade button's text and colour. submitOrder reads the button
	 * text, not the spinner, to build the buy/sell code, so these labels and that mapping have to
	 * match.
	 */
	private void setupTradeSpinner() {
		
    	List<String> list = new ArrayList<String>();
    	list.clear();
    	list.add("Buy");
    	list.add("Sell");

    	if(AppConfig.isShortSellAllowed){
    		list.add("Short Sell");
		}
    	
    	if(AppConfig.isLBBuyAllowed){
    		list.add("LB Buy");
		}
    	
    	if(AppConfig.isLBSellAllowed){
    		list.add("LB Sell");
		}
 
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                R.layout.my_spinner_default , list);
        dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        tradeTypeSpinner.setAdapter(dataAdapter);
        tradeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		if(tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Buy"))
    		{
    			tradeButton.setBackgroundResource(R.drawable.button_buy);
    			tradeButton.setText("BUY");
    		}
    		else if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Sell"))
    		{
    			tradeButton.setBackgroundResource(R.drawable.button_sell);
    			tradeButton.setText("SELL");
    		}
    		else if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Short Sell"))
    		{
    			tradeButton.setBackgroundResource(R.drawable.button_sell);
    			tradeButton.setText("SHORT SELL");
    		}
    		else if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Buy"))
    		{
    			tradeButton.setBackgroundResource(R.drawable.button_buy);
    			tradeButton.setText("LB BUY");
    		}
    		else if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Sell"))
    		{
    			tradeButton.setBackgroundResource(R.drawable.button_sell);
    			tradeButton.setText("LB SELL");
    		}
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
	}

	/**
	 * Lists the first element of each account pair and preselects AppState.accountNumber;
	 * getPosition returns -1 when that number is not in the list.
	 */
	private void setupAccountSpinner() {
		
    	List<String> list = new ArrayList<String>();
    	for(Pair account : AppState.accountList){
    		list.add(account.getFirst());
		}
 
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                R.layout.my_spinner_default , list);
        dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(dataAdapter);
        
        int spinnerPosition = dataAdapter.getPosition(AppState.accountNumber);
        
        accountSpinner.setSelection(spinnerPosition);
	}
	
	/**
	 * Checks the form in a fixed order, stops at the first problem, shows its message and focuses
	 * the offending field. It returns true only after every check passes, and Market orders skip
	 * the price checks entirely.
	 */
	private boolean validateOrder()
	{
		boolean ret = false;
		
		// Contract scrips with caps enabled skip every range check, matching the blank cap labels
		// processSingleFeed sets for them.
		boolean noCaps = (AppConfig.capEnabled && AppState.contractNames.contains(scrip));

		if(scrip.length() <= 0){
			messageText.setText("Please enter scrip!");
			toast.show();
		}
		else if(marketCode.length() <= 0){
			messageText.setText("Please enter market!");
			toast.show();
		}
		else if(volumeInput.getText().length() <= 0 || volumeInput.getText().toString().equalsIgnoreCase("0") ) {
			messageText.setText("Please enter volume!");
			toast.show();
			volumeInput.requestFocus();
		}
		else if(tradeTypeSpinner.getSelectedItem() == null){
			messageText.setText("Please select Trade type!");
			toast.show();
			tradeTypeSpinner.requestFocus();
		}
		else if(tradeTypeSpinner.getSelectedItem().toString().length() <= 0){
			messageText.setText("Please select Trade type!");
			toast.show();
			tradeTypeSpinner.requestFocus();
		}
		else if(orderTypeSpinner.getSelectedItem() == null) {
			messageText.setText("Please select Order type!");
			toast.show();
			orderTypeSpinner.requestFocus();
		}
		else if(orderTypeSpinner.getSelectedItem().toString().length() <= 0) {
			messageText.setText("Please select Order type!");
			toast.show();
			orderTypeSpinner.requestFocus();
		}
		else {
			if(orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Limit"))
			{
				// Empty, "0", "0.0" and ".0" all count as no price.
				if(priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0"))
				{
					messageText.setText("Please enter price!");
					toast.show();
					priceInput.requestFocus();
					return ret;
				}
				else if(!noCaps) {
					try {
						double lowerCap = Double.parseDouble(lowerLockText.getText().toString().replaceAll("\\,", ""));
						double upperCap = Double.parseDouble(upperLockText.getText().toString().replaceAll("\\,", ""));
						double price = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));

						// The range applies only when both caps are positive, so the "0" labels
						// mean no limit. Example: caps 90 and 110 reject a price of 120 or 85 and
						// accept 110 itself.
						if (lowerCap > 0 && upperCap > 0) {
							if (lowerCap > 0 && upperCap > 0 && (price < lowerCap || price > upperCap)) {
								messageText.setText("Price must be in range!");
								toast.show();
								return ret;
							}
						}
					} catch (Exception ex) {
						messageText.setText("Invalid Cap values!");
						toast.show();
						return ret;
					}
				}
			}
			else if(orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("Stop Loss"))
			{
				if(priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0"))
				{
					messageText.setText("Please enter price!");
					toast.show();
					priceInput.requestFocus();
					return ret;
				}
				else if(limitPriceInput.getText().length() <= 0 || limitPriceInput.getText().toString().equals("0")|| limitPriceInput.getText().toString().equals("0.0") || limitPriceInput.getText().toString().equals(".0"))
				{
					messageText.setText("Please enter limit price!");
					toast.show();
					limitPriceInput.requestFocus();
					return ret;
				}
				else {

					if(!noCaps) {
						try {
							double lowerCap = Double.parseDouble(lowerLockText.getText().toString().replaceAll("\\,", ""));
							double upperCap = Double.parseDouble(upperLockText.getText().toString().replaceAll("\\,", ""));
							double price = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));

							if (lowerCap > 0 && upperCap > 0) {
								if (lowerCap > 0 && upperCap > 0 && (price < lowerCap || price > upperCap)) {
									messageText.setText("Price must be in range!");
									toast.show();
									return ret;
								}
							}

							// For stop loss orders the limit price must also fall inside the same
							// cap range as the price.
							if(!noCaps) {
								lowerCap = Double.parseDouble(lowerLockText.getText().toString().replaceAll("\\,", ""));
								upperCap = Double.parseDouble(upperLockText.getText().toString().replaceAll("\\,", ""));
								price = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));

								if (lowerCap > 0 && upperCap > 0) {
									if (lowerCap > 0 && upperCap > 0 && (price < lowerCap || price > upperCap)) {
										messageText.setText("Limit price must be in range!");
										toast.show();
										return ret;
									}
								}
							}
						} catch (Exception ex) {
							messageText.setText("Invalid Cap values!");
							toast.show();
							return ret;
						}
					}
				}
			}
			else if(orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("FOK"))
			{
				if(priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0"))
				{
					messageText.setText("Please enter price!");
					toast.show();
					priceInput.requestFocus();
					return ret;
				}
				else if(!noCaps) {

					try {
						double lowerCap = Double.parseDouble(lowerLockText.getText().toString().replaceAll("\\,", ""));
						double upperCap = Double.parseDouble(upperLockText.getText().toString().replaceAll("\\,", ""));
						double price = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));

						if (lowerCap > 0 && upperCap > 0) {
							if (lowerCap > 0 && upperCap > 0 && (price < lowerCap || price > upperCap)) {
								messageText.setText("Price must be in range!");
								toast.show();
								return ret;
							}
						}
					} catch (Exception ex) {
						messageText.setText("Invalid Cap values!");
						toast.show();
						return ret;
					}
				}
			}
			else if(orderTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("MIT"))
			{
				if(priceInput.getText().length() <= 0 || priceInput.getText().toString().equals("0") || priceInput.getText().toString().equals("0.0") || priceInput.getText().toString().equals(".0"))
				{
					messageText.setText("Please enter price!");
					toast.show();
					priceInput.requestFocus();
					return ret;
				}
	            else if(limitPriceInput.getText().length() <= 0 || limitPriceInput.getText().toString().equals("0")|| limitPriceInput.getText().toString().equals("0.0") || limitPriceInput.getText().toString().equals(".0"))
				{
					messageText.setText("Please enter limit price!");
					toast.show();
					limitPriceInput.requestFocus();
					return ret;
				}
				else if(!noCaps) {
					try {
						double lowerCap = Double.parseDouble(lowerLockText.getText().toString().replaceAll("\\,", ""));
						double upperCap = Double.parseDouble(upperLockText.getText().toString().replaceAll("\\,", ""));
						double price = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));

						if (lowerCap > 0 && upperCap > 0) {
							if (lowerCap > 0 && upperCap > 0 && (price < lowerCap || price > upperCap)) {
								messageText.setText("Price must be in range!");
								toast.show();
								return ret;
							}
						}

						// MIT checks the limit price against the caps just as stop loss does.
						if(!noCaps) {
							lowerCap = Double.parseDouble(lowerLockText.getText().toString().replaceAll("\\,", ""));
							upperCap = Double.parseDouble(upperLockText.getText().toString().replaceAll("\\,", ""));
							price = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));

							if (lowerCap > 0 && upperCap > 0) {
								if (lowerCap > 0 && upperCap > 0 && (price < lowerCap || price > upperCap)) {
									messageText.setText("Limit price must be in range!");
									toast.show();
									return ret;
								}
							}
						}
					}
					catch (Exception ex) {
						messageText.setText("Invalid Cap values!");
						toast.show();
						return ret;
					}
				}
			}

			// Account and PIN are checked for every order type once the price checks pass.
			if(accountSpinner.getSelectedItem() == null){
				messageText.setText("Please select account!");
				toast.show();
				accountSpinner.requestFocus();
			}
			else if(accountSpinner.getSelectedItem().toString().trim().length() <= 0){
				messageText.setText("Please select account!");
				toast.show();
				accountSpinner.requestFocus();
			}
			else if(pinInput.getText().length() <= 0) {
				messageText.setText("Please enter PIN!");
				toast.show();
				pinInput.requestFocus();
			}
			else if(pinInput.getText().length() <= 3){
				messageText.setText("PIN must be of four digit!");
				toast.show();
				pinInput.requestFocus();
			}
			else {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Called when the scrip changes; the next feed reply fills the panel for the new scrip.
	 */
	private void refreshScrip(){
        clearPrices();
	}
	
	/**
	 * Zeroes figures, caps and both price boxes; the "0" price lets the next tick prefill the box,
	 * since setMarketRate treats "0" as empty.
	 */
	private void clearPrices(){
		buyVolumeText.setText("0");
		buyText.setText("0");sellText.setText("0");
		sellVolumeText.setText("0");
		
		lowerLockText.setText("0");
		upperLockText.setText("0");

		priceInput.setText("0");
		limitPriceInput.setText("0");
	}

    /**
     * Redraws the header for the spinner's index from AppState.marketInfoByCode, or shows zeros
     * while the map is empty. Market volume always comes from the ALLSHR entry, whatever index is
     * selected.
     */
    private void updateIndices() {

        String selectedIndex = indexSpinner.getSelectedItem().toString();
        indexQuote = AppState.marketInfoByCode.get("KSE100");
        // Entries appear only after processIndices has run, and it adds all four in one pass.
        if(AppState.marketInfoByCode.size() > 0) {

            if (selectedIndex.equalsIgnoreCase("KSE 100")) {

                indexQuote = AppState.marketInfoByCode.get("KSE100");
                    // A leading minus picks the down arrow and pink text; the sign is stripped
                    // from the shown change.
                    if (indexQuote.getChange().contains("-")) {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                        indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                        indexChangeText.setText(indexQuote.getChange().replace("-", ""));
                    } else {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                        indexChangeText.setTextColor(getResources().getColor(R.color.green));
                        indexChangeText.setText(indexQuote.getChange());
                    }
            } else if (selectedIndex.equalsIgnoreCase("KSE 30")) {
                indexQuote = AppState.marketInfoByCode.get("KSE30");
                    if (indexQuote.getChange().contains("-")) {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                        indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                        indexChangeText.setText(indexQuote.getChange().replace("-", ""));
                    } else {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                        indexChangeText.setTextColor(getResources().getColor(R.color.green));
                        indexChangeText.setText(indexQuote.getChange());
                    }
            } else if (selectedIndex.equalsIgnoreCase("KMI 30")) {
                indexQuote = AppState.marketInfoByCode.get("KMI30");
                    if (indexQuote.getChange().contains("-")) {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                        indexChangeText.setTextColor(getResources().getColor(R.color.pink));
                        indexChangeText.setText(indexQuote.getChange().replace("-", ""));
                    } else {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                        indexChangeText.setTextColor(getResources().getColor(R.color.green));
                        indexChangeText.setText(indexQuote.getChange());
                    }
            } else if (selectedIndex.equalsIgnoreCase("ALL SHR")) {
                // For this index only the arrow and text change, so the text colour left by the
                // previous selection stays.
                indexQuote = AppState.marketInfoByCode.get("ALLSHR");
                    if (indexQuote.getChange().contains("-")) {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
                        indexChangeText.setText(indexQuote.getChange().replace("-", ""));
                    } else {
                        upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
                        indexChangeText.setText(indexQuote.getChange());
                    }
            }
            indexValueText.setText(indexQuote.getIndex());

            IndexData index = AppState.marketInfoByCode.get("ALLSHR");
            marketVolumeText.setText(index.getVolume());
        }
        else {

            indexValueText.setText("0.00");
            indexChangeText.setText("0.00");
            marketVolumeText.setText("0.00m");
        }
    }

	/**
	 * Session expiry: shows the message, opens the login screen and finishes this one; finishing
	 * runs onPause, which ends polling.
	 */
	@Override
	public void onLogout() {

		Utilities.log("Order Activity Logout");
		messageText.setText("Your Session has been expired.");
		toast.show();

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}	
	
	/**
	 * Shows a non-cancelable progress dialog, validates again and, when the form passes, disables
	 * the trade button and fires the order request. OrderCallback later re-enables the button and
	 * closes the dialog, and any exception here, such as an encoding failure, is only logged.
	 */
	public void submitOrder()
    {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();


            // Validation runs again here, so edits made after the trade click are also checked.
            if (validateOrder()) {

                tradeButton.setEnabled(false);
                HttpCallTask callTask = new HttpCallTask(getApplicationContext(), new OrderCallback());

                String urlParams = "";
                String account = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String price = URLEncoder.encode(priceInput.getText().toString(), "UTF-8");
                String volume = URLEncoder.encode(volumeInput.getText().toString(), "UTF-8");
                String pin = URLEncoder.encode(pinInput.getText().toString(), "UTF-8");
                // The buy/sell code comes from the button text: SELL and LB SELL become SEL, SHORT
                // SELL becomes SHS, LB BUY becomes BUY, and BUY passes through unchanged.
                String buySell = tradeButton.getText().toString();
                String orderType = orderTypeSpinner.getSelectedItem().toString();
                String limit = URLEncoder.encode(limitPriceInput.getText().toString(), "UTF-8");
                Calendar c = Calendar.getInstance();
                String time = URLEncoder.encode(c.getTime().toString(), "UTF-8");

                String exchange = "KSE";

                if (buySell.equalsIgnoreCase("SELL")) {
                    buySell = "SEL";
                } else if (buySell.equalsIgnoreCase("SHORT SELL")) {
                    buySell = "SHS";
                } else if (buySell.equalsIgnoreCase("LB BUY")) {
                    buySell = "BUY";
                } else if (buySell.equalsIgnoreCase("LB SELL")) {
                    buySell = "SEL";
                }

                // Contract scrips are sent with the second exchange code instead of the default
                // one.
                if(AppState.contractNames.contains(scrip))
                {
                    exchange = "PMEX";
                }

                // Stop Loss and Market are renamed to the request's spellings; Limit, FOK and MIT
                // are sent as shown.
                if (orderType.equalsIgnoreCase("Stop Loss")) {
                    orderType = "StopLoss";
                } else if (orderType.equalsIgnoreCase("Market")) {
                    orderType = "mktorder";
                }

                String activity = URLEncoder.encode("OrderActivityOrderCall", "UTF-8");
                String scripParam = URLEncoder.encode(scrip, "UTF-8");
                String marketParam = URLEncoder.encode(marketCode, "UTF-8");
                String orderTypeParam = URLEncoder.encode(orderType, "UTF-8");
                String token = URLEncoder.encode(AppState.sessionId, "UTF-8");

                // LB trades send the fixed market LB instead of the scrip's market code. Each
                // branch consumes the next AppState.requestId as the order number through the
                // post-increment.
                if (tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Buy") || tradeTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LB Sell")) {
                    urlParams = "&userid=" + AppState.clientCode + "&usercode=" + AppState.sessionToken + "&orderno=" + AppState.requestId++ + "&account=" + account + "&buysell=" + buySell + "&market=" + "LB" + "&order=" + orderTypeParam + "&volume=" + volume + "&scrip=" + scripParam + "&price=" + price + "&pin=" + pin + "&limitprice=" + limit + "&exchange=" + exchange ;
                } else {
                    urlParams = "&userid=" + AppState.clientCode + "&usercode=" + AppState.sessionToken + "&orderno=" + AppState.requestId++ + "&account=" + account + "&buysell=" + buySell + "&market=" + marketParam + "&order=" + orderTypeParam + "&volume=" + volume + "&scrip=" + scripParam + "&price=" + price + "&pin=" + pin + "&limitprice=" + limit + "&exchange=" + exchange;
                }

                // The abc parameter carries the current time, so each order URL differs from the
                // last.
                String url = AppConfig.baseUrl + "order?FromActivity=" + activity + "&abc=" + time + urlParams + "&SESSION_ID=" + token;

                callTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                // Invalid form: the progress dialog is closed and the button stays enabled;
                // validateOrder has already shown the reason.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
        catch(Exception ex)
        {
            Utilities.logException(ex);
        }
    }

    /**
     * Shared result entry point for every dialog, told apart by the flags. A pending secondary
     * password report goes on to confirmation, then the scrip branch and the volume or price
     * branch apply.
     */
    @Override
    public void onDialogOpened(DialogFragment dialogFragment) {
        if(secondaryPasswordPending && dialogFragment instanceof SecondaryPasswordDialog) {
            secondaryPasswordPending = false;
            showConfirmDialog();
        }
        // Applies a non-empty scrip from the scrip dialog; a contract scrip always gets the FUT
        // market, and an empty entry keeps the current scrip.
        if (scripDialogOpen)
            {
            try {
                String scrip = ((ScripDialog)dialogFragment).scripInput.getText().toString();
                String market = ((ScripDialog)dialogFragment).marketSpinner.getSelectedItem().toString();

                if (scrip.length() > 0)
                {
                    this.scrip = scrip;
                    marketCode = AppState.contractNames.contains(this.scrip) ? "FUT" :  market;
                    scripText.setText(Html.fromHtml(this.scrip + "<sup><small><font fgcolor=\"#555555\"> " + marketCode + "</font></small></sup>"));
                    refreshScrip();
                }
            }
            catch(Exception ex)
            {
                Utilities.logException(ex);
            }
        }
        // Cleared every time, so a later settings dialog is not read as a scrip dialog.
        scripDialogOpen = false;

        // volumeMode keeps its last value, so a scrip or password report also reaches one of these
        // branches; the cast then fails, the exception is logged and nothing changes.
        if (volumeMode)
        {

            try
            {
                String volume = ((OrderVolumeDialog)dialogFragment).volumeInput.getText().toString();
                // The step is parsed before the volume is applied, so a non-numeric step leaves
                // the volume box unchanged as well.
                volumeStep = Long.parseLong(((OrderVolumeDialog)dialogFragment).volumeIncrementInput.getText().toString());
                volumeInput.setText(volume);
            }
            catch(Exception ex)
            {
                Utilities.logException(ex);
            }
        }
        else
        {
            try
            {
                // The price dialog's value becomes the new priceStep; a failed parse keeps the old
                // step.
                priceStep = Double.parseDouble(((PriceSettingDialog)dialogFragment).priceInput.getText().toString());
            }
            catch(Exception ex)
            {
                Utilities.logException(ex);
            }
        }
    }

    @Override
    public void onDialogClosed(DialogFragment dialogFragment) { }

    /**
     * Re-login outcome: closes any progress dialog and shows the mapped message.
     */
    @Override
    public void onResult(String reLoginResult) {
        Utilities.log("Re-Login Result: " + reLoginResult);

        dismissProgress();

        showErrorMessage(reLoginResult);


    }

    /**
     * Handles the order reply: re-enables trading and closes the dialog, then shows transport
     * errors and ENDUP in the alert and everything else in the toast.
     */
    private class OrderCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            tradeButton.setEnabled(true);
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if(result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                    || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                Utilities.log("OrderCallResultProcess in Order Activity Some Error");
                showErrorMessage(result);
            }
            else{
                showOrderMessage(result);
            }
            return null;
        }
    }

    /**
     * The on-screen back button is the only exit, since onBackPressed is empty.
     */
    public void onBackClick(View view) {

        finish();
    }

    /**
     * Empty override, so the device back key does not leave this screen.
     */
    @Override
    public void onBackPressed(){}

    /**
     * Opens PIN recovery with id OrderWindow plus the current scrip and market, then finishes this
     * screen.
     */
    public void onBtnForgotPINClick(View view){
        Intent intent = new Intent(this, GetPassCodeActivity.class);
        intent.putExtra("id", "OrderWindow");
        intent.putExtra("Scrip", scrip);
        intent.putExtra("Market", marketCode);
        startActivity(intent);
        finish();
    }

    /**
     * Same as the PIN case, but for the secondary password recovery screen.
     */
    public void onBtnForgotPasswrodClick(View view){
        Intent intent = new Intent(this, GetPassCodeSecondaryPassword.class);
        intent.putExtra("id", "OrderWindow");
        intent.putExtra("Scrip", scrip);
        intent.putExtra("Market", marketCode);
        startActivity(intent);
        finish();
    }

    /**
     * volumeMode false tells onDialogOpened to read the next report as a price setting.
     */
    public void onBtnPriceSettings(View view) {
        volumeMode = false;

        PriceSettingDialog editPriceDialog = new PriceSettingDialog(this);
        editPriceDialog.show(getFragmentManager(), "order_price_setting");
    }
    
    /**
     * volumeMode true tells onDialogOpened to read the next report as a volume setting.
     */
    public void onBtnVolumeSettingsClick(View view) {
        volumeMode = true;

        OrderVolumeDialog volumeDialog = new OrderVolumeDialog(this);
        volumeDialog.show(getFragmentManager(), "order_volume_setting");
    }

	/**
	 * Binds views, builds the toast and reusable alert, fills the spinners, takes scrip and market
	 * from the Intent and loads the default volume from preferences. Polling starts in onResume,
	 * not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);		
		Utilities.log("Order Activity -> onCreate()");
		
		// Base context used for adapters and colour lookups in the helpers.
		context = getBaseContext();
		
		// The toast uses the warning layout, and messageText is its text view shared by every
		// message.
		View layout = getLayoutInflater().inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));
		messageText = (TextView) layout.findViewById(R.id.toastText);
		messageText.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);	
		
		indexSpinner = (Spinner)findViewById(R.id.spinnerIndex);
		backButton = (ImageButton)findViewById(R.id.btnBack);
		nameText= (TextView)findViewById(R.id.name);
		indexChangeText= (TextView)findViewById(R.id.indexChange);
		indexValueText= (TextView)findViewById(R.id.indexValue);
		upDownImage= (ImageView)findViewById(R.id.upDown);
        marketVolumeText= (TextView)findViewById(R.id.marketVolume);
        marketStatusText= (AutoResizeTextView)findViewById(R.id.marketStatus);
		scripText = (AutoResizeTextView)findViewById(R.id.txtScrip);
		volumeText = (AutoResizeTextView)findViewById(R.id.txtVolume);
		lastTradeText = (TextView)findViewById(R.id.txtLastTradePrice);
		changeText= (TextView)findViewById(R.id.txtChange);
		scripNameText= (AutoResizeTextView)findViewById(R.id.txtScripName);
		buyVolumeText= (TextView)findViewById(R.id.txtBuyVolume);
		buyText= (TextView)findViewById(R.id.txtBuy);
		sellText= (TextView)findViewById(R.id.txtSell);
		sellVolumeText= (TextView)findViewById(R.id.txtSellVolume);
		
		limitPriceLayout = (RelativeLayout)findViewById(R.id.layout_limitPrice);
		priceLayout = (RelativeLayout)findViewById(R.id.layout_price);
		marketChangeLayout = (RelativeLayout)findViewById(R.id.layout_market_change);

		orderTypeSpinner = (Spinner)findViewById(R.id.spinnerMarket);
		accountSpinner = (Spinner)findViewById(R.id.spinnerAccount);
		volumeInput = (EditText)findViewById(R.id.txtVolumeIncrementInput);
		priceInput = (EditText)findViewById(R.id.txtPriceInput);
		limitPriceInput = (EditText)findViewById(R.id.txtLimitPriceInput);
		pinInput = (EditText)findViewById(R.id.txtPIN);
		lowerLockText = (TextView)findViewById(R.id.txtLowerLock);
		upperLockText = (TextView)findViewById(R.id.txtUpperLock);
		
		forgotPinButton = (Button)findViewById(R.id.btnForgotPIN);
		priceSettingsButton = (ImageButton)findViewById(R.id.btnPriceSettings);
		tradeTypeSpinner = (Spinner)findViewById(R.id.spinnerTrade);

		tradeButton = (Button)findViewById(R.id.btnTrade);
		volumeSettingsButton = (ImageButton)findViewById(R.id.btnVolumeSettings);
		
		nameText.setText(AppState.clientCode);
		lowerLockText.setText("0");
		upperLockText.setText("0");

		// Spinners are set up after every view is bound, because their listeners touch the trade
		// button and the price layouts.
		setupIndexSpinner();
		setupOrderTypeSpinner();
		setupAccountSpinner();
		setupTradeSpinner();
		
		// Scrip and Market extras are used right away in the title and in every later feed call.
		scrip = getIntent().getStringExtra("Scrip");
		marketCode = getIntent().getStringExtra("Market");
		
		scripText.setText(Html.fromHtml(scrip + "<sup><small><font fgcolor=\"#555555\"> " + marketCode + "</font></small></sup>"));
		scripText.resizeText();

        // Tracks focus for setMarketRate and sets the input filter on each focus change, with
        // DecimalInputFilter(9, 4) for contract scrips and (9, 2) for others.
        priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                priceFocused = hasFocus;

                if(AppState.contractNames.contains(scrip)) {
                    priceInput.setFilters(new InputFilter[] { new DecimalInputFilter(9, 4)});
                }
                else {
                    priceInput.setFilters(new InputFilter[] { new DecimalInputFilter(9, 2)});
                }
            }
        });
		
		// Get preferences, create if needed
        try
        {
            preferences = this.getSharedPreferences(
                    "iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            // Falls back to a volume of 100 and a step of 1 when the preferences hold no value.
            long volume = preferences.getLong("DEFAULT_VOLUME", 100);
            volumeInput.setText("" + volume);

            volumeStep = preferences.getLong("DEFAULT_VOLUME_INCREMENT", 1);
        }
        catch(Exception ex)
        {
            Utilities.logException(ex);
        }

        // Closes HomeActivity's shared progress dialog if it is still showing.
        if(HomeActivity.progressDialog!=null) {
            if(HomeActivity.progressDialog.isShowing()) {
                HomeActivity.progressDialog.dismiss();
            }
        }
        // The alert starts with an empty message; showErrorMessage always sets one before showing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.order, menu);
		return true;
	}
	
	/**
	 * Sends the first back key press to the empty onBackPressed, then lets the base class handle
	 * the event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
    /**
     * Decrements only from a positive value and rounds to two decimals: 10.00 with step 0.01 gives
     * 9.99. Non-numeric text is logged and left as is.
     */
    public void onLimitPriceMinusClick(View view) {
        try {
            double price = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));

            if(price > 0) {
                limitPriceInput.setText("" + Utilities.roundTo(price -limitPriceStep, 2));
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Adds the step with the same rounding: 9.99 plus 0.01 gives 10.0.
     */
    public void onLimitPricePlusClick(View view) {
        try {
            double price = Double.parseDouble(limitPriceInput.getText().toString().replaceAll("\\,", ""));

            limitPriceInput.setText("" + Utilities.roundTo(price + limitPriceStep, 2));
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stops polling. The flag blocks rescheduling from replies still in flight, and
	 * removeCallbacks drops posts already pending.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Utilities.log("Order Activity onPause()");
        polling = false;
        indicesHandler.removeCallbacks(indicesRunnable);
        feedHandler.removeCallbacks(singleFeedRunnable);
	}
	
	/**
	 * Same rule as the limit buttons, using priceStep: 25.50 with step 0.05 gives 25.45.
	 */
	public void onPriceMinusClick(View view) {
        try {
            double price = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));

            if(price > 0) {
                priceInput.setText("" + Utilities.roundTo(price -priceStep, 2));
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Adds priceStep and rounds to two decimals.
     */
    public void onPricePlusClick(View view) {
        try {
            double price = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));

            priceInput.setText("" + Utilities.roundTo(price + priceStep, 2));
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

	/**
	 * Registers this screen as AppState.appContext, enables polling and starts both loops after
	 * their resume delays; the reply handlers schedule every later poll.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Utilities.log("Order Activity onResume()");
        AppState.appContext = this;
        polling = true;
        indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesResumeDelay);
        feedHandler.postDelayed(singleFeedRunnable, AppConfig.feedResumeDelay);

        if(AppState.marketStatus.contains("Closed"))
        {
            marketStatusText.setText("Closed");
            marketStatusText.setTextColor(getResources().getColor(R.color.pink));
        }
        else if(AppState.marketStatus.contains("Pre-Open"))
        {
            marketStatusText.setText("Pre-Open");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        }
        else if(AppState.marketStatus.contains("Open"))
        {
            marketStatusText.setText("Open");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        }
        else if(AppState.marketStatus.contains("OHO"))
        {
            marketStatusText.setText("OHO");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        }
        else if(AppState.marketStatus.contains("OHP"))
        {
            marketStatusText.setText("OHP");
            marketStatusText.setTextColor(getResources().getColor(R.color.green));
        }
        else if(AppState.marketStatus.contains("RDY"))
        {
            marketStatusText.setText("Closed");
            marketStatusText.setTextColor(getResources().getColor(R.color.pink));
        }
        else
        {
            marketStatusText.setText(AppState.marketStatus);
            marketStatusText.setTextColor(getResources().getColor(R.color.white));
        }
	}
	
	/**
	 * Drops pending polls again; polling is already false from onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Utilities.log("Order Activity onStop()");
        indicesHandler.removeCallbacks(indicesRunnable);
        feedHandler.removeCallbacks(singleFeedRunnable);
	}
	
	/**
	 * Validates before any dialog; with the secondary password enabled, confirmation follows from
	 * onDialogOpened after that dialog reports.
	 */
	public void onTradeClick(View view) {
		if(validateOrder()){
			if(AppConfig.secondaryPasswordEnabled)
            {
                showSecondaryPasswordDialog();
            }
            else {
                showConfirmDialog();
            }
		}
	}
	
	/**
	 * Sets the flag before showing, so onDialogOpened reads this fragment as the scrip dialog.
	 */
	public void onTxtScripClick(View view) {
        scripDialogOpen = true;

        ScripDialog scripDialog = new ScripDialog(this, scrip, marketCode);
        scripDialog.show(getFragmentManager(), "order_scrip_setting");
    }
	
	
	/**
	 * Integer arithmetic with volumeStep: 100 with step 50 gives 50. Only the starting value must
	 * be positive, so 30 with step 50 gives -20.
	 */
	public void onVolumeMinusClick(View view) {
        try {

            int volume = Integer.parseInt(volumeInput.getText().toString());
            if(volume > 0) {
                volumeInput.setText("" + (volume - volumeStep));
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Adds volumeStep; non-integer text is logged and left unchanged.
     */
    public void onVolumePlusClick(View view) {
        try {
            int volume = Integer.parseInt(volumeInput.getText().toString());
            volumeInput.setText("" + (volume + volumeStep));	
        } catch (Exception ex) {
            Utilities.logException(ex);
        }
    }

    /**
     * Builds the index statistics URL from the session id and a time stamp and runs it on the
     * thread pool; the reply goes to IndicesCallback.
     */
    private class IndicesRunnable implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("Indices Runnable");
            Utilities.log("Order Activity IndicesRunnable");

            HttpCallTask callTask = new HttpCallTask(getApplicationContext(), new IndicesCallback());

            try {

                String token = URLEncoder.encode(AppState.sessionId ,"UTF-8");
                String activity = URLEncoder.encode("OrderActivityExStatsFeed" ,"UTF-8");
                Calendar c = Calendar.getInstance();
                String time = URLEncoder.encode(c.getTime().toString() ,"UTF-8");
                String url = AppConfig.baseUrl + "ExStatsFeed?FromActivity=" + activity + "&SESSION_ID=" + token + "&abc=" + time;

                callTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
            catch(Exception ex)
            {
                Utilities.logException(ex);
            }
        }
    }

    /**
     * Transport errors and ENDUP reschedule the index poll, "logout" ends the session without
     * scheduling, and any other reply goes to processIndices; any exception is logged.
     */
    private class IndicesCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            try{

                if(result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                        || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                    Utilities.log("IndicesCallResultProcess in Order Activity Some Error");
                    if (polling) {
                        indicesHandler.removeCallbacks(indicesRunnable);
                        indicesHandler.postDelayed(indicesRunnable, AppConfig.indicesDelay);
                    }
                }
                else if(result.equalsIgnoreCase("logout")) {
                    Utilities.log("IndicesCallResultProcess in Order Activity logout");
                    onLogout();
                }
                else{
                    processIndices(result);
                }
            }
            catch (Exception ex){
                Utilities.logException(ex);
            }
            return null;
        }
    }

    /**
     * Requests the feed for the one symbol scrip:market followed by '|', sending the session id
     * and a time stamp; the reply goes to SingleFeedCallback.
     */
    private class SingleFeedRunnable implements Runnable {

        @Override
        public void run() {

            Utilities.log("Order Activity -> getSingleFeed()");

            HttpCallTask callTask = new HttpCallTask(getApplicationContext(), new SingleFeedCallback());
            try{

                String time = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                String scripArray = URLEncoder.encode(scrip + ":" + marketCode + "|", "UTF-8");
                String token = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String activity = URLEncoder.encode("OrderActivitySingleFeed", "UTF-8");

                String url = AppConfig.baseUrl + "singlefeed?FromActivity=" + activity + "&SESSION_ID=" + token + "&symbollist=" + scripArray + "&abc=" + time;

                callTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
            catch (Exception ex){
                Utilities.logException(ex);
            }
        }
    }

    /**
     * Transport errors and ENDUP reschedule the feed poll, "logout" ends the session, and any
     * other reply is parsed, with processSingleFeed scheduling the next poll itself.
     */
    private class SingleFeedCallback implements PingResultHandler {
        @Override
        public String onPingResult(String result) {
            try {
                if(result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException")
                        || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                    Utilities.log("SingleFeedCallResultProcess in Order Activity Some Error");
                    if (polling) {
                        feedHandler.removeCallbacks(singleFeedRunnable);
                        feedHandler.postDelayed(singleFeedRunnable, AppConfig.singleFeedDelay);
                    }
                }
                else if(result.equalsIgnoreCase("logout")) {
                    Utilities.log("SingleFeedCallResultProcess in Order Activity logout");
                    onLogout();
                }
                else {
                    processSingleFeed(result);
                }
            }
            catch (Exception ex){
                Utilities.logException(ex);
            }
            return null;
        }
    }
}
