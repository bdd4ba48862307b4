/*
 * Exercises the four log screens (trade, outstanding, consolidated trade and consolidated
 * outstanding) against a BrokerServer, after logging in as C1. Setup turns on touch mode and
 * builds the Logs tab intent. The helpers read a log's ListView through its adapter: the last item
 * is the record-count footer, and earlier items are flattened into '|'-separated rows. A local
 * waitFor advances the main looper by 20 ms on every check, so layouts and delayed posts complete
 * while waiting. Tests cover opening from the hub, paging on scroll, reloading per account,
 * overlapping refreshes, side and scrip filters, the cancel link and a lost session.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Order.CancelActivity;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogsTest
{
	/**
	 * The order matches the hub's entries and the per-log expectation arrays, which the tests
	 * index by the same i.
	 */
	private static final List<Class<? extends Activity>> LOGS = Arrays.asList(TradeLogActivity.class,
			OutstandingLogActivity.class, ConsolidateTradeLogActivity.class, ConsolidateOutstandingLogActivity.class);

	private BrokerServer server;
	private Intent logs;

	@Before
	public void logIn() throws Exception
	{
		server = BrokerServer.start();
		// as on a phone: the list shows its first rows, not its selected footer
		new Instrumentation().setInTouchMode(true);
		// Host.login yields the main intent and Host.tab derives the Logs tab's intent from it;
		// the log screens are built on this session.
		logs = Host.tab(Host.login("C1", "secret"), "Logs");
	}

	@After
	public void stopServer()
	{
		// Touch mode is global Instrumentation state, so it is set back here so it does not carry
		// into other tests.
		new Instrumentation().setInTouchMode(false);
		server.stop();
	}

	/** Waits as Host.waitFor does, letting the main looper's clock run on so that views lay out. */
	private static void waitFor(BooleanSupplier condition)
	{
		Host.waitFor(() -> {
			// Idling before each check advances virtual time, so a condition that depends on a
			// delayed post is eventually met.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	private static ListView list(Activity log)
	{
		return (ListView) log.findViewById(R.id.listView);
	}

	/** The record count under the list. */
	private static String footer(Activity log)
	{
		ListView list = list(log);
		// The footer is the adapter's last item, inflated fresh at count − 1. The 'TextView: '
		// prefixes from Host.texts are stripped, leaving text such as '15 of 17 Records.'.
		return Host.texts(list.getAdapter().getView(list.getCount() - 1, null, list)).replace("TextView: ", "").trim();
	}

	/** Opens a log and waits for its first page. */
	private static Activity open(Class<? extends Activity> type)
	{
		Activity log = Robolectric.buildActivity(type).setup().get();
		// The wait ends once the footer ends with 'Records.'; the '0 Record.' text shown during a
		// load does not match.
		waitFor(() -> footer(log).endsWith("Records."));
		return log;
	}

	private static void press(Activity log, String button)
	{
		ArrayList<View> found = new ArrayList<>();
		// Views are found by their visible text anywhere in the window and the first match is
		// clicked; a label that is not shown makes get(0) throw.
		log.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The texts a row of the list shows, '|'-separated. */
	private static String row(Activity log, int position)
	{
		ListView list = list(log);
		// Each 'Type: ' prefix at the start of a line is removed and line breaks become '|', so a
		// trade row reads 'ABC|REG|5001|…' in the order its views lay out.
		return Host.texts(list.getAdapter().getView(position, null, list)).replaceAll("(?m)^\\w+: ", "").trim()
				.replace('\n', '|');
	}

	@Test
	public void logsTabOpensEachLogListingEveryColumn()
	{
		Activity hub = Robolectric.buildActivity(LogsActivity.class, logs).setup().get();
		// Two entries are text views and two are images, so the hub opens a log from either kind.
		int[] entries = { R.id.txtTradeLog, R.id.imgOutstandingLog, R.id.txtConsTradeLog, R.id.imgConsOutLog };
		// Trade rows carry nine fields, outstanding rows six and consolidated rows five.
		String[] firstRows = { "ABC|REG|5001|09:31:00|50|50|101.50|0|0.00", "ABC|REG|5001|09:30:00|500|101.50",
				"ABC|REG|101.25|500|50,625.00", "ABC|REG|101.50|500|50,750.00" };
		String[] footers = { "15 of 17 Records.", "3 of 3 Records.", "3 of 3 Records.", "3 of 3 Records." };
		for (int i = 0; i < 4; i++)
		{
			hub.findViewById(entries[i]).performClick();
			// The hub's click is only checked by the intent it records; the log itself is built
			// separately with open so the test can wait for it.
			Intent started = shadowOf(hub).getNextStartedActivity();
			assertEquals(LOGS.get(i).getName(), started.getComponent().getClassName());
			Activity log = open(LOGS.get(i));
			assertEquals(footers[i], footer(log));
			assertEquals(firstRows[i], row(log, 0));
		}
	}

	@Test
	public void tradeLogPagesOnScrollAndReloadsPerAccount()
	{
		Activity log = open(TradeLogActivity.class);
		assertEquals("15 of 17 Records.", footer(log));
		assertEquals(log.getColor(R.color.buy), ((ColorDrawable) list(log).getAdapter().getView(0, null, list(log))
				.findViewById(R.id.layoutHeader).getBackground()).getColor());
		// Selecting the last item, the footer, stands for scrolling to the end and loads the next
		// page: 15 of 17 becomes 17 of 17.
		list(log).setSelection(list(log).getCount() - 1);
		waitFor(() -> footer(log).equals("17 of 17 Records."));
		assertEquals("XYZ|REG|5002|09:46:00|50|0|0.00|300|20.00", row(log, 15));
		assertEquals("ABC-JAN|FUT|5003|09:51:00|100|100|105.00|0|0.00", row(log, 16));

		// setSelection(int) also calls the listener at once under Robolectric, on top of the framework's own
		// notification after layout; this form leaves only the latter, as a pick on a phone
		((Spinner) log.findViewById(R.id.spinnerAccount)).setSelection(1, false);
		// The account at position 1 has a single trade.
		waitFor(() -> footer(log).equals("1 of 1 Records."));
		assertEquals("OGD|REG|5006|10:21:00|100|100|54.00|0|0.00", row(log, 0));
		press(log, "Refresh");
		// Refresh clears the list first, so right after the press the footer reads '0 Record.',
		// before the new answer arrives.
		assertEquals("0 Record.", footer(log));
		waitFor(() -> footer(log).equals("1 of 1 Records."));
		press(log, "Back");
		assertTrue(log.isFinishing());
	}

	@Test
	public void aReloadDropsTheAnswerToTheRequestItReplaced()
	{
		String[] footers = { "15 of 17 Records.", "3 of 3 Records.", "3 of 3 Records.", "3 of 3 Records." };
		for (int i = 0; i < 4; i++)
		{
			Activity log = open(LOGS.get(i));
			// the second reload comes while the first one's request is still under way
			press(log, "Refresh");
			press(log, "Refresh");
			// After settling, the footer must show the same counts as a single load, not a doubled
			// or stale list.
			Host.settle();
			assertEquals(footers[i], footer(log));
		}
	}

	@Test
	public void filtersKeepTheChosenSideAndScrip()
	{
		String[] sells = { "5 of 17 Records.", "1 of 3 Records.", "1 of 3 Records.", "1 of 3 Records." };
		String[] abcs = { "10 of 17 Records.", "2 of 3 Records.", "2 of 3 Records.", "2 of 3 Records." };
		for (int i = 0; i < 4; i++)
		{
			Activity log = open(LOGS.get(i));
			Spinner type = (Spinner) log.findViewById(R.id.spinnerType);
			// Position 2 selects sells: 5 of the 17 trades, or 1 of 3 in the other logs. The first
			// sell row is XYZ in the even-numbered logs and OGD in the odd ones.
			type.setSelection(2);
			// A condition that already holds still idles the main looper once, which is enough for
			// the filter to apply.
			waitFor(() -> true);
			assertEquals(sells[i], footer(log));
			assertTrue(row(log, 0).contains(i % 2 == 0 ? "XYZ" : "OGD"));
			// The side goes back to all before the scrip filter, so the scrip counts are not cut
			// down by the earlier sell filter.
			type.setSelection(0);
			AutoCompleteTextView scrip = (AutoCompleteTextView) log.findViewById(R.id.autoCompleteScrip);
			scrip.setText("abc");
			// The key-up follows setText, and lower-case 'abc' matches 10 of 17 trades, so the
			// scrip match ignores case.
			scrip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C));
			waitFor(() -> true);
			assertEquals(abcs[i], footer(log));
		}
	}

	@Test
	public void aFilterHoldsOnTheNextPage()
	{
		Activity log = open(TradeLogActivity.class);
		((Spinner) log.findViewById(R.id.spinnerType)).setSelection(2);
		waitFor(() -> footer(log).equals("5 of 17 Records."));
		list(log).setSelection(list(log).getCount() - 1);
		// The next page brings one more sell, so 5 becomes 6 of 17 and row 5 is the new XYZ sell;
		// the filter also applies to appended rows.
		waitFor(() -> footer(log).equals("6 of 17 Records."));
		assertEquals("XYZ|REG|5002|09:46:00|50|0|0.00|300|20.00", row(log, 5));
	}

	@Test
	public void outstandingCancelOpensCancelWithItsOrderNumber()
	{
		Activity log = open(OutstandingLogActivity.class);
		// The row is inflated through the adapter and its cancel button clicked; the started
		// intent carries that row's order number, 5001.
		list(log).getAdapter().getView(0, null, list(log)).findViewById(R.id.btnCancel).performClick();
		Intent cancel = shadowOf(log).getNextStartedActivity();
		assertEquals(CancelActivity.class.getName(), cancel.getComponent().getClassName());
		assertEquals("5001", cancel.getStringExtra("OrderNumber"));
		// after a filter the list is rebuilt; its rows still open the cancel screen
		((Spinner) log.findViewById(R.id.spinnerType)).setSelection(2);
		waitFor(() -> footer(log).equals("1 of 3 Records."));
		// After the filter, a different view in the row, txtSellAverage, opens the cancel screen
		// for the filtered row's order, 5004.
		list(log).getAdapter().getView(0, null, list(log)).findViewById(R.id.txtSellAverage).performClick();
		assertEquals("5004", shadowOf(log).getNextStartedActivity().getStringExtra("OrderNumber"));
	}

	@Test
	public void lostSessionShowsItsMessageAndTakesTheSpinnerDown()
	{
		// An unknown session id makes each log's first request come back with the disconnect
		// message.
		AppState.sessionId = "gone";
		for (Class<? extends Activity> type : LOGS)
		{
			Activity log = Robolectric.buildActivity(type).setup().get();
			// The alert must also be showing, because the previous log's alert stays recorded as
			// latest after it was dismissed.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals("You are disconnected from server. Please re-login the App !",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// No progress dialog may still be showing; the log's class name is the failure message
			// that tells which screen left one up.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				assertFalse(type.getSimpleName(), dialog instanceof ProgressDialog && dialog.isShowing());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// Dismissing and finishing each screen leaves the next round's checks to see only its
			// own dialogs showing.
			log.finish();
		}
	}
}
