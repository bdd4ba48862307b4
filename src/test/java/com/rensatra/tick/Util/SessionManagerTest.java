/*
 * Robolectric tests that start a BrokerServer, log in as C1 and open the Home tab before each
 * test. Most tests then run the app's periodic ping on the main looper's virtual clock. They check
 * how order notifications reach the Messages tab and how a lost session is re-established, asked
 * about, or sent back to the login screen. A lost session is brought about by editing the server's
 * session map or data directly. App state lives in static AppState fields, which several tests set
 * by hand before the ping runs.
 */
package com.rensatra.tick.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Host;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Message.MessageWindowActivity;
import com.rensatra.tick.Profile.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import broker.BrokerServer;
import broker.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest
{
	/**
	 * Set afresh by openHome for every test; main is the intent Host.login returns, from which
	 * Host.tab derives each tab's intent.
	 */
	private BrokerServer server;
	private Intent main;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void openHome() throws Exception
	{
		// Started before Host.login so that the login has a server to answer it.
		server = BrokerServer.start();
		main = Host.login("C1", "secret");
		// setup() takes Home through create, start and resume; the controller is kept so a test
		// can pause it later.
		controller = Robolectric.buildActivity(HomeActivity.class, Host.tab(main, "Home")).setup();
		home = controller.get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Lets the delay before the next ping pass and waits for its answer to show. */
	private static void ping(BooleanSupplier answered)
	{
		// idleFor moves the main looper's clock on by pingDelay so the scheduled ping runs;
		// Host.waitFor then waits for the effect its answer should have.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.pingDelay));
		Host.waitFor(answered);
	}

	/** A log in as C1 on another device, which ends the app's session. */
	private void expireSession()
	{
		server.sessions.remove(AppState.sessionId);
	}

	private static TextView row(ListView list, int position)
	{
		// A null convertView makes the adapter build a fresh row, so the text and background
		// reflect its current data.
		return (TextView) list.getAdapter().getView(position, null, list);
	}

	@Test
	public void orderMessagesReachTheMessagesTabOnceEachNewestFirstColouredByType()
	{
		// The third notification repeats the first, so after the ping ordersByKey holds two
		// entries: the duplicate counts once.
		Session.notify(server, "C1", "10:15:01``NOR``Order 12 accepted");
		Session.notify(server, "C1", "PMEX_ORDER_EXE|7|PMEX order 7 executed|GOLD1OZ-JAN|FIL$1$1850");
		Session.notify(server, "C1", "10:15:01``NOR``Order 12 accepted");
		ping(() -> AppState.ordersByKey.size() == 2);
		MessageWindowActivity messages = Robolectric.buildActivity(MessageWindowActivity.class, Host.tab(main, "Messages")).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.listView);
		// The pipe-separated message came later and sits first, newest first; the backtick one is
		// shown as " time - text", and each row's background follows its type (FIL, NOR).
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("PMEX order 7 executed", row(list, 0).getText().toString());
		assertEquals(" 10:15:01 - Order 12 accepted", row(list, 1).getText().toString());
		assertEquals(messages.getColor(R.color.FIL_background), ((ColorDrawable) row(list, 0).getBackground()).getColor());
		assertEquals(messages.getColor(R.color.NOR_background), ((ColorDrawable) row(list, 1).getBackground()).getColor());

		// The list does not change on its own: the new order shows only after the refresh button
		// is clicked, and then at the top.
		Session.notify(server, "C1", "10:20:00``CXL``Order 12 cancelled");
		ping(() -> AppState.ordersByKey.size() == 3);
		messages.findViewById(R.id.refresh).performClick();
		Host.waitFor(() -> list.getCount() == 3);
		assertEquals(" 10:20:00 - Order 12 cancelled", row(list, 0).getText().toString());
	}

	@Test
	public void lostSessionIsReestablishedFiveTimesThenAsked() throws Exception
	{
		expireSession();
		ping(() -> "Your session has been re-established successfully!".equals(Host.toast()));
		assertTrue(server.sessions.containsKey(AppState.sessionId));
		// With five attempts used and isFirstRun set, the next loss asks the user instead of
		// reconnecting; confirming reconnects and the counter ends at 1.
		AppState.reconnectAttempts = 5;
		AppState.isFirstRun = true;
		expireSession();
		ping(() -> "Your session has been expired!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "Your session has been re-established successfully!".equals(Host.toast()));
		assertTrue(server.sessions.containsKey(AppState.sessionId));
		assertEquals(1, AppState.reconnectAttempts);
	}

	@Test
	public void lostSessionOnAnotherDayReturnsToLogin() throws Exception
	{
		// A stored date that is not today's turns a lost session into a return to login rather
		// than a relogin.
		AppState.currentDate = "01/01/2000";
		expireSession();
		ping(home::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sessionTakenOverHandsOnToTheListenerOnce() throws Exception
	{
		// the user is on another tab, so the ping alone finds the session a login elsewhere took
		controller.pause();
		HttpSender.sendRequest(BrokerServer.BASE_URL + "AndroidLoginServlet?userid=C1&password=secret");
		ping(home::isFinishing);
		assertEquals("Your Session has been expired.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A second ping after the hand-off starts no further activity, so the listener acts once.
		ping(() -> true);
		Host.settle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void refusedReloginReturnsToLogin() throws Exception
	{
		expireSession();
		// Changing this field of the first user row makes the server refuse the relogin.
		server.data.get("user").get(0)[3] = "1";
		ping(home::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reloginTheServerRefusesTakesTheSpinnerDownWithAMessage()
	{
		expireSession();
		// With ReloginServlet gone the relogin request fails; the app shows its generic error
		// toast and dismisses the spinner dialog.
		server.servlets.remove("ReloginServlet");
		ping(() -> "Some error occurred. Please try again later!".equals(Host.toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scripCacheLoadedAgainListsEachScripOnceInItsMarket()
	{
		// Loading the cache a second time must not add duplicates: the REG list's size equals the
		// number of REG scrips in scripList.
		new DatabaseHelper(home).loadScripCache();
		assertEquals(AppState.scripList.stream().filter(scrip -> scrip.getMarket().equals("REG")).count(),
				AppState.scripListsByMarket.get("REG").size());
	}

	@Test
	public void priceFieldRefusesAnEntryThatWouldBreakItsDigitLimits()
	{
		EditText price = new EditText(home);
		// Trace with DecimalInputFilter(9, 2): "12.5" is accepted; appending ".5" would add a
		// second point and is refused; the ten-digit insert would make a twelve-digit whole part
		// and is refused; appending "0" gives "12.50", within two decimals.
		price.setFilters(new InputFilter[] {new DecimalInputFilter(9, 2)});
		price.setText("12.5");
		price.getText().append(".5");
		price.getText().insert(0, "1234567890");
		price.getText().append("0");
		assertEquals("12.50", price.getText().toString());
	}
}
