/*
 * Hosts the app's main screen as a tab bar whose tabs each launch a separate Activity. onCreate
 * sets the layout and starts LoadTabsTask on the thread pool. The task fetches the TabHost,
 * records the screen size and builds every Intent and TabSpec in the background, then posts the
 * addTab calls to the UI thread. Two optional tabs depend on AppConfig.isMBOMBPAllowed. The public
 * static tabHost and screenSize stay null until the task has run.
 */
package com.rensatra.tick.Component;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Exposure.ExposureTabsFragmentActivity;
import com.rensatra.tick.Indices.IndicesActivity;
import com.rensatra.tick.Logout.LogoutActivity;
import com.rensatra.tick.Logs.LogsActivity;
import com.rensatra.tick.Mbo.MboActivity;
import com.rensatra.tick.Mbp.MbpActivity;
import com.rensatra.tick.Message.MessageWindowActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.Watches.TopMoverActivity;

public class MainTabActivity extends TabActivity {
	public static TabHost tabHost;
	public static Point screenSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		// THREAD_POOL_EXECUTOR lets this task start at once rather than queue behind other
		// AsyncTasks on the default serial executor.
		new LoadTabsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; every other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class LoadTabsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the pool thread; only the addTab calls, which change the view tree, are moved to
		 * the UI thread.
		 */
		protected Void loadTabs(Void... params) {
			// Names the pool thread so this work can be told apart in thread listings.
			Thread.currentThread().setName("Main Tab Loading Tabs");
			tabHost = getTabHost();

			// setup() must be called before tabs are added
			tabHost.setup();

			// Point size of the screen.
			MainTabActivity.screenSize = new Point();
			// getSize fills the Point in place with the display's width and height in pixels.
			getWindowManager().getDefaultDisplay().getSize(MainTabActivity.screenSize);

			// Create intent to launch an Activity for each tab
			Intent homeIntent = new Intent().setClass(MainTabActivity.this, HomeActivity.class);
			Intent indicesIntent = new Intent().setClass(MainTabActivity.this, IndicesActivity.class);
			Intent logoutIntent = new Intent().setClass(MainTabActivity.this, LogoutActivity.class);
			Intent topMoverIntent = new Intent().setClass(MainTabActivity.this, TopMoverActivity.class);
			Intent logsIntent = new Intent().setClass(MainTabActivity.this, LogsActivity.class);
			Intent exposureIntent = new Intent().setClass(MainTabActivity.this, ExposureTabsFragmentActivity.class);
			Intent messageIntent = new Intent().setClass(MainTabActivity.this, MessageWindowActivity.class);
			Intent mboIntent = new Intent().setClass(MainTabActivity.this, MboActivity.class);
			Intent mbpIntent = new Intent().setClass(MainTabActivity.this, MbpActivity.class);
			
			// Initialize a TabSpec for each tab; they are added to the TabHost on the UI thread
			final TabHost.TabSpec homeTab = tabHost.newTabSpec("Home").setIndicator("Home").setContent(homeIntent);
			final TabHost.TabSpec watchesTab = tabHost.newTabSpec("Watches").setIndicator("Watches").setContent(topMoverIntent);
			final TabHost.TabSpec indicesTab = tabHost.newTabSpec("Indices").setIndicator("Indices").setContent(indicesIntent);
			final TabHost.TabSpec logsTab = tabHost.newTabSpec("Logs").setIndicator("Logs").setContent(logsIntent);
			final TabHost.TabSpec exposureTab = tabHost.newTabSpec("Exposure").setIndicator("Exposure").setContent(exposureIntent);
			final TabHost.TabSpec messagesTab = tabHost.newTabSpec("Messages").setIndicator("Messages").setContent(messageIntent);
			final TabHost.TabSpec logoutTab = tabHost.newTabSpec("Logout").setIndicator("Logout").setContent(logoutIntent);
			final TabHost.TabSpec mboTab = tabHost.newTabSpec("MBO").setIndicator("MBO").setContent(mboIntent);
			final TabHost.TabSpec mbpTab = tabHost.newTabSpec("MBP").setIndicator("MBP").setContent(mbpIntent);
			
			// Tab order is set by the addTab sequence, not by the spec declarations above: Home,
			// Watches, Exposure, Logs, Indices, then MBO and MBP when allowed, then Messages and
			// Logout. That gives 9 tabs with MBO/MBP and 7 without.
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tabHost.addTab(homeTab);
						tabHost.addTab(watchesTab);
						tabHost.addTab(exposureTab);
						tabHost.addTab(logsTab);
						tabHost.addTab(indicesTab);
						if (AppConfig.isMBOMBPAllowed) {
						tabHost.addTab(mboTab);
						tabHost.addTab(mbpTab);
						}
						tabHost.addTab(messagesTab);
						tabHost.addTab(logoutTab);
					}
				});
			} catch (Exception e) {
				Utilities.logException(e);
			}
			return null;
		}

		/**
		 * Delegates to loadTabs; onPostExecute is not overridden, so nothing runs after the tabs
		 * are posted.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			return loadTabs(params);
		}

	}
}
