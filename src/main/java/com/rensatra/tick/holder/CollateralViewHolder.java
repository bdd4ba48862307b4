package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * Caches the cells of one collateral row so they are looked up once.
 */
public class CollateralViewHolder
{
	/**
	 * Nothing here assigns these fields, so each stays null until the code building the row sets
	 * it.
	 */
	public TextView scripText;
	public TextView netQtyText;
	public TextView buyTotalText;
	public TextView buyAverageText;
	public TextView sellAverageText;
	public TextView sellTotalText;
	public TextView mtmPriceText;
	public TextView mtmAmountText;
	public TextView transactionAmountText;
	public TextView mtmAmountTotalText;
	public TextView settledProfitLossText;
	public TextView unsettledProfitLossText;
}
