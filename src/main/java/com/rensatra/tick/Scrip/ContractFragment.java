/*
 * Shows the contracts in AppState.contractList as a filterable list and lets a tap add the tapped
 * contract to the user's profile. onCreateView inflates the layout and keeps the saved state.
 * onStart finds the list and search box through the activity, starts LoadContractsTask to attach a
 * ContractAdapter, and hooks up row taps and search-text filtering. A tap goes to
 * addScripToProfile, which records a futures Quote in AppState.scripSearchList and reports the
 * outcome with a custom centred toast.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.ContractAdapter;
import com.rensatra.tick.model.Quote;

public class ContractFragment extends ListFragment {
	
	private ListView listView;
	private ProgressDialog progressDialog;
	private ContractAdapter contractAdapter;
	private NxGEditText searchBox;
	private Bundle savedState;
	
	/**
	 * Shows a non-cancellable spinner on the UI thread, builds the adapter in the background,
	 * hands setAdapter back to the UI thread, then hides the spinner.
	 */
	private class LoadContractsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) progressDialog = null;
			progressDialog = new ProgressDialog(ContractFragment.this.getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait!");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		
		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setName("Loading all Contract");
			// With an empty list no adapter is made. The list then gets whatever contractAdapter
			// already held, which is null on the first load, and search filtering stays off.
			if (!AppState.contractList.isEmpty()) {
				contractAdapter = new ContractAdapter(ContractFragment.this.getActivity(), AppState.contractList, "Contract");
			}
			// setAdapter touches the view, so it is posted to the UI thread rather than run on
			// this background thread.
			ContractFragment.this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listView.setAdapter(contractAdapter);
				}
			});
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			// Views are found through the activity, so this relies on the fragment's layout being
			// attached by onStart. Any failure here is printed and skips the remaining setup,
			// including the load.
			listView = (ListView) getActivity().findViewById(android.R.id.list);
			listView.setFastScrollEnabled(true);
			listView.setFastScrollAlwaysVisible(true);
			
			searchBox = (NxGEditText) getActivity().findViewById(R.id.search);
			searchBox.showDefaultBorder();
			
			// Starting the task before the listeners are added is harmless: onStart runs on the UI
			// thread, so the posted setAdapter cannot run until both listeners are attached.
			new LoadContractsTask().execute();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				addScripToProfile(view);
			  }
			});
			
			searchBox.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Only the log uses the upper-cased text; the filter receives the text as
					// typed.
					Utilities.log(searchBox.getText().toString().toUpperCase());
					// The adapter exists only once a non-empty contract list has been loaded
					if (contractAdapter != null) {
						contractAdapter.getFilter().filter(s);
					}
				}
			  });
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume so that code using AppState.appContext points at this
		// fragment's current activity.
		AppState.appContext = getActivity();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		savedState = savedInstanceState;
		// The bundle stored above is reused by addScripToProfile to get a layout inflater for its
		// toasts.
		return inflater.inflate(R.layout.activity_contract, container, false);
	}
	
	
	public void addScripToProfile(View view){
		// The cap counts AppState.sessionList, while additions below go to scripSearchList, so
		// taps stay allowed until the session list itself holds 50 entries.
		if(AppState.sessionList.size() < 50){
            TextView contractInfo = (TextView) view.findViewById(R.id.txtContract);
            String scrip = contractInfo.getText().toString().trim();
            // Every contract picked here is treated as a futures instrument.
            String instrument = "FUT";
			Quote quote = new Quote(scrip, instrument);
			Utilities.log("Market = "+instrument);

			// A contract counts as present if the session list holds its string key, for example
			// "ABC:FUT" for scrip ABC, or if the search list already contains an equal Quote.
			if(!AppState.sessionList.contains(scrip+":"+instrument) && !AppState.scripSearchList.contains(quote)){
				AppState.scripSearchList.add(quote);
				// Each branch inflates the same toast layout and differs only in its message.
				LayoutInflater inflater = getLayoutInflater(savedState);
	              //Inflate the Layout
	              View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)getActivity().findViewById(R.id.toast_layout_root));
	              // Set Text to TextView
	              TextView text = (TextView)layout.findViewById(R.id.toastText);
	              text.setText(scrip+" added to your Profile!");
	              Toast toast = new Toast(getActivity());
	              toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	              toast.setDuration(Toast.LENGTH_SHORT);
	              toast.setView(layout);
	              toast.show();
			}
			else{
				LayoutInflater inflater = getLayoutInflater(savedState);
	              //Inflate the Layout
	              View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)getActivity().findViewById(R.id.toast_layout_root));
	              // Set Text to TextView
	              TextView text = (TextView)layout.findViewById(R.id.toastText);
	              text.setText(scrip+" already exists in Profile!");
	              Toast toast = new Toast(getActivity());
	              toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	              toast.setDuration(Toast.LENGTH_SHORT);
	              toast.setView(layout);
	              toast.show();
			}
		}else{
			LayoutInflater inflater = getLayoutInflater(savedState);
            //Inflate the Layout
            View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup)getActivity().findViewById(R.id.toast_layout_root));
            // Set Text to TextView
            TextView text = (TextView)layout.findViewById(R.id.toastText);
            text.setText("You can't add more than 50 scrips!");
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
		}
	}
}
