package com.rensatra.tick.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the views of one index row so they are looked up once.
 */
public class IndicesViewHolder
{
	/**
	 * Every field is a text view of the row except arrow, the single image.
	 */
	public TextView indexName;
	public TextView index;
	public TextView indexChange;
	public TextView indexChangePercentage;
	public TextView volume;
	public TextView value;
	public TextView high;
	public TextView highChange;
	public TextView highChangePercentage;
	public TextView low;
	public TextView lowChange;
	public TextView lowChangePercentage;
	public ImageView arrow;
}
