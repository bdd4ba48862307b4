package com.rensatra.tick.model;

/**
 * One row of the trade log or the outstanding log, every field kept as display text.
 */
public class OrderRecord {
	public String scrip;
	public String market;
	public String orderNo;
	public String time;
	public String volume;
	public String buyTotal;
	public String buyAverage;
	public String sellTotal;
	public String sellAverage;
	/**
	 * Neither buySell nor eighthColumn has a matching cell in TradeLogHolder or
	 * OutstandingLogHolder.
	 */
	public String buySell;
	public String eighthColumn;
}
