package com.rensatra.tick.model;

/**
 * Price kept as text; the two-argument constructor leaves type and date null.
 */
public class Quote {
	private String type;
	private String date; 
	private String code;
	private String last; 
	
	public Quote()
	{		
	}
	
	public Quote(String code, String last)
	{
		this.code = code;
		this.last = last;		
	}
	
	public String getLast() {
		return last;
	}

	public void setLast(String last) {
		this.last = last;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	public String getCodeAndLast()
	{
		// Joined with ":", e.g. code "ABC" and last "12.5" give "ABC:12.5".
		return code + ":" + last;
	}
	
	@Override
	public String toString()
	{
		return getCode() + " " + getLast() + " " + getType() + " " + getDate();		
	}
}
