package com.rensatra.tick.model;

/**
 * One open position of an account, every figure kept as display text.
 */
public class OpenPosition {
	public String scrip;
	public String netQty;
	public String buyTotal;
	public String buyAverage;
	/**
	 * Pending quantities exist only here; CollateralItem has mtmAmountTotal instead.
	 */
	public String buyPending;
	public String sellTotal;
	public String sellAverage;
	public String sellPending;
	public String transactionAmount;
	public String mtmPrice;
	public String mtmAmount;
	public String settledProfitLoss;
	public String unsettledProfitLoss;
}
