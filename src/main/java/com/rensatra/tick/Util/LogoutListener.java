/*
 * Declares the callback SessionManager calls when a ping answer says logout.
 */
package com.rensatra.tick.Util;

public interface LogoutListener
{
	public void onLogout();
}
