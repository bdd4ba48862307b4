/*
 * Lists the scrips of one sector, given by the "sector" fragment argument, and queues a tapped
 * scrip in AppState.scripSearchList. onCreateView reads the argument and shows the tab bar again
 * after SectorFragment hid it. onStart binds the list and search field inside this fragment's own
 * layout and starts SectorLoadTask. The task builds a ScripAdapter from
 * AppState.scripListsBySector for the sector and attaches it on the UI thread behind a spinner.
 * The text watcher passes the sector to the adapter as primary text and then filters by the typed
 * text.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;

public class SectorScripFragment extends Fragment {
	ListView listView;
	/**
	 * Kept from onCreateView so that onStart can find the list and search field inside this
	 * fragment's layout.
	 */
	View rootView;
	/**
	 * Sector name from the arguments, used both as the key into scripListsBySector and as the
	 * adapter's primary text.
	 */
	String sector;
	NxGEditText searchField;
	ScripAdapter adapter;
	Bundle savedState;
	private ProgressDialog progressDialog;
	ArrayList<Quote> scrips = new ArrayList<Quote>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = inflater.inflate(R.layout.sector_list, container, false);
		Bundle extras = getArguments();
		// The arguments must have been set by SectorFragment with a "sector" key before this
		// fragment is added.
		sector = extras.getString("sector");
		ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
		return rootView;
	}

	/**
	 * Queues the tapped scrip while sessionList has fewer than 50 entries. It rejects the scrip if
	 * sessionList has its "SYMBOL:MARKET" key or scripSearchList has an equal Quote, and toasts
	 * each result.
	 */
	public void addScrip(View view) {
		if (AppState.sessionList.size() < 50) {
			TextView tv = (TextView) view.findViewById(R.id.symbol);
			TextView market = (TextView) view.findViewById(R.id.market);
			String scrip = tv.getText().toString().trim();
			String scripMarket = market.getText().toString().trim();
			Quote q = new Quote(scrip, scripMarket);
			Utilities.log("Market = " + scripMarket);
			// For example, symbol "ABC" on market "XYZ" counts as present if sessionList contains
			// "ABC:XYZ".
			if (AppState.sessionList.contains(scrip + ":" + scripMarket) || AppState.scripSearchList.contains(q)) {
				LayoutInflater inflater = getLayoutInflater(savedState);
				View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText(scrip + " already exists in Profile!");
				final Toast toast = new Toast(getActivity());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			} else {
				// Only scripSearchList is extended, and sessionList is not touched.
				AppState.scripSearchList.add(q);
				LayoutInflater inflater = getLayoutInflater(savedState);
				View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.toastText);
				text.setText(scrip + " added to your Profile!");
				final Toast toast = new Toast(getActivity());
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		}

		else {
			// This branch gets its inflater from the tapped view's context, unlike the other
			// branches, which use getLayoutInflater.
			LayoutInflater inflater = LayoutInflater.from(view.getContext());
			View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));

			TextView text = (TextView) layout.findViewById(R.id.toastText);
			text.setText("You can't add more than 50 scrips!");

			final Toast toast = new Toast(getActivity());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Looked up in rootView, so the views come from this fragment's sector_list layout and not
		// from the list underneath it.
		listView = (ListView) rootView.findViewById(R.id.sectorList);
		listView.setFastScrollEnabled(true);
		searchField = (NxGEditText) rootView.findViewById(R.id.sectorSearch);
		searchField.showDefaultBorder();
		new SectorLoadTask().execute();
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
				if (adapter != null) {
					// The sector is set before each filter call, so filtering always stays within
					// this sector.
					adapter.setPrimaryText(sector);
					adapter.getFilter().filter(s);
				}
			}
		});
	}

	private class SectorLoadTask extends AsyncTask<String, Void, Void> {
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
			Thread.currentThread().setName("Loading Sector");

			if (!AppState.scripList.isEmpty()) {
				// The guard checks the full scripList, and a sector missing from
				// scripListsBySector gives the adapter a null list.
				adapter = new ScripAdapter(getActivity(), AppState.scripListsBySector.get(sector), "Sector");
			}
			// The adapter is attached on the UI thread, because this method runs on a worker
			// thread.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.setAdapter(adapter);

				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the spinner from onPreExecute after the background step returns.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Each resume stores the hosting activity in AppState.appContext so shared code sees the
		// current activity.
		AppState.appContext = getActivity();
	}
}
