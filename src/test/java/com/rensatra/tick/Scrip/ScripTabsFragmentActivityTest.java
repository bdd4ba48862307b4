/*
 * Robolectric tests cover the scrip picker, with its All, market, sector and contract tabs,
 * against a local broker server started and stopped around each test. Helpers switch tabs through
 * the activity's static tabHost, read list rows, type into search boxes and open a market or
 * sector sub-screen fragment by tapping a row. Each test logs in first. Home's static state is
 * reset the same way as in Home's tests, so scrips picked in one test do not show up in the next.
 */
package com.rensatra.tick.Scrip;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Profile.HomeActivityTest;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.model.Quote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScripTabsFragmentActivityTest
{
	private BrokerServer server;

	@Before
	public void start() throws Exception
	{
		server = BrokerServer.start();
		HomeActivityTest.fresh();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** The list's rows: "CODE:MARKET" for scrips, else the names. */
	private static String listed(ListView list)
	{
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
		{
			Object item = list.getItemAtPosition(i);
			rows.append(item instanceof Quote ? ((Quote) item).getCodeAndMarket() : item).append(' ');
		}
		return rows.toString().trim();
	}

	private static void tab(String tag)
	{
		// The tab host is reached through a static field, not through an activity instance; idling
		// the looper lets the new tab's content be built before its list is read.
		ScripTabsFragmentActivity.tabHost.setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a search box and waits for the list to show these rows. */
	private static void search(View parent, int box, ListView list, String text, String rows)
	{
		((EditText) parent.findViewById(box)).setText(text);
		// Filtering follows the text change and may not be done when setText returns, hence the
		// wait on the rows.
		Host.waitFor(() -> listed(list).equals(rows));
	}

	/** Taps a row of a list and returns the list of the sub-screen it opens. */
	private static View pick(ScripTabsFragmentActivity tabs, ListView list, int row, String tag)
	{
		// The row view is built fresh from the adapter, and the row index serves as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		View sub = tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
		// The sub-screen's list gets its adapter only once its scrips are loaded, so this wait
		// comes before the caller reads the list; a MarketSub fragment holds generalList and a
		// SectorSub fragment holds sectorList.
		Host.waitFor(() -> ((ListView) sub.findViewById(tag.equals("MarketSub") ? R.id.generalList : R.id.sectorList)).getAdapter() != null);
		return sub;
	}

	@Test
	public void scripPickedFromAllComesBackToTheWatchList()
	{
		ActivityController<HomeActivity> home = HomeActivityTest.home(Host.login("C1", "secret"), "ABC OGD XYZ");
		// The search button starts the picker, which is built here from the very intent Home
		// started.
		home.get().findViewById(R.id.srch).performClick();
		ScripTabsFragmentActivity tabs = Robolectric.buildActivity(ScripTabsFragmentActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		ListView all = tabs.findViewById(android.R.id.list);
		Host.waitFor(() -> all.getCount() == 7);
		search(tabs.getWindow().getDecorView(), R.id.search, all, "jan", "ABC-JAN:FUT");
		// Picks the only row left after the search, ABC-JAN, which adds it to the watch list and
		// confirms with a toast.
		all.performItemClick(all.getAdapter().getView(0, null, all), 0, 0);
		assertEquals("ABC-JAN added to your Profile!", HomeActivityTest.text(ShadowToast.getLatestToast().getView(), R.id.toastText));
		tabs.findViewById(R.id.back).performClick();

		// Going through stop and restart, as on coming back from the picker, must make Home show
		// the added scrip at the end of its list.
		home.pause().stop().restart().start().resume();
		HomeActivityTest.poll(() -> HomeActivityTest.shows(home.get(), "ABC OGD XYZ ABC-JAN"));
	}

	@Test
	public void marketAndSectorTabsListTheirOwnScrips()
	{
		Host.login("C1", "secret");
		ScripTabsFragmentActivity tabs = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
		tab("Tab2");
		ListView markets = tabs.findViewById(android.R.id.list);
		Host.waitFor(() -> markets.getCount() == 4);
		assertEquals("FUT - Future IPO - Initial Public Offering ODL - Odd Lot REG - Regular", listed(markets));
		View reg = pick(tabs, markets, 3, "MarketSub");
		ListView regList = reg.findViewById(R.id.generalList);
		assertEquals("ABC:REG XYZ:REG OGD:REG", listed(regList));
		// The filter "c" keeps ABC:REG only, since neither XYZ nor OGD contains the letter.
		search(reg, R.id.generalSearch, regList, "c", "ABC:REG");
		// Row 1 of the market list, IPO, has no scrips here, so its sub-screen lists nothing.
		assertEquals("", listed(pick(tabs, markets, 1, "MarketSub").findViewById(R.id.generalList)));

		tab("Tab3");
		ListView sectors = tabs.findViewById(android.R.id.list);
		assertEquals("BANKS CEMENT OIL AND GAS", listed(sectors));
		View cement = pick(tabs, sectors, 1, "SectorSub");
		ListView cementList = cement.findViewById(R.id.sectorList);
		assertEquals("ABC:REG ABC:ODL ABC-JAN:FUT", listed(cementList));
		search(cement, R.id.sectorSearch, cementList, "jan", "ABC-JAN:FUT");
	}

	@Test
	public void contractTabWhereAllowedAndRefreshReloadsScripsAndContracts()
	{
		Host.login("C1", "secret");
		// The flag is read when the tabs are set up, so with it off the first screen has no Tab4;
		// it is turned back on before the second screen is built.
		AppConfig.isPMEXAllowed = false;
		Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup();
		assertNull(shadowOf(ScripTabsFragmentActivity.tabHost).getSpecByTag("Tab4"));
		AppConfig.isPMEXAllowed = true;
		// what the refresh has to bring back
		AppState.scripList.clear();
		AppState.contractList.clear();
		ScripTabsFragmentActivity tabs = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
		tabs.findViewById(R.id.refresh).performClick();
		// The refresh shows a dialog while it reloads, and the dialog closing marks the reload as
		// done.
		Dialog reloading = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !reloading.isShowing());

		tab("Tab4");
		ListView contracts = tabs.findViewById(android.R.id.list);
		Host.waitFor(() -> contracts.getCount() == 2);
		tab("Tab1");
		ListView all = tabs.findViewById(android.R.id.list);
		Host.waitFor(() -> all.getCount() == 7);
		tab("Tab2");
		ListView markets = tabs.findViewById(android.R.id.list);
		Host.waitFor(() -> markets.getCount() == 4);
		assertEquals("ABC:REG XYZ:REG OGD:REG", listed(pick(tabs, markets, 3, "MarketSub").findViewById(R.id.generalList)));
	}

	/** Taps a row of a list and types into the search box of the sub-screen it opens. */
	private static void search(ScripTabsFragmentActivity tabs, ListView list, int row, String tag, int box)
	{
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) tabs.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(box)).setText("abc");
	}

	@Test
	public void searchingWhileTheScripListIsEmptyDoesNotCrash()
	{
		Host.login("C1", "secret");
		// An empty scrip list is the case under test: the search boxes in All, in the REG market
		// and in the CEMENT sector are each typed into with nothing to filter.
		AppState.scripList.clear();
		ScripTabsFragmentActivity tabs = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
		((EditText) tabs.findViewById(R.id.search)).setText("abc");
		tab("Tab2");
		ListView markets = tabs.findViewById(android.R.id.list);
		Host.waitFor(() -> markets.getCount() == 4);
		search(tabs, markets, 3, "MarketSub", R.id.generalSearch);
		tab("Tab3");
		search(tabs, (ListView) tabs.findViewById(android.R.id.list), 1, "SectorSub", R.id.sectorSearch);
	}

	@Test
	public void aContractReloadWithNoContractsKeepsThemAndAFailedOneEndsItsDialog()
	{
		Host.login("C1", "secret");
		ScripTabsFragmentActivity tabs = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
		// an answer with no contracts, then none at all
		server.data.get("contract").clear();
		for (int i = 0; i < 2; i++)
		{
			tabs.findViewById(R.id.refresh).performClick();
			Dialog reloading = ShadowDialog.getLatestDialog();
			Host.waitFor(() -> !reloading.isShowing());
			assertEquals(2, AppState.contractList.size());
			server.stop();
		}
	}
}
