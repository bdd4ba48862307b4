/*
 * Plain container of a TableRow and five TextView references, all public and null until a caller
 * assigns them; the row is kept alongside its cells.
 */
package com.rensatra.tick.holder;

import android.widget.TableRow;
import android.widget.TextView;

public class ItemRowHolder
{
	public TableRow row;
    public TextView timeText;
    public TextView volumeText;
    public TextView priceText;
    public TextView changeText;
    public TextView nameText;
}
