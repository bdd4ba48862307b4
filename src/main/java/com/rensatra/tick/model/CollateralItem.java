package com.rensatra.tick.model;

/**
 * One collateral row of an account, every figure kept as display text.
 */
public class CollateralItem {
	/**
	 * Figures are already formatted strings, so any sum or comparison needs parsing first.
	 */
	public String scrip;
	public String netQty;
	public String buyTotal;
	public String buyAverage;
	public String sellAverage;
	public String sellTotal;
	public String mtmPrice;
	public String mtmAmount;
	public String transactionAmount;
	public String mtmAmountTotal;
	public String settledProfitLoss;
	public String unsettledProfitLoss;
}
