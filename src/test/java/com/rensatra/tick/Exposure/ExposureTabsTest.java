/*
 * Drives the Exposure tab against the local broker server after a real login. It covers switching
 * among the exposure, open position and collateral sections, the figures and colours shown, paging
 * by the record count row, error alerts, a session taken by a later login, and a recreated screen.
 * Each test starts a server and logs in before it runs, then builds the tab with open(). The
 * helpers read what a section shows and wait on the main looper until the answers of the
 * background requests appear.
 */
package com.rensatra.tick.Exposure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Host;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExposureTabsTest
{
	private BrokerServer server;
	private Intent intent;
	private ExposureTabsFragmentActivity tab;

	@Before
	public void logIn() throws Exception
	{
		server = BrokerServer.start();
		intent = Host.tab(Host.login("C1", "secret"), "Exposure");
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Opens the tab as a phone shows it, in touch mode (the host is not, and its list then keeps the footer selected). */
	private ActivityController<ExposureTabsFragmentActivity> open()
	{
		// Set before the activity is built, so the mode is already in force when the list is first
		// laid out.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityController<ExposureTabsFragmentActivity> screen = Robolectric.buildActivity(ExposureTabsFragmentActivity.class, intent).setup();
		tab = screen.get();
		return screen;
	}

	private void tap(int button)
	{
		tab.findViewById(button).performClick();
	}

	/** The texts the section shows, one a line. */
	private String shown()
	{
		return Host.texts(tab.findViewById(R.id.fragment_place));
	}

	/** The texts of a list row, counted from the end when negative: the last is the record count. */
	private String row(int position)
	{
		ListView list = (ListView) tab.findViewById(R.id.listView);
		// A negative position counts back from the adapter count, so row(-1) with a count of 17
		// reads position 16. Each row is built fresh with a null convert view.
		return Host.texts(list.getAdapter().getView(position < 0 ? list.getAdapter().getCount() + position : position, null, list));
	}

	private void waitForCount(String count)
	{
		// The list can be absent while a section is still loading, so its existence is checked
		// before its last row is compared with the exact count line.
		Host.waitFor(() -> tab.findViewById(R.id.listView) != null && row(-1).equals("TextView: " + count + "\n"));
	}

	/** The colour of the value beside a label of the exposure figures. */
	private int colour(String label)
	{
		ViewGroup rows = (ViewGroup) tab.findViewById(R.id.linearMain);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			// In each child of linearMain, the first view is the label and the second is the
			// value. The first row whose label matches wins.
			if (((TextView) row.getChildAt(0)).getText().toString().equals(label))
				return ((TextView) row.getChildAt(1)).getCurrentTextColor();
		}
		throw new AssertionError(label + " not shown");
	}

	private int colour(int id)
	{
		return tab.getResources().getColor(id);
	}

	/** Waits for the error alert with no progress spinner left up, checks its message and closes it. */
	private void assertErrorShownAlone()
	{
		Host.waitFor(() -> {
			// The wait passes only once no progress dialog is still showing, so the alert is
			// checked after the loading spinner has gone, not while both are up.
			Dialog latest = ShadowDialog.getLatestDialog();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof ProgressDialog && dialog.isShowing())
					return false;
			return latest instanceof AlertDialog && latest.isShowing();
		});
		assertEquals("You are disconnected from server. Please re-login the App !",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** Checks that the screen holds the section added once and no other. */
	private void assertShownAlone(String section)
	{
		StringWriter dump = new StringWriter();
		tab.getSupportFragmentManager().dump("", null, new PrintWriter(dump), null);
		// Keeps only the block under the dump's Added Fragments header, which ends at the next
		// line that starts without whitespace.
		String added = dump.toString().replaceAll("(?s).*Added Fragments:(.*?)\\n\\S.*", "$1");
		// The first count needs the section's name followed by a brace exactly once. Since every
		// fragment entry contains Fragment{, the second count then rules out any other fragment.
		// The container must also hold a single child view.
		assertEquals(section, 1, added.split(section + "\\{", -1).length - 1);
		assertEquals(1, added.split("Fragment\\{", -1).length - 1);
		assertEquals(1, ((ViewGroup) tab.findViewById(R.id.fragment_place)).getChildCount());
	}

	@Test
	public void sectionsShowOnceEachUnderTheirCaptions()
	{
		// stands for login's positionTitles: the seed's titles equal the layout's own captions, so would hide a fault
		AppState.positionTitles = "Margin Deposits,Positions Held";
		open();
		assertEquals("Positions Held", ((Button) tab.findViewById(R.id.btnOpenPosition)).getText().toString());
		assertEquals("Margin Deposits", ((Button) tab.findViewById(R.id.btnCollateral)).getText().toString());
		// the stand-in holds the open positions' answer until the later sections are shown: a user switching on mid-load
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		server.data.put("openposition", new ArrayList<String[]>(server.data.get("openposition"))
		{
			@Override
			public Iterator<String[]> iterator()
			{
				asked.countDown();
				try
				{
					answer.await();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
				return super.iterator();
			}
		});
		Dialog loading = null;
		// Taps and expected sections go pairwise. After each tap, exactly that section must be the
		// only one added, even while the open positions reply is still held back.
		int[] taps = { R.id.btnExposure, R.id.btnOpenPosition, R.id.btnExposure, R.id.btnCollateral };
		String[] sections = { "ExposureFragment", "OpenPositionFragment", "ExposureFragment", "CollateralFragment" };
		try
		{
			for (int i = 0; i < taps.length; i++)
			{
				tap(taps[i]);
				// A condition that is already true idles the main looper once, so the fragment
				// transaction from the tap has run before the checks.
				Host.waitFor(() -> true);
				if (taps[i] == R.id.btnOpenPosition)
				{
					Host.waitFor(() -> asked.getCount() == 0);
					// The latest dialog, taken once the server has been asked for the open
					// positions, is kept as that request's loading spinner.
					loading = ShadowDialog.getLatestDialog();
				}
				assertShownAlone(sections[i]);
			}
		}
		finally
		{
			// Released in finally so that a failed assertion does not leave the server's reading
			// thread blocked.
			answer.countDown();
		}
		Dialog held = loading;
		// After the held reply is let through, the spinner shown for it must still close, even
		// though its section is no longer on screen.
		Host.waitFor(() -> !held.isShowing());
	}

	@Test
	public void exposureShowsTheAccountsFiguresWithProfitAndLossColoured()
	{
		open();
		Host.waitFor(() -> shown().contains("Exposure Used"));
		// The section starts with the selected account number, followed by label and value pairs;
		// each value ends in three spaces.
		assertTrue(shown(), shown().startsWith("TextView: 1001\nAutoResizeTextView: Cash Balance\nTextView: 10,000.00   \n"));
		// Ten figure rows are expected for the first account.
		assertEquals(10, ((ViewGroup) tab.findViewById(R.id.linearMain)).getChildCount());
		assertEquals(colour(R.color.white), colour("Cash Balance"));
		assertEquals(colour(R.color.green), colour("Realized Profit/Loss"));
		assertEquals(colour(R.color.red), colour("Unrealized Profit/Loss"));
		((Spinner) tab.findViewById(R.id.spinnerAccount)).setSelection(1);
		// Choosing the second account reloads the figures, and the wait ends when its cash balance
		// of 4,000.00 shows.
		Host.waitFor(() -> shown().contains("4,000.00"));
		// The second account shows fewer rows, and its unrealized value of zero is white rather
		// than green or red.
		assertEquals("TextView: 1002\nAutoResizeTextView: Cash Balance\nTextView: 4,000.00   \nAutoResizeTextView: Margin Used\n"
				+ "TextView: 0.00   \nTextView: \nAutoResizeTextView: Unrealized Profit/Loss\nTextView: 0.00   \nTextView: \n", shown());
		assertEquals(colour(R.color.white), colour("Unrealized Profit/Loss"));
	}

	@Test
	public void openPositionsPageByTheRecordCount()
	{
		open();
		tap(R.id.btnOpenPosition);
		// The first load shows 15 of the 16 records.
		waitForCount("15 of 16 Records.");
		assertEquals("TextView: ABC\nTextView: 100\nTextView: 150\nTextView: 10.50\nTextView: 10\nTextView: 50\nTextView: 11.00\n"
				+ "TextView: 5\nTextView: 1,575.00\nTextView: 10.75\nTextView: 1,075.00\nTextView: 25.00\nTextView: -12.50\n", row(0));
		ListView list = (ListView) tab.findViewById(R.id.listView);
		// Selecting the last row scrolls to the end of the list, which is expected to bring the
		// 16th record.
		list.setSelection(list.getCount() - 1);
		waitForCount("16 of 16 Records.");
		assertTrue(row(15), row(15).startsWith("TextView: ABC-JAN\nTextView: 125\n"));
		// Refresh is expected to go back to the first 15 records.
		tap(R.id.btnRefresh);
		waitForCount("15 of 16 Records.");
		((Spinner) tab.findViewById(R.id.spinnerAccount)).setSelection(1);
		waitForCount("1 of 1 Records.");
		assertTrue(row(0), row(0).startsWith("TextView: OGD\nTextView: 10\n"));
	}

	@Test
	public void collateralShowsEveryColumnPerAccount()
	{
		open();
		tap(R.id.btnCollateral);
		waitForCount("2 of 2 Records.");
		assertEquals("TextView: ABC\nTextView: 100\nTextView: 150\nTextView: 10.50\nTextView: 50\nTextView: 11.00\n"
				+ "TextView: 1,575.00\nTextView: 10.75\nTextView: 1,075.00\nTextView: 2,000.00\nTextView: 25.00\nTextView: -12.50\n", row(0));
		((Spinner) tab.findViewById(R.id.spinnerAccount)).setSelection(1);
		// An account with no collateral shows the singular form, 0 Record.
		waitForCount("0 Record.");
	}

	@Test
	public void errorAnswersLeaveNoSpinnerUpAndRefreshRecovers()
	{
		String session = AppState.sessionId;
		// S0 is a session id the server is expected to refuse, so each request of the tab fails
		// until the real id is put back.
		AppState.sessionId = "S0";
		open();
		assertErrorShownAlone();
		// After the failure only the account number is left in the section, with no figures.
		assertEquals("TextView: 1001\n", shown());
		AppState.sessionId = session;
		tap(R.id.btnRefresh);
		Host.waitFor(() -> shown().contains("Exposure Used"));
		AppState.sessionId = "S0";
		tap(R.id.btnOpenPosition);
		assertErrorShownAlone();
		tap(R.id.btnCollateral);
		assertErrorShownAlone();
		AppState.sessionId = session;
		tap(R.id.btnRefresh);
		waitForCount("2 of 2 Records.");
	}

	@Test
	public void aSessionALaterLoginTookGoesBackToLoginWithNoAlertLeft() throws Exception
	{
		open();
		Host.waitFor(() -> shown().contains("Exposure Used"));
		// The same user logs in again from outside the screen, so the tab's next request is
		// expected to be turned away.
		HttpSender.sendRequest(BrokerServer.BASE_URL + "AndroidLoginServlet?userid=C1&password=secret");
		tap(R.id.btnCollateral);
		// The tab is expected to finish and start the login screen, with no dialog left showing.
		Host.waitFor(tab::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void aRecreatedScreenShowsOneSectionAndSwitchesCleanly()
	{
		ActivityController<ExposureTabsFragmentActivity> screen = open();
		tap(R.id.btnCollateral);
		waitForCount("2 of 2 Records.");
		// Recreating the screen while collateral is shown must bring back only the exposure
		// section, not a restored collateral fragment beside it.
		tab = screen.recreate().get();
		Host.waitFor(() -> shown().contains("Exposure Used"));
		assertShownAlone("ExposureFragment");
		tap(R.id.btnOpenPosition);
		Host.waitFor(() -> true);
		assertShownAlone("OpenPositionFragment");
	}
}
