package com.rensatra.tick.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One contract: its code, type, exchange, maturity and date; every field starts empty, so getters
 * never return null unless set to null.
 */
public class TickRecord {
	/**
	 * SimpleDateFormat is not thread-safe, so each record keeps its own instances and one record
	 * should not be formatted from several threads at once.
	 */
	SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy");
	private String contract = "";
	private String type = "";
	private String exchange = "";
	private String maturityMY = "";
	private String maturityDate = "";
	private String rawDate  = "";
	
	public TickRecord()
	{
		
	}
	
	public String getContract() {
		return contract;
	}
	public void setContract(String contract) {
		this.contract = contract;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getExchange() {
		return exchange;
	}
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	public String getMaturityMY() {
		return maturityMY;
	}
	public void setMaturityMY(String maturityMY) {
		this.maturityMY = maturityMY;
	}
	public String getMaturityDate() {
		return maturityDate;
	}
	public void setMaturityDate(String maturityDate) {
		this.maturityDate = maturityDate;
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
	 * Only source for getFormattedDate, the contract's date (the maturity date is separate).
	 */
	public void setRawDate(String rawDate) {
		this.rawDate = rawDate;
	}
	
	@Override
	public String toString()
	{
		// Calls getFormattedDate, so an unparsable raw date prints a stack trace on every
		// toString.
		return getContract() + " " + getType() + " " + getExchange() + " " + getMaturityMY() + " " + getMaturityDate() + " " + getFormattedDate();
	}	
	
	
}
