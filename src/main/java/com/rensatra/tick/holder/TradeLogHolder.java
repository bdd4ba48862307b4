/*
 * Holds the views of one trade log row so they are looked up once and reused; besides the cells,
 * each row carries a header row and a separator layout.
 */
package com.rensatra.tick.holder;

import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Caches the views of one trade log row.
 */
public class TradeLogHolder
{
	public TextView scripText;
	public TextView marketText;
	public TextView orderNoText;
	public TextView timeText;
	public TextView volumeText;
	public TextView buyTotalText;
	public TextView buyAverageText;
	public TextView sellTotalText;
	public TextView sellAverageText;
	public TableRow headerLayout;
	public RelativeLayout separatorLayout;
}
