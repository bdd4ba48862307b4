/*
 * Checks the logout tab's two answers against a BrokerServer started and stopped around the test.
 * Host supplies the login and the Home and Logout tab intents. No switches the shared tab host
 * back to Home. Yes ends the server session, hides the tab bar and shows a thank-you summary with
 * the login time. The main looper is then run through two ping intervals to show Home neither
 * finishes nor starts anything once logged out. Finally OK opens the login screen.
 */
package com.rensatra.tick.Logout;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Host;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest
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

	@Test
	public void noGoesHomeYesEndsTheSessionAndThanksThroughTwoPings()
	{
		Intent main = Host.login("C1", "secret");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Host.tab(main, "Home")).setup().get();
		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, Host.tab(main, "Logout")).setup().get();
		// MainTabActivity.tabHost is static; making Logout current here is what the No button's
		// switch back to Home is measured against.
		MainTabActivity.tabHost.setCurrentTabByTag("Logout");
		logout.findViewById(R.id.btnNo).performClick();
		assertEquals("Home", MainTabActivity.tabHost.getCurrentTabTag());

		// The id is saved before Yes because the check that the server dropped it needs the value
		// the server knew.
		String session = AppState.sessionId;
		logout.findViewById(R.id.btnYes).performClick();
		// The test waits until label1Value exists, taking it as the sign the logout answer has
		// been handled.
		Host.waitFor(() -> logout.findViewById(R.id.label1Value) != null);
		assertFalse(server.sessions.containsKey(session));
		assertEquals(View.INVISIBLE, MainTabActivity.tabHost.getTabWidget().getVisibility());
		assertTrue(Host.texts(logout.findViewById(R.id.fragment_place)).contains("Thank you for using Tick 4.5\n"
				+ "TextView: Login time:\nTextView: " + AppState.loginTime + "\nTextView: Logout time:\n"));
		// Each of the two rounds advances the main looper by AppConfig.pingDelay and then settles,
		// so a ping firing after logout gets two chances to act on Home.
		for (int ping = 0; ping < 2; ping++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.pingDelay));
			Host.settle();
		}
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(logout.findViewById(R.id.label1Value).isShown());

		logout.findViewById(R.id.btnLogoutOk).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logout.isFinishing());
	}
}
