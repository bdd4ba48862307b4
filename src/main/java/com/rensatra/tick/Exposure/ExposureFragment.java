/*
 * Shows the exposure figures for one trading account and reloads them whenever the account spinner
 * changes, on resume, or on an external refresh. `loadExposure` builds a query URL from `AppState`
 * session data and the selected account, then runs `HttpCallTask`. `ExposureResultHandler` either
 * routes error tokens to `showError` or passes the response body to `DisplayTask`. `DisplayTask`
 * parses nested JSON arrays into the parallel `lines` and `values` lists off the UI thread, then
 * `renderExposure` draws one row per entry. `onActivityCreated` must run before `onResume`,
 * because it creates the context, spinner adapter, dialog and toast that every later step uses.
 */
package com.rensatra.tick.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class ExposureFragment extends Fragment implements LogoutListener,
		ResultCallback {
	/**
	 * Taken from the fragment's view in `onActivityCreated` and used for every dialog and view
	 * created here, so it is null before then.
	 */
	Context appContext;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;// for progress request
	/**
	 * Parallel lists: the entry at index i in `values` is drawn beside the label at index i in
	 * `lines`, so `addRow` needs both lists to have at least as many entries.
	 */
	Vector<String> lines = new Vector<String>();
	Vector<String> values = new Vector<String>();
	private Spinner accountSpinner;
	private DatabaseHelper sessionStore;
	/**
	 * Set on each load; `onResume` declares a local variable of the same name rather than using
	 * this field.
	 */
	private String selectedAccount = "";
	private Toast warningToast;
	private TextView toastText;
	private ArrayAdapter<String> accountAdapter;

	public ExposureFragment() {

	}

	private void refreshExposure() {
		Utilities.log("Exposure onClickRefresh()");
		loadExposure();
	}

	/**
	 * Drops the reference even when the dialog is not showing, so the next load always builds a
	 * fresh dialog.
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
	 * With no spinner item (an empty `AppState.accountList`), only an alert is shown and no
	 * request is sent. Otherwise any earlier progress dialog is replaced, and each query value is
	 * URL-encoded as UTF-8. The date is `Date.toString()` of the current time, so its spaces are
	 * encoded too.
	 */
	private void loadExposure() {
		try {

			if (accountSpinner.getSelectedItem() == null) {
				alertDialog.setMessage("No account assigned");
				alertDialog.show();
			} else {
				selectedAccount = accountSpinner.getSelectedItem().toString();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = new ProgressDialog(
						appContext,
						AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				// Not cancelable, so the spinner stays until `ExposureResultHandler` dismisses it
				// or the catch block below does.
				progressDialog.setCancelable(false);
				progressDialog.setMessage("Please wait...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

				Utilities.log("Exposure getDate()");
				Date todayDate = Calendar.getInstance().getTime();

				String userId = URLEncoder.encode(AppState.clientCode,
						"UTF-8");
				String account = URLEncoder.encode(accountSpinner
						.getSelectedItem().toString(), "UTF-8");
				String sessionID = URLEncoder.encode(AppState.sessionId,
						"UTF-8");
				String date = URLEncoder.encode(todayDate.toString(),
						"UTF-8");
				String fromActivity = URLEncoder.encode("ExposureFragment",
						"UTF-8");
				String url = AppConfig.baseUrl
						+ "exposure?FromActivity=" + fromActivity
						+ "&SESSION_ID=" + sessionID + "&userid=" + userId
						+ "&account=" + account + "&date=" + date;

				HttpCallTask exposureHttpCallTask = new HttpCallTask(appContext,
						new ExposureResultHandler());
				// The thread pool executor lets this request run alongside other `AsyncTask`s
				// instead of waiting on the default serial executor.
				exposureHttpCallTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

			}
		} catch (Exception e) {
			// Any failure before the request starts, such as an encoding error, is only logged;
			// removing the progress dialog keeps the screen from being stuck behind it.
			Utilities.logException(e);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Every selection change reloads. A selection set in `onResume` can also fire this listener,
	 * in addition to the direct refresh made there.
	 */
	private void setupAccountListener() {
		accountSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Utilities.log("Exposure spinnerAccount changed");
						onClickRefresh(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
	}

	/**
	 * Clears the list container and adds one view per entry in `lines`. An exception, for example
	 * `values` being shorter than `lines`, is logged and leaves the rows added so far.
	 */
	private void renderExposure() {
		try {
			RelativeLayout.LayoutParams rlparams;

			LinearLayout linearMain = (LinearLayout) this.getView().findViewById(
					R.id.linearMain);
			linearMain.removeAllViewsInLayout();
			linearMain.invalidate();

			// This single params object is shared by every row container.
			rlparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			for (int i = 0; i < lines.size(); i++) {

				addLine(i, linearMain, rlparams);
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

	/**
	 * Treats the listed tokens as failures and any other text as a JSON body for `DisplayTask`;
	 * the returned value is always null.
	 */
	private class ExposureResultHandler implements PingResultHandler {

		@Override
		public String onPingResult(String result) {

			// Compared with `equalsIgnoreCase`, so `ioexception` also matches. `logout` reaches
			// `onLogout` through `showError`.
			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")
					|| result.equalsIgnoreCase("logout")) {
				Utilities.log("Collateral Fragment Result Process Some Error");
				dismissProgress();
				showError(result);
			} else {
				dismissProgress();
				// A new task per result, because an `AsyncTask` instance can execute only once.
				new DisplayTask().execute(result);
			}

			return null;
		}
	}

	/**
	 * Any label containing seven dashes becomes a dashed separator. The dash string that
	 * `DisplayTask` appends after each label block is drawn this way, and the matching dash entry
	 * in `values` is ignored.
	 */
	private void addLine(int index, LinearLayout linearMain,
			RelativeLayout.LayoutParams params) {
		if (lines.get(index).indexOf("-------") >= 0) {
			addSeparator(index, linearMain, params);
		} else
			addRow(index, linearMain, params);
	}

	/**
	 * `index` is not used. It draws a 10 px high `border_dash` strip with 20 px side margins
	 * inside a full-width wrapper.
	 */
	private void addSeparator(int index, LinearLayout linearMain,
			RelativeLayout.LayoutParams params) {
		RelativeLayout.LayoutParams rlp;
		RelativeLayout relativeLayout = new RelativeLayout(appContext);
		relativeLayout.setLayoutParams(params);
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.setMargins(20, 5, 20, 0);
		TextView tv = new TextView(appContext);
		tv.setId(1);
		tv.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.border_dash));
		tv.setHeight(10);
		tv.setPadding(100, 100, 20, 20);
		tv.setLayoutParams(rlp);
		relativeLayout.addView(tv);

		linearMain.addView(relativeLayout);
	}

	private void addRow(int index, LinearLayout linearMain,
			RelativeLayout.LayoutParams params) {

		RelativeLayout.LayoutParams rlp;
		RelativeLayout relativeLayout = new RelativeLayout(appContext);

		relativeLayout.setLayoutParams(params);
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlp.setMargins(10, 0, 0, 0);

		// Screen height is read for each row. A height of 1280 px or less gives a 40 px label and
		// anything taller, e.g. 1920 px, gives 60 px.
		Display display = ((WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;

		AutoResizeTextView tv = new AutoResizeTextView(appContext);
		tv.setId(1);
		tv.setText(lines.get(index));
		// The label width is a fixed 250 px regardless of screen size.
		tv.setWidth(250);

		if (height <= 1280)
			tv.setHeight(40);
		else
			tv.setHeight(60);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.orange));
		tv.setLayoutParams(rlp);
		relativeLayout.addView(tv);

		// ###### Value ############
		RelativeLayout.LayoutParams rlpValue = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlpValue.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlpValue.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// Places the value to the right of the label. Both use id 1, but each row has its own
		// `RelativeLayout`, so the id is only resolved within one row.
		rlpValue.addRule(RelativeLayout.RIGHT_OF, tv.getId());
		TextView tvValue = new TextView(appContext);
		// The trailing spaces keep right-aligned values off the screen edge.
		tvValue.setText(values.get(index) + "   ");
		tvValue.setLayoutParams(rlpValue);
		tvValue.setTextColor(getResources().getColor(R.color.white));
		tvValue.setGravity(Gravity.RIGHT);

		// Only labels containing both `Profit` and `Loss` (case-sensitive) are coloured. A value
		// with a `-` is red, exactly `0.00` is white, and anything else is green, e.g. `-12.50`
		// red, `12.50` green, `0` green.
		if ((lines.get(index).indexOf("Profit") >= 0)
				&& (lines.get(index).indexOf("Loss") >= 0)) {
			if (values.get(index).indexOf("-") >= 0) {
				tvValue.setTextColor(getResources().getColor(R.color.red));

			} else if (values.get(index).equalsIgnoreCase("0.00")) {
				tvValue.setTextColor(getResources().getColor(R.color.white));

			} else {
				tvValue.setTextColor(getResources().getColor(R.color.green));

			}
		}

		relativeLayout.addView(tvValue);

		linearMain.addView(relativeLayout);
	}

	/**
	 * `onPreExecute` and `onPostExecute` run on the UI thread around the background parse, so the
	 * lists are emptied before parsing and drawn only after it ends.
	 */
	private class DisplayTask extends AsyncTask<String, Long, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(appContext,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// Clearing happens before parsing, so a failed parse renders an empty or partial list
			// rather than the previous data.
			lines.clear();
			values.clear();
		}

		@Override
		protected Void doInBackground(String... param) {
			Thread.currentThread().setName("Exposure Display");
			Utilities.log("Exposure Display = " + param[0]);
			try {
				String result = param[0];

				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

				// The same error tokens that the handler checks get a dialog message here instead
				// of being parsed.
				if (result.equalsIgnoreCase("NoInterNet")) {
					alertDialog
							.setMessage("Request time out. Please check your internet connection and try again later!");
					alertDialog.show();
				} else if (result.equalsIgnoreCase("ClientProtocolException")) {
					alertDialog
							.setMessage("There is an error, Please contact to support.");
					alertDialog.show();
				} else if (result.equalsIgnoreCase("IOException")) {
					alertDialog
							.setMessage("There is an error. Please contact to support.");
					alertDialog.show();
				} else if (result.equalsIgnoreCase("Exception")) {
					alertDialog
							.setMessage("There is an error! Please contact to support.");
					alertDialog.show();
				} else {

					// Expected shape: an outer array of groups, each group an array of parts, each
					// part an array of strings, with each element read as text and parsed again.
					// For example `[[["Margin","Used"],["100.00","40.00"]]]` gives lines Margin,
					// Used, dashes and values 100.00, 40.00, dashes.
					JSONArray groups = new JSONArray(result);

					for (int g = 0; g < groups.length(); g++) {
						String json = groups.getString(g);

						JSONArray group = new JSONArray(json);

						// even entries hold the labels, odd entries the values
						for (int part = 0; part < group
								.length(); part++) {
							json = group.getString(part);
							JSONArray texts = new JSONArray(json);

							for (int col = 0; col < texts.length(); col++) {
								if (part % 2 == 0) {
									lines.add(texts.getString(col));
								} else {
									values.add(texts.getString(col));
								}
							}

							// Ends every part with a dash entry, so a label block and its value
							// block each close with a separator at matching positions when their
							// counts agree.
							if (part % 2 == 0) {
								lines.add("------------------------------------------");
							} else {

								values.add("------------------------------------------");
							}

						}
					}
				}

			} catch (JSONException e) {
				Utilities.logException(e);
			} catch (Exception e) {
				Utilities.logException(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			renderExposure();
		}
	}

	/**
	 * Maps server tokens to user messages and shows any other text unchanged.
	 * `contains("Exception")` comes after the exact `ClientProtocolException` and `IOException`
	 * checks so those two keep their own messages. `logout` shows no dialog and leaves through
	 * `onLogout`. It relies on `onActivityCreated` having built `alertDialog`.
	 */
	private void showError(String message) {
		if (alertDialog != null)
			alertDialog.dismiss();

		if (message.equalsIgnoreCase("NoInterNet")) {
			alertDialog
					.setMessage("You are not connected to Internet. Please try again later !");
		} else if (message.equalsIgnoreCase("ClientProtocolException")) {
			alertDialog
					.setMessage("Some error occurred. Please try again later !");
		} else if (message.equalsIgnoreCase("IOException")) {
			alertDialog
					.setMessage("Server is not responding. Please try again later !");
		} else if (message.contains("Exception")) {
			alertDialog
					.setMessage("Some exception occurred. Please try again later !");
		} else if (message.equalsIgnoreCase("ENDUP")) {
			alertDialog
					.setMessage("You are disconnected from server. Please re-login the App !");
		} else if (message.equalsIgnoreCase("logout")) {
			onLogout();
			return;
		} else if (message.equalsIgnoreCase("success")) {
			alertDialog
					.setMessage("Your session has been established successfully !");
		} else if (message.equalsIgnoreCase("result is empty")) {
			alertDialog
					.setMessage("No result from server, Please try again later !");
		} else if (message.equalsIgnoreCase("already logged in")) {
			alertDialog.setMessage("Your connection is already established !");
		} else {
			alertDialog.setMessage(message);
		}

		alertDialog.show();
	}

	/**
	 * Shows the expiry toast, opens `LoginActivity`, and finishes the host activity, so the user
	 * cannot return to this screen.
	 */
	@Override
	public void onLogout() {
		Utilities.log("Exposure Fragment Logout");
		toastText.setText("Your Session has been expired.");
		warningToast.show();
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		this.startActivity(intent);
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exposure, container, false);
	}

	/**
	 * Re-login results go through `showError`, so `success` or `already logged in` produce
	 * confirmation messages rather than errors.
	 */
	@Override
	public void onResult(String result) {
		Utilities.log("Re-Login Result: " + result);
		dismissProgress();
		showError(result);
	}

	/**
	 * Builds the spinner from the first element of each `AppState.accountList` pair, in list
	 * order. It creates one reusable alert whose message is swapped before each show. The listener
	 * is attached last, after the adapter is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		appContext = this.getView().getContext();
		accountSpinner = ((Spinner) this.getView().findViewById(
				R.id.spinnerAccount));
		sessionStore = new DatabaseHelper(getActivity());

		List<String> listAccount = new ArrayList<String>();
		for (Pair item : AppState.accountList) {
			listAccount.add(item.getFirst());
		}

		accountAdapter = new ArrayAdapter<String>(
				appContext,
				R.layout.my_spinner_default, listAccount);
		accountAdapter
				.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialogBuilder.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);
		dialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alertDialog = dialogBuilder.create();

		LayoutInflater toastInflater = getActivity()
				.getLayoutInflater();
		View toastLayout = toastInflater.inflate(R.layout.toast_warning,
				(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

		toastText = (TextView) toastLayout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		warningToast = new Toast(getActivity());
		warningToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		warningToast.setDuration(Toast.LENGTH_SHORT);
		warningToast.setView(toastLayout);

		setupAccountListener();

		Utilities.log("Exposure onActivityCreated");
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.appContext = appContext;

		String selectedAccount = sessionStore.getAccount(
				AppState.clientCode).getFirst();

		// `getPosition` returns -1 when the stored account is not among the spinner items, and the
		// first item is then used.
		int spinnerPosition = accountAdapter.getPosition(selectedAccount);

		if (spinnerPosition == -1) {
			accountSpinner.setSelection(0);
		} else {
			accountSpinner.setSelection(spinnerPosition);
		}

		refreshExposure();
	}

	/**
	 * Public refresh entry used by the spinner listener and by the tab activity's refresh button;
	 * the argument is ignored.
	 */
	public void onClickRefresh(Object obj) {
		refreshExposure();
	}

}
