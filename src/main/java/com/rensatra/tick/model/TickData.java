/*
 * Mutable record of one tick's prices, volume, counts and descriptive strings, with every field
 * starting at zero or empty. The five public PriceChange fields start UNCHANGED, and no method
 * here changes them, so callers set them directly. Count, changeValue, changePercent, remark,
 * note, status and label have setters but no getters, so they can only be read through toString.
 */
package com.rensatra.tick.model;

import com.rensatra.tick.Util.PriceChange;

public class TickData {
	/**
	 * Public and writable directly; nothing in this class derives these flags from the price
	 * fields.
	 */
	public PriceChange openState = PriceChange.UNCHANGED;
	public PriceChange highState = PriceChange.UNCHANGED;
	public PriceChange lowState = PriceChange.UNCHANGED;
	public PriceChange closeState = PriceChange.UNCHANGED;
	public PriceChange volumeState = PriceChange.UNCHANGED;
	
	/**
	 * Empty defaults mean getKey and toString print no "null" unless a setter is passed null.
	 */
	String name = "";
	String exchange = "";
	long timestamp = 0;
	double open = 0.0;
	long volume = 0;
	double high = 0.0;
	double low = 0.0;
	double close = 0.0;
	double changeValue = 0.0;
	double changePercent = 0.0;
	
	/**
	 * Separate from name; getKey ignores this field.
	 */
	String symbol = "";
	String remark = "";
	String note = "";
	String status = "";
	String label = "";
	double bid = 0.0;
	double ask = 0.0;
	double last = 0.0;
	long count = 0;
	long total = 0;
	long batch = 0; 
	
	
	
	public String getName() {
		return name;
	}
	public void setOpen(double open){
		this.open = open;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getExchange() {
		return exchange;
	}
	public void setHigh(double high) {
		this.high = high;
	}
	public void setVolume(long volume) {
		this.volume = volume;
	}
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setRemark(String remark){
		this.remark = remark;
	}
	public void setLow(double low) {
		this.low = low;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public double getOpen() {
		return open;
	}
	public void setNote(String note){
		this.note = note;
	}
	public void setClose(double close) {
		this.close = close;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public long getVolume() {
		return volume;
	}
	public void setStatus(String status){
		this.status = status;
	}
	public void setBid(double bid) {
		this.bid = bid;
	}
	public void setBatch(long batch) {
		this.batch = batch;
	}
	public double getHigh() {
		return high;
	}
	public void setLabel(String label){
		this.label = label;
	}
	public void setAsk(double ask) {
		this.ask = ask;
	}
	public double getLow() {
		return low;
	}
	public void setSymbol(String symbol){
		this.symbol = symbol;
	}
	public void setLast(double last) {
		this.last = last;
	}
	public double getClose() {
		return close;
	}
	public void setChangeValue(double changeValue) {
		this.changeValue = changeValue;
	}
	public double getBid() {
		return bid;
	}
	public void setChangePercent(double changePercent) {
		this.changePercent = changePercent;
	}
	public double getAsk() {
		return ask;
	}
	public double getLast() {
		return last;
	}
	public long getTotal() {
		return total;
	}
	public long getBatch() {
		return batch;
	}
	public String getSymbol() {
		return symbol;
	}
	
	/**
	 * Built from name and exchange, e.g. name "ABC" and exchange "XCH" give "ABC:XCH"; two ticks
	 * with the same name and exchange share a key even if their symbols differ.
	 */
	public String getKey() {
		return getName() + ":" + getExchange();
	}
	
	@Override
	public String toString()
	{
		 // Fields are comma-separated in a fixed order that differs from declaration order; for
		 // example, remark and note come between high and low. Doubles print like 0.0, so a fresh
		 // instance starts with " ,  ,  , 0 , 0.0".
		 return symbol +" , "+ name +" , "+ exchange +" , "+ timestamp +" , "+ open +" , "+ volume +" , "+ high +" , "+ remark+" , "+ note +" , "+ low +" , "+ status +" , "+ close +" , "+ label +" , "+ bid+" , "+ ask +" , "+ last+" , "+ count +" , "+ total+" , "+ batch+" , "+ changeValue+" , "+ changePercent; 		
	}
}
