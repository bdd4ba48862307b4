package com.rensatra.tick.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display row for one tick; every field starts empty, so getters never return null unless set to
 * null.
 */
public class TickRecord {
	/**
	 * SimpleDateFormat is not thread-safe, so each record keeps its own instances and one record
	 * should not be formatted from several threads at once.
	 */
	SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy");
	private String date = "";
	private String time = "";
	private String price = "";
	private String volume = "";
	private String change = "";
	private String rawDate  = "";
	
	public TickRecord()
	{
		
	}
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getVolume() {
		return volume;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
	public String getChange() {
		return change;
	}
	public void setChange(String change) {
		this.change = change;
	}
	
	// Converts the raw yyyy-MM-dd date to dd-MM-yyyy; empty on parse failure
	public String getFormattedDate() {
		String formattedDate = ""; 
		
		try
		{
			// Lenient parsing by default, so an out-of-range input like "2020-13-01" rolls over
			// instead of failing.
			Date result = isoFormat.parse(rawDate);
			formattedDate = displayFormat.format(result);
		  
		}catch(Exception ex){
		  ex.printStackTrace();		  
		}
		
		return formattedDate;
	}

	/**
	 * Only source for getFormattedDate; getDate returns the separate date field.
	 */
	public void setRawDate(String rawDate) {
		this.rawDate = rawDate;
	}
	
	@Override
	public String toString()
	{
		// Calls getFormattedDate, so an unparsable raw date prints a stack trace on every
		// toString.
		return getDate() + " " + getTime() + " " + getPrice() + " " + getVolume() + " " + getChange() + " " + getFormattedDate();
	}	
	
	
}
