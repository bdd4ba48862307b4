/*
 * Callback that receives one string outcome from asynchronous work.
 */
package com.rensatra.tick.Util;

public interface ResultCallback {

	void onResult(String data);

}
