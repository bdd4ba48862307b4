/*
 * Checks the main screen's tabs after a real login against the local broker server: which tags
 * exist, in what order, which activity each opens, and that each of those activities starts. The
 * tabs are read from the shadow TabHost rather than opened, because the host records each tab's
 * intent instead of starting it. The server is started before each test and stopped after it, so a
 * test's edits to the server's data do not carry over.
 */
package com.rensatra.tick.Component;

import android.app.Activity;
import android.content.Intent;

import com.rensatra.tick.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest
{
	private BrokerServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BrokerServer.start();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Opens the main screen the login gave and returns its tabs' intents in the tabs' order. */
	private static List<Intent> tabs(Intent main)
	{
		Host.tab(main, "Home");
		List<Intent> tabs = new ArrayList<>();
		// Steps through tab indexes until getCurrentTabTag returns null, which ends the walk. Each
		// tab's intent gets its tag as an extra so that names() can print the tag with it.
		for (int i = 0; ; i++)
		{
			MainTabActivity.tabHost.setCurrentTab(i);
			String tag = MainTabActivity.tabHost.getCurrentTabTag();
			if (tag == null)
				return tabs;
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(MainTabActivity.tabHost).getSpecByTag(tag));
			tabs.add(spec.getContentAsIntent().putExtra("tag", tag));
		}
	}

	private static String names(List<Intent> tabs)
	{
		StringBuilder names = new StringBuilder();
		for (Intent tab : tabs)
			names.append(tab.getStringExtra("tag")).append(':').append(tab.getComponent().getClassName().replaceAll(".*\\.", "")).append(' ');
		return names.toString().trim();
	}

	@Test
	public void tabsOpenTheirScreensInOrder() throws Exception
	{
		List<Intent> tabs = tabs(Host.login("C1", "secret"));
		assertEquals("Home:HomeActivity Watches:TopMoverActivity Exposure:ExposureTabsFragmentActivity Logs:LogsActivity "
				+ "Indices:IndicesActivity MBO:MboActivity MBP:MbpActivity Messages:MessageWindowActivity Logout:LogoutActivity", names(tabs));
		for (Intent tab : tabs)
		{
			// Each tab's own intent is started through setup(), so a screen that throws while
			// being created fails the test.
			Activity screen = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
			assertEquals(tab.getComponent().getClassName(), screen.getClass().getName());
		}
	}

	@Test
	public void withoutMarketDepthThereIsNoMboOrMbp()
	{
		// Column 8 of the first settings row is set to isAllowMBOMBPNo, which should drop the MBO
		// and MBP tabs and leave the other seven in the same order.
		server.data.get("settings").get(0)[8] = "isAllowMBOMBPNo";
		assertEquals("Home:HomeActivity Watches:TopMoverActivity Exposure:ExposureTabsFragmentActivity Logs:LogsActivity "
				+ "Indices:IndicesActivity Messages:MessageWindowActivity Logout:LogoutActivity", names(tabs(Host.login("C1", "secret"))));
	}
}
