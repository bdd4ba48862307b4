/*
 * Mutable pair of strings; the no-argument constructor leaves both null.
 */
package com.rensatra.tick.model;

public class Pair {
	String first;
	String second;
	
	public Pair()
	{		
	}
	
	public Pair(String first, String second)
	{
		this.first = first;
		this.second = second;
	}
	
	public String getFirst() {
		return first;
	}
	public void setFirst(String first) {
		this.first = first;
	}
	public String getSecond() {
		return second;
	}
	public void setSecond(String second) {
		this.second = second;
	}
	
	@Override
	public String toString()
	{
		// Separator is " , ", so new Pair() prints "null , null" and new Pair("a", "b") prints "a
		// , b".
		return first + " , " + second; 
	}
}
