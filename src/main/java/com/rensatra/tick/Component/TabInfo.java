/*
 * Holds one tab's tag, class, argument Bundle and Fragment; the constructor leaves fragment null
 * for later assignment.
 */
package com.rensatra.tick.Component;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo {
	 public String tag;
	    public Class clazz;
	    public Bundle args;
	    public Fragment fragment;
	    public TabInfo(String tag, Class clazz, Bundle args) {
	        this.tag = tag;
	        this.clazz = clazz;
	        this.args = args;
	    }
}
