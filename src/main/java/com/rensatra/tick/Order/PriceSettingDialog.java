/*
 * Edits the default price increment stored as "DEFAULT_PRICE_INCREMENT" in the
 * "iTick_STORAGE_FILE_NAME" preferences. The field starts with the stored value and the plus and
 * minus buttons step it by increment. OK notifies the host through onDialogOpened and then saves
 * the parsed field, while Cancel only calls onDialogClosed. The host activity must implement
 * DialogListener.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.Utilities;

public class PriceSettingDialog extends DialogFragment {

	/**
	 * Public, so code outside the dialog, such as the listener, can read the entered value.
	 */
	public EditText priceInput;
	SharedPreferences prefs;
	private Button plusButton;
	private Button minusButton;
	private DialogListener listener;
	/**
	 * The step both buttons use, fixed at 0.01 whatever increment is stored.
	 */
	private double increment = 0.01;

	public PriceSettingDialog() {
	}

	public PriceSettingDialog(DialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces any listener given to the constructor with the host activity, and a host that isn't
	 * a DialogListener makes attaching throw ClassCastException.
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
		View view = getActivity().getLayoutInflater().inflate(R.layout.order_price_settings, null);
		builder.setView(view);

		priceInput = (EditText) view.findViewById(R.id.txtPriceInput);
		plusButton = (Button) view.findViewById(R.id.btnPricePlus);
		minusButton = (Button) view.findViewById(R.id.btnPriceMinus);
		// A placeholder, replaced just below by the stored increment, or by 0.01 when none is
		// saved.
		priceInput.setText("0.99");

		try {

			// Kept in a field because the OK handler writes through it later.
			prefs = getActivity().getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
			float priceIncrement = prefs.getFloat("DEFAULT_PRICE_INCREMENT", 0.01f);
			priceInput.setText("" + priceIncrement);
		} catch (Exception e) {
			Utilities.logException(e);
		}

		// Add action buttons
		builder.setMessage(R.string.order_price_setting_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// The listener is called before the new increment is saved.
				listener.onDialogOpened(PriceSettingDialog.this);
				SharedPreferences.Editor editor = prefs.edit();
				try {
					// Commas are stripped before parsing, so "1,000.5" stores 1000.5. Text that
					// doesn't parse is logged and nothing is written.
					editor.putFloat("DEFAULT_PRICE_INCREMENT", Float.parseFloat(priceInput.getText().toString().replaceAll("\\,", "")));
					editor.commit();
				} catch (Exception e) {
					Utilities.logException(e);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				listener.onDialogClosed(PriceSettingDialog.this);
			}
		});

		plusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPricePlusClick(v);
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPriceMinusClick(v);
			}
		});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void onPriceMinusClick(View view) {
		try {
			double value = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
			// Only positive values are lowered, and 0 or a negative value stays as typed.
			if (value > 0.00) {
				// For example, 0.05 becomes 0.04 after Utilities.roundTo with 2 places.
				priceInput.setText("" + Utilities.roundTo((value - increment), 2));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

	public void onPricePlusClick(View view) {
		try {
			double value = Double.parseDouble(priceInput.getText().toString().replaceAll("\\,", ""));
			// For example, "1,250.50" is read as 1250.50, and 1250.51 goes through roundTo to the
			// field.
			priceInput.setText("" + Utilities.roundTo((value + increment), 2));
		} catch (Exception e) {
			Utilities.logException(e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Focuses the field and asks for the soft keyboard once the dialog is started.
		priceInput.requestFocus();
		InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.showSoftInput(priceInput, InputMethodManager.SHOW_IMPLICIT);
	}
}
