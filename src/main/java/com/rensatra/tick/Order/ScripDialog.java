/*
 * Lets the user choose a market and a scrip code for an order. The market spinner lists the keys
 * of AppState.scripListsByMarket, and selecting one rebuilds the scrip field's autocomplete list
 * from that market's quotes. The starting scrip and market come from the arguments Bundle, read in
 * onCreateDialog before the spinner is set up. OK calls the host's onDialogOpened and Cancel calls
 * onDialogClosed, and both inputs are public fields.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.model.Quote;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ScripDialog extends DialogFragment {

	/**
	 * Public, so the listener can read the chosen scrip after OK.
	 */
	public AutoCompleteTextView scripInput;
	public Spinner marketSpinner;
	String scrip;
	String market;
	private DialogListener listener;

	public ScripDialog() {
	}

	public ScripDialog(DialogListener listener,String scrip,String market) {
		this.listener = listener;
		// Kept as arguments, so that a dialog the system re-creates shows the same scrip and market
		Bundle args = new Bundle();
		args.putString("scrip", scrip);
		args.putString("market", market);
		setArguments(args);
	}

	/**
	 * The selection listener is registered before the adapter is filled, so the setSelection below
	 * leads to loadScrips for the preselected market.
	 */
	private void setupMarketSpinner() {

		marketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				String key = (String) parent.getItemAtPosition(position);
				loadScrips(key);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		List<String> keys = new ArrayList<String>();
		keys.addAll(AppState.scripListsByMarket.keySet());

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_default, keys);
		adapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		marketSpinner.setAdapter(adapter);
		// Preselects the market passed in; getPosition returns -1 when it is not among the keys.
		marketSpinner.setSelection(adapter.getPosition(market));
	}

	private void loadScrips(String market) {

		// A TreeSet keeps the suggestions sorted and drops duplicate codes, such as a contract
		// name equal to a quote code.
		TreeSet<String> list = new TreeSet<String>();
		ArrayList<Quote> all = AppState.scripListsByMarket.get(market);

		// For "FUT", in any letter case, every name in AppState.contractNames is offered too.
		if (market.equalsIgnoreCase("FUT")) {
			list.addAll(AppState.contractNames);
		}

		System.out.print(all);
		for (int index = 0; index < all.size(); index++) {

			// Add the scrip code
			list.add(all.get(index).getCode());
		}

		// The old adapter is detached before the new one is attached on each market change.
		scripInput.setAdapter((ArrayAdapter<String>) null);

		// Copied into a list in the set's sorted order; Strings sort by char value, so "B" comes
		// before "a".
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.my_auto_search_list_item, new ArrayList<String>(list));
		scripInput.setAdapter(adapter);
	}

	/**
	 * Replaces the constructor's listener with the host activity, which must implement
	 * DialogListener or attaching throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Use the host activity as the listener so we can send events to it
			listener = (DialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		View view = getActivity().getLayoutInflater().inflate(R.layout.order_scrip_settings, null);
		builder.setView(view);
		// Must be read before setupMarketSpinner, which uses market to preselect the spinner.
		scrip = getArguments().getString("scrip");
		market = getArguments().getString("market");

		scripInput = (AutoCompleteTextView) view.findViewById(R.id.txtScripInput);
		marketSpinner = (Spinner) view.findViewById(R.id.spinnerMarket);


		// Suggestions appear after a single typed character.
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);
		// The caps-characters flag asks the keyboard for capitals, but the code doesn't convert
		// the typed text.
		scripInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		//Fill Scrip Value 
		scripInput.setText(scrip);

		setupMarketSpinner();
		// Add action buttons
		builder.setMessage(R.string.order_change_scrip).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// OK hands the dialog back to the host without checking the selection here.
				listener.onDialogOpened(ScripDialog.this);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				listener.onDialogClosed(ScripDialog.this);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Focuses the scrip field and asks for the soft keyboard once the dialog is started.
		scripInput.requestFocus();
		InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(scripInput, InputMethodManager.SHOW_IMPLICIT);
	}
}
