/*
 * Plain container of one public TextView reference for a value, null until a caller assigns it.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

public class ValueHolder
{
	public TextView valueText;
}
