/*
 * Plain container of one public TextView reference for a label, null until a caller assigns it.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

public class LabelHolder
{
	public TextView labelText;
}
