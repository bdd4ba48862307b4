/*
 * Plain holder of one index's figures as strings: the full constructor fills every field and the
 * getters read them back, with nothing parsed, checked or converted.
 */
package com.rensatra.tick.model;

/**
 * One market index snapshot (KSE100, KSE30, KMI30, ALLSHR), every figure kept as text.
 */
public class IndexData {
	private String code;
	private String index;
	private String change;
	private String lowChange;
	private String low;
	private String highChange;
	private String high;
	private String volume;
	private String value;
	
	public IndexData()
	{
	}
	
	public IndexData(String code, String index, String change, String lowChange, String low,
			String highChange, String high, String volume, String value)
	{
		this.code = code;
		this.index = index;
		this.change = change;
		this.lowChange = lowChange;
		this.low = low;
		this.highChange = highChange;
		this.high = high;
		this.volume = volume;
		this.value = value;
	}
	
	/**
	 * getKey, getCode and getName all return the same code field, so the code serves as the key
	 * and as the shown name.
	 */
	public String getKey() {
		return code;
	}
	public String getCode() {
		return code;
	}
	public String getName() {
		return code;
	}
	public String getIndex() {
		return index;
	}
	public String getChange() {
		return change;
	}
	public String getLowChange() {
		return lowChange;
	}
	public String getLow() {
		return low;
	}
	public String getHighChange() {
		return highChange;
	}
	public String getHigh() {
		return high;
	}
	public String getVolume() {
		return volume;
	}
	/**
	 * Returns the volume text exactly as stored; nothing here scales it to millions.
	 */
	public String getVolumeInMillions() {
		return volume;
	}
	public String getValue() {
		return value;
	}
}
