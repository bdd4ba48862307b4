/*
 * Shows every scrip from the shared AppState.scripList in a fast-scrolling list, filters it as the
 * user types, and queues a tapped row in AppState.scripSearchList. onStart finds the list and
 * search field, starts ScripLoadTask, and attaches the click and text listeners. The task builds
 * the adapter and hands it to the list on the UI thread while a non-cancelable spinner is shown.
 * The scripAdapter field is shared by the task and the text watcher, and the watcher ignores
 * typing until the adapter exists.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.ScripAdapter;
import com.rensatra.tick.model.Quote;

public class AllScripFragment extends ListFragment {
	private ListView listView;
	private ScripAdapter scripAdapter;
	private NxGEditText searchField;
	private ProgressDialog progressDialog;
	/**
	 * Kept from onCreateView so that addScrip, which runs later from a click, can pass the same
	 * bundle to getLayoutInflater.
	 */
	private Bundle savedState;

	public AllScripFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		savedState = savedInstanceState;
		View rootView = inflater.inflate(R.layout.activity_scrip, container, false);
		return rootView;
	}

	/**
	 * Reads the symbol and market text from the tapped row's own view, so the row layout must
	 * contain R.id.symbol and R.id.market. The limit counts sessionList: with 49 entries the scrip
	 * can be added, and with 50 only the limit toast appears.
	 */
	public void addScrip(View view) {
		if (AppState.sessionList.size() < 50) {
			TextView tv = (TextView) view.findViewById(R.id.symbol);
			TextView market = (TextView) view.findViewById(R.id.market);
			String scrip = tv.getText().toString().trim();
			String scripMarket = market.getText().toString().trim();
			Quote q = new Quote(scrip, scripMarket);
			Utilities.log("Market = " + scripMarket);
			// A scrip counts as a duplicate if sessionList holds the key symbol + ":" + market,
			// for example "ABC:XYZ" for symbol "ABC" on market "XYZ", or if scripSearchList
			// already contains an equal Quote.
			if (AppState.sessionList.contains(scrip  + ":" + scripMarket) || AppState.scripSearchList.contains(q)) {
				LayoutInflater inflater = getLayoutInflater(savedState);
				// Each outcome uses the toast_warning layout as a custom toast view, centered
				// vertically, with only the message text changing.
				View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity()
						.findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText(scrip + " already exists in Profile!");
				final Toast toast = new Toast(getActivity());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			} else {
				// Only scripSearchList grows here, and sessionList is left untouched.
				AppState.scripSearchList.add(q);
				LayoutInflater inflater = getLayoutInflater(savedState);
				View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity()
						.findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText(scrip + " added to your Profile!");
				final Toast toast = new Toast(getActivity());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		} else {
			LayoutInflater inflater = getLayoutInflater(savedState);
			View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity()
					.findViewById(R.id.toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.toastText);
			text.setText("You can't add more than 50 scrips!");

			final Toast toast = new Toast(getActivity());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both views are looked up through the activity rather than this fragment's view, so they
		// must exist in the activity's current layout by the time onStart runs.
		listView = (ListView) getActivity().findViewById(android.R.id.list);
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);
		searchField = (NxGEditText) getActivity().findViewById(R.id.search);
		searchField.showDefaultBorder();
		// The load runs before the listeners are attached, and the list has no rows until the task
		// sets the adapter.
		new ScripLoadTask().execute();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addScrip(view);
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The adapter is null until the task has built it, and it stays null if scripList
				// was empty.
				if (scripAdapter != null) {
					scripAdapter.getFilter().filter(s);
				}
			}
		});
	}

	/**
	 * Builds the adapter off the UI thread and shows a blocking spinner while it does so.
	 */
	private class ScripLoadTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait!");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setName("Loading all scrip");

			// With an empty scripList no adapter is created, so the list is given null and shows
			// nothing.
			if (!AppState.scripList.isEmpty()) {

				scripAdapter = new ScripAdapter(getActivity(), AppState.scripList, "Scrip");
			}
			// doInBackground runs on a worker thread, so the adapter is attached to the ListView
			// through runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.setAdapter(scripAdapter);

				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog created in onPreExecute is closed here on the UI thread once the
			// background step returns.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume stores the hosting activity in AppState.appContext, so shared code that
		// reads it sees the activity now in front.
		AppState.appContext = getActivity();
	}

}
