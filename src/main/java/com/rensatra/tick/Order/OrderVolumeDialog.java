/*
 * Lets the user set a default order volume and a volume step, stores both as longs in shared
 * preferences, and reports OK or Cancel to a DialogListener. onCreateDialog builds the view, fills
 * both fields from preferences (falling back to 100 and 1) and wires four plus/minus buttons to
 * the click methods below, which edit the field text in place. OK parses both fields and commits
 * them together. onAttach, which the framework calls before the dialog is built, sets the listener
 * that both buttons call, replacing any listener passed to the constructor.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.Utilities;

public class OrderVolumeDialog extends DialogFragment {

    Button volumePlusButton, volumeMinusButton, volumeIncrementMinusButton,
            volumeIncrementPlusButton;
    /**
     * Called on OK and on Cancel; onAttach overwrites it with the host activity.
     */
    DialogListener listener;
    SharedPreferences preferences;
    public EditText volumeInput;
    public EditText volumeIncrementInput;
    /**
     * Step added or taken away by all four plus/minus buttons; nothing in this class changes it,
     * so each click moves a field by exactly 1, whatever the increment field shows.
     */
    private int volumeIncrement = 1;

    public OrderVolumeDialog() {
    }

    public OrderVolumeDialog(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.order_volume_settings, null);
        builder.setView(view);

        volumeInput = (EditText) view.findViewById(R.id.txtScripInput);
        volumeIncrementInput = (EditText) view
                .findViewById(R.id.txtVolumeIncrementInput);
        volumeMinusButton = (Button) view.findViewById(R.id.btnVolumeMinus);
        volumePlusButton = (Button) view.findViewById(R.id.btnVolumePlus);
        volumeIncrementMinusButton = (Button) view.findViewById(R.id.btnVolumeIncrementMinus);
        volumeIncrementPlusButton = (Button) view.findViewById(R.id.btnVolumeIncrementPlus);


        // Shown first so that both fields still hold 100 and 1 if reading the preferences below
        // throws.
        volumeInput.setText("100");
        volumeIncrementInput.setText("1");

        try {
            // Mode 0 is Context.MODE_PRIVATE; the same file and keys are written back when OK is
            // pressed, so the next opening shows the last saved values.
            preferences = getActivity().getSharedPreferences("iTick_STORAGE_FILE_NAME",0);
            long defaultValue = preferences.getLong("DEFAULT_VOLUME",100);
            volumeInput.setText(defaultValue + "");
            long defaultIncrement = preferences.getLong("DEFAULT_VOLUME_INCREMENT",1);
            volumeIncrementInput.setText(defaultIncrement + "");
        }
        catch (Exception e) {
            Utilities.logException(e);
        }


        builder.setMessage(R.string.order_volume_setting_title)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Send the positive button event back to the
                                // host activity
                                listener.onDialogOpened(OrderVolumeDialog.this);
                                // The listener is told before the values are saved, so a host that
                                // reads these preferences inside onDialogOpened still sees the old
                                // values.
                                SharedPreferences.Editor editor = preferences.edit();
                                // Commas are stripped before parsing, so "1,000" is saved as 1000.
                                // Empty or non-numeric text is logged and nothing is saved, after the
                                // listener has already been told.
                                try {
                                    editor.putLong("DEFAULT_VOLUME", Long.parseLong(volumeInput.getText().toString().replaceAll("\\,", "")));
                                    editor.putLong("DEFAULT_VOLUME_INCREMENT",Long.parseLong(volumeIncrementInput.getText().toString().replaceAll("\\,", "")));
                                    // Both putLong calls are staged in one editor and written by
                                    // this single synchronous commit, so if the increment fails to
                                    // parse after the volume succeeded, neither value is stored.
                                    editor.commit();
                                } catch (Exception e) {
                                    Utilities.logException(e);
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Send the negative button event back to the
                                // host activity
                                listener.onDialogClosed(OrderVolumeDialog.this);
                            }
                        });

        volumeMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVolumeMinusClick(view);
            }
        });

        volumePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVolumePlusClick(view);
            }
        });

        volumeIncrementMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVolumeIncrementMinusClick(view);
            }
        });

        volumeIncrementPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVolumeIncrementPlusClick(view);
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // volumeInput exists here because the framework creates the dialog, and so runs
        // onCreateDialog, before onStart; focusing it first lets showSoftInput target the volume
        // field.
        volumeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(volumeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Subtracts the step only while the parsed value is above 0, so with a step of 1 a volume of 1
     * goes to 0 and then stays there. Text with commas, a blank field or a number beyond int range
     * fails to parse; it is only logged and the field is left unchanged. Example: "100" becomes
     * "99".
     */
    public void onVolumeMinusClick(View arg0) {
        try {
            int curQntty = Integer.parseInt(volumeInput.getText().toString());
            if (curQntty > 0) {
                volumeInput.setText((curQntty - volumeIncrement) + "");
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Same rule as onVolumeMinusClick, applied to the increment field, so it can be stepped down
     * to 0 but not below.
     */
    public void onVolumeIncrementMinusClick(View arg0) {
        try {
            int curQntty = Integer.parseInt(volumeIncrementInput.getText().toString());
            if (curQntty > 0) {
                volumeIncrementInput.setText((curQntty - volumeIncrement) + "");
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }


    /**
     * Adds the step with no upper limit. "1,000" cannot be parsed here even though OK accepts it,
     * so such a click is logged and ignored.
     */
    public void onVolumePlusClick(View arg0) {
        try {
            int curQntty = Integer.parseInt(volumeInput.getText().toString());
            volumeInput.setText((curQntty + volumeIncrement) + "");
        } catch (Exception e) {
            Utilities.logException(e);
        }

    }

    /**
     * Same as onVolumePlusClick, applied to the increment field.
     */
    public void onVolumeIncrementPlusClick(View arg0) {
        try {
            int curQntty = Integer.parseInt(volumeIncrementInput.getText().toString());
            volumeIncrementInput.setText((curQntty + volumeIncrement) + "");
        } catch (Exception e) {
            Utilities.logException(e);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the host activity implements DialogListener, and the rethrown
            // exception stops the dialog from being attached at all.
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the required interface...
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

}
