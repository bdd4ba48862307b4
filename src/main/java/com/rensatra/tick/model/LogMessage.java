/*
 * Mutable log entry of three strings (time, type and message), each null until set; two methods
 * join them into display text.
 */
package com.rensatra.tick.model;

public class LogMessage {

	private String time;
	private String type;
	private String message; 
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}	
	
	public String getTimeMessage()
	{
		// The type is left out, and fields are joined with ":" and no spaces, e.g. time "10:05"
		// and message "ok" give "10:05:ok"; unset fields print as "null".
		return getTime() + ":" + getMessage();  
	}
	
	@Override
	public String toString() {
		return "Type = "+ getType() + ", Time = " + getTime() + ", Message  = " + getMessage();  
	}
	
}
