/*
 * Robolectric tests drive the Home screen against a local broker server that each test starts and
 * stops, checking the watch list, the indices panel, the row buttons and the logout when the
 * session is taken. Tests log in through Host.login, then open the Home tab with home(), which
 * advances the main looper's clock until the watch list shows the expected scrips with their
 * quotes. The static helpers are shared with other screens' tests. fresh() must run before each
 * test because the state it clears lives in static fields that outlive a single test.
 */
package com.rensatra.tick.Profile;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Host;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import broker.BrokerServer;
import broker.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	private BrokerServer server;

	@Before
	public void start() throws Exception
	{
		server = BrokerServer.start();
		// Without this reset, a watch list, picked scrips, a profile flag or a dialog left by an
		// earlier test would carry into this one.
		fresh();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/**
	 * Home's static state as a new process has it: no watch list or picked scrips, the saved list
	 * unread, and no order dialog (the order screen, not started here, closes the one the order
	 * button opens).
	 */
	public static void fresh()
	{
		AppState.sessionList.clear();
		AppState.scripSearchList.clear();
		HomeActivity.progressDialog = null;
		HomeActivity.profileLoaded = false;
	}

	/** Moves the clock on by the feed's interval until the condition holds. */
	public static void poll(BooleanSupplier condition)
	{
		Host.waitFor(() -> {
			// The clock moves before each check, so every evaluation first lets the feed's timed
			// work due within one marketDelay run, and only then tests the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.marketDelay));
			return condition.getAsBoolean();
		});
	}

	public static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The watch list's scrip codes. */
	static String rows(HomeActivity home)
	{
		ListView list = home.findViewById(android.R.id.list);
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			codes.append(list.getItemAtPosition(i).toString().split(":")[0]).append(' ');
		return codes.toString().trim();
	}

	/** Runs the main looper one task at a time until the condition holds, within two ping delays. */
	static void step(BooleanSupplier condition)
	{
		// SystemClock here is Robolectric's simulated clock, and runOneTask moves it to each
		// task's due time, so the bound is two ping delays of simulated time, not wall time.
		long end = SystemClock.uptimeMillis() + 2 * AppConfig.pingDelay;
		while (!condition.getAsBoolean())
		{
			// Checked before each task, so a condition that never holds fails the test at the
			// deadline instead of looping forever.
			assertTrue(SystemClock.uptimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	static void click(View parent, String label)
	{
		ArrayList<View> found = new ArrayList<>();
		// The match is on text or content description, case-insensitive and by containment, so the
		// label may hit several views and the first is taken; an empty result makes the get below
		// throw.
		parent.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/** Whether the watch list shows these scrips, each with its quote (rows off the screen as they would show). */
	public static boolean shows(HomeActivity home, String rows)
	{
		ListView list = home.findViewById(android.R.id.list);
		// A row still showing "0.00" as its last trade price counts as not yet quoted. Visible
		// rows are read from the list's children, which assumes the list is unscrolled so that
		// child i is row i; rows past them are built fresh from the adapter.
		return rows(home).equals(rows) && IntStream.range(0, list.getCount()).noneMatch(i -> text(i < list.getChildCount()
				? list.getChildAt(i) : list.getAdapter().getView(i, null, list), R.id.homeLastTradePrice).equals("0.00"));
	}

	/** Opens the Home tab and waits for these rows. */
	public static ActivityController<HomeActivity> home(Intent main, String rows)
	{
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, Host.tab(main, "Home")).setup();
		poll(() -> shows(home.get(), rows));
		return home;
	}

	@Test
	public void homeShowsIndicesStatusAndDefaultWatchList()
	{
		HomeActivity home = home(Host.login("C1", "secret"), "ABC OGD XYZ").get();
		ListView list = home.findViewById(android.R.id.list);
		// getView with no recycled view builds a detached row for the third scrip, which works
		// whether or not that row is on screen.
		View xyz = list.getAdapter().getView(2, null, list);
		assertEquals("XYZ Bank Ltd REG 99.25 1.50 (1.49%) 100 99.00 99.50 300 654,321 200 99.80 98.75 101.00",
				String.join(" ", text(xyz, R.id.homeScripName), text(xyz, R.id.homeMarketName), text(xyz, R.id.homeLastTradePrice),
						text(xyz, R.id.homeChange), text(xyz, R.id.homeChangePercentage), text(xyz, R.id.homeBuyVolume),
						text(xyz, R.id.homeBuy), text(xyz, R.id.homeSell), text(xyz, R.id.homeSellVolume),
						text(xyz, R.id.homeTotalTradeVol), text(xyz, R.id.homeLastTradeVolValue), text(xyz, R.id.homeAverageValue),
						text(xyz, R.id.homeLowValue), text(xyz, R.id.homeHighValue)));
		assertEquals(home.getResources().getColor(R.color.pink), ((TextView) xyz.findViewById(R.id.homeChange)).getCurrentTextColor());
		// getCreatedFromResId tells which drawable resource the arrow background was made from.
		assertEquals(R.drawable.downward, shadowOf(xyz.findViewById(R.id.homeArrow).getBackground()).getCreatedFromResId());
		View abc = list.getChildAt(0);
		assertEquals(home.getResources().getColor(R.color.green), ((TextView) abc.findViewById(R.id.homeChange)).getCurrentTextColor());
		assertEquals(R.drawable.upward, shadowOf(abc.findViewById(R.id.homeArrow).getBackground()).getCreatedFromResId());

		View screen = home.getWindow().getDecorView();
		// The indices arrive apart from the watch list, so the screen is polled again until they
		// show.
		poll(() -> text(screen, R.id.indexChange).equals("123.45"));
		assertEquals("45,123.45 250.0m Open", text(screen, R.id.indexValue) + " " + text(screen, R.id.marketVolume) + " " + text(screen, R.id.marketStatus));
		assertEquals(R.drawable.upward, shadowOf(screen.findViewById(R.id.upDown).getBackground()).getCreatedFromResId());
		((Spinner) home.findViewById(R.id.spinnerIndex)).setSelection(1);
		// Runs the spinner's selection callback, and whatever it posts, before the changed index
		// value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("49.75", text(screen, R.id.indexChange));
		assertEquals(home.getResources().getColor(R.color.pink), ((TextView) screen.findViewById(R.id.indexChange)).getCurrentTextColor());
	}

	@Test
	public void crossRemovesScripAndTheSavedListComesBackForItsUserAlone()
	{
		HomeActivity home = home(Host.login("C1", "secret"), "ABC OGD XYZ").get();
		// The second row of the default list is OGD, and its Remove control takes it out of C1's
		// watch list.
		click(((ListView) home.findViewById(android.R.id.list)).getChildAt(1), "Remove");
		poll(() -> rows(home).equals("ABC XYZ"));

		// Another user gets the default list and a database of that user's own, and C1 afterwards
		// gets back the list saved without OGD.
		home(Host.login("S0", "Pass1234"), "ABC OGD XYZ");
		assertTrue(Arrays.asList(home.databaseList()).contains("TradedeskS0"));
		home(Host.login("C1", "secret"), "ABC XYZ");
	}

	@Test
	public void orderAndSettingsButtonsOpenTheirScreens()
	{
		HomeActivity home = home(Host.login("C1", "secret"), "ABC OGD XYZ").get();
		click(((ListView) home.findViewById(android.R.id.list)).getChildAt(1), "Order");
		// getNextStartedActivity removes the intent it returns, so the Settings check that follows
		// sees only its own start.
		Intent order = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("OGD REG", order.getStringExtra("Scrip") + " " + order.getStringExtra("Market"));
		click(home.getWindow().getDecorView(), "Settings");
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedKeepsPollingThroughEndupAndLogsOutWhenTheSessionIsTaken() throws Exception
	{
		Intent main = Host.login("C1", "secret");
		// The real session id is kept aside while the screen starts with "lost", so its first
		// timed requests go out with that id; the real one is put back afterwards to show the feed
		// is still polling.
		String session = AppState.sessionId;
		AppState.sessionId = "lost";
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, Host.tab(main, "Home")).setup();
		HomeActivity home = controller.get();
		View screen = home.getWindow().getDecorView();
		// from here each request is answered in its turn, before the clock runs on
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Runs the timed work due within one indicesResumeDelay, which covers the first requests
		// made with the "lost" id.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.indicesResumeDelay));

		AppState.sessionId = session;
		poll(() -> text(screen, R.id.indexChange).equals("123.45"));

		// a ping has just been answered (it brought an order message), so the next is still waiting when Home's
		// indices poll finds the session taken
		Session.notify(server, "C1", "10:15:01``NOR``Order 12 accepted");
		// Running single tasks stops the run right after the ping that carries the order message
		// is answered, before the next ping goes out.
		step(() -> AppState.lastResponse.contains("Order 12 accepted"));
		// A fresh login for C1 sent straight from the test, which the test relies on to take the
		// session away from the screen.
		HttpSender.sendRequest(BrokerServer.BASE_URL + "AndroidLoginServlet?userid=C1&password=secret");
		step(home::isFinishing);
		// The logout opens the login screen and shows the expiry toast in the app's own layout,
		// read through its toastText view.
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Your Session has been expired.", text(ShadowToast.getLatestToast().getView(), R.id.toastText));

		// the system takes the finished screen down; no second login screen follows
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.pingDelay));
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
