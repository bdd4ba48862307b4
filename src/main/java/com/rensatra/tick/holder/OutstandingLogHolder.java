package com.rensatra.tick.holder;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.tick.Component.AutoResizeTextView;

/**
 * Caches the views of one outstanding log row, with its cancel button.
 */
public class OutstandingLogHolder
{
	/**
	 * The scrip cell alone is an AutoResizeTextView, so the row's layout must give it that type.
	 */
	public AutoResizeTextView scripText;
	public TextView marketText;
	public TextView orderNoText;
	public TextView timeText;
	public TextView buyTotalText;
	public TextView sellAverageText;
	public ImageButton cancelButton;
	public RelativeLayout layoutScrip;
}
