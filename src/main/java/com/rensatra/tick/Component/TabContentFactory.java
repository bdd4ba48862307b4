package com.rensatra.tick.Component;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view; the tab's fragment is shown in a container of its own.
 */
public class TabContentFactory implements TabHost.TabContentFactory {

	Context context;

	public TabContentFactory(Context _context) {

		this.context = _context;
	}

	@Override
	public View createTabContent(String tag) {
		// Every tag gets a new blank View built from the stored context.
		return new View(context);
	}
}
