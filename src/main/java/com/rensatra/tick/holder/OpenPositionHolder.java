package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * Caches the cells of one open position row so they are looked up once.
 */
public class OpenPositionHolder
{
	public TextView scripText;
	public TextView netQtyText;
	public TextView buyTotalText;
	public TextView buyAverageText;
	/**
	 * Unlike the collateral row, this row has buy and sell pending cells and no total MTM amount
	 * cell.
	 */
	public TextView buyPendingText;
	public TextView sellTotalText;
	public TextView sellAverageText;
	public TextView sellPendingText;
	public TextView transactionAmountText;
	public TextView mtmPriceText;
	public TextView mtmAmountText;
	public TextView settledProfitLossText;
	public TextView unsettledProfitLossText;
}
