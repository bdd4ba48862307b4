/*
 * Declares callbacks for a dialog fragment being opened and closed.
 */
package com.rensatra.tick.Util;

import android.app.DialogFragment;

public interface DialogListener 
{
	public void onDialogOpened(DialogFragment dialog);
	public void onDialogClosed(DialogFragment dialog);
}
