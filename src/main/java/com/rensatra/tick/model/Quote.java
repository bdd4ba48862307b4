package com.rensatra.tick.model;

/**
 * A scrip: its code, market, name and sector; the two-argument constructor leaves name and sector null.
 */
public class Quote {
	private String name;
	private String sector; 
	private String code;
	private String market; 
	
	public Quote()
	{		
	}
	
	public Quote(String code, String market)
	{
		this.code = code;
		this.market = market;		
	}
	
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSector() {
		return sector;
	}
	public void setSector(String sector) {
		this.sector = sector;
	}
	
	public String getCodeAndMarket()
	{
		// Joined with ":", e.g. code "ABC" and market "REG" give "ABC:REG".
		return code + ":" + market;
	}
	
	@Override
	public String toString()
	{
		return getCode() + " " + getMarket() + " " + getName() + " " + getSector();		
	}
}
