/*
 * Declares the callback that receives a ping's result text; SessionManager implements it and
 * returns null.
 */
package com.rensatra.tick.Util;

public interface PingResultHandler 
{
    public String onPingResult(String result);
}
