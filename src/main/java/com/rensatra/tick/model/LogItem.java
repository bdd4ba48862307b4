package com.rensatra.tick.model;

/**
 * One row of a consolidated (per scrip and side) trade or outstanding log, kept as display text.
 */
public class LogItem {
	public String market;
	public String scrip;
	public String side;
	/**
	 * Like every field, average, totalVolume and totalValue are text and need parsing before
	 * arithmetic.
	 */
	public String average;
	public String totalVolume;
	public String totalValue;
}
