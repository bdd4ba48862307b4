/*
 * Plain container of one public TextView reference for a title, null until a caller assigns it.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

public class TitleHolder
{
	public TextView titleText;
}
