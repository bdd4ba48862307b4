/*
 * Robolectric tests of the Indices, Watches, MBO, MBP and scrip-list screens against a
 * BrokerServer. startServer shortens AppConfig's static delays and intervals, so the screens'
 * polls come quickly on the virtual clock. The later() helper moves the main looper on in 100 ms
 * steps while it waits, so that delayed posts and scheduled polls run. Small helpers join the
 * texts of a row's views into one space-separated string, which lets a test compare a whole row at
 * once. Several tests edit rows of server.data in place to change what the next poll returns.
 */
package com.rensatra.tick.Watches;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Indices.IndicesActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Mbo.MboActivity;
import com.rensatra.tick.Mbp.MbpActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.adapter.IndicesAdapter;
import com.rensatra.tick.model.IndexData;
import com.rensatra.tick.model.Quote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Indices, Watches, MBO and MBP tabs against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarketTabsTest
{
	private BrokerServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BrokerServer.start();
		// These AppConfig fields are static and are set before any screen is built, so every
		// schedule a screen makes reads the short values: 500 ms to the first run, then 3 or 5
		// seconds between polls.
		AppConfig.initialDelay = AppConfig.feedStartDelay = AppConfig.initialFeedDelay = AppConfig.firstPollDelay = 500;
		AppConfig.refreshInterval = 5000;
		AppConfig.feedRefreshInterval = AppConfig.feedPollInterval = AppConfig.pollInterval = 3000;
		AppConfig.capEnabled = true;
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Waits for the condition while the main looper's clock runs on, so that delayed posts run. */
	private static void later(BooleanSupplier condition)
	{
		// Each check first advances the clock by 100 ms, so a 500 ms first poll is reached after
		// about five checks.
		Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static <T extends Activity> T tab(Class<T> screen, Intent main, String tag)
	{
		// The screen gets the intent Host.tab derives from main for this tag; setup() takes it
		// through to resumed.
		return Robolectric.buildActivity(screen, Host.tab(main, tag)).setup().get();
	}

	private static View row(ListView list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts of these views, joined by spaces. */
	private static String shown(View view, int... ids)
	{
		// A space goes only between texts, so ids for "KSE100" and "45,123.45" give "KSE100
		// 45,123.45"; an empty text still adds its space.
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(shown.length() == 0 ? "" : " ").append(((TextView) view.findViewById(id)).getText());
		return shown.toString();
	}

	private static String toast()
	{
		return shown(ShadowToast.getLatestToast().getView(), R.id.toastText);
	}

	@Test
	public void indicesShowTheFourIndicesWithArrowsAndRefresh()
	{
		IndicesActivity indices = tab(IndicesActivity.class, Host.login("C1", "secret"), "Indices");
		ListView list = indices.getListView();
		later(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		int[] columns = {R.id.mainIndexName, R.id.mainIndex, R.id.mainIndexChange, R.id.mainIndexChangePercentage, R.id.mainVolume,
				R.id.mainValue, R.id.mainHigh, R.id.mainHighChange, R.id.mainHighChangePercentage, R.id.mainLow, R.id.mainLowChange,
				R.id.mainLowChangePercentage};
		// Each row reads name, index, change, (change %), volume, value, high, high change, (%),
		// low, low change, (%); percentages are shown without a sign, as in "-50.10 (0.11%)".
		assertEquals("KSE100 45,123.45 123.45 (0.27%) 123.46m 9,876.54m 45,173.55 -50.10 (0.11%) 44,900.00 223.45 (0.50%)",
				shown(row(list, 0), columns));
		assertEquals("KSE30 15,150.25 49.75 (0.33%) 60.0m 4,000.00m 15,230.00 -79.75 (0.52%) 15,100.00 50.25 (0.33%)",
				shown(row(list, 1), columns));
		assertEquals("KMI30 ALLSHR", shown(row(list, 2), R.id.mainIndexName) + " " + shown(row(list, 3), R.id.mainIndexName));
		int[][] arrows = {{R.drawable.upward, R.color.green}, {R.drawable.downward, R.color.pink}};
		// Row 0 must have the upward arrow and green change text, row 1 the downward arrow and
		// pink.
		for (int i = 0; i < 2; i++)
		{
			assertEquals(arrows[i][0], shadowOf(row(list, i).findViewById(R.id.highLowArrow).getBackground()).getCreatedFromResId());
			assertEquals(indices.getResources().getColor(arrows[i][1]),
					((TextView) row(list, i).findViewById(R.id.mainIndexChange)).getCurrentTextColor());
		}
		// Clearing the map and waiting for four entries shows that the refresh poll refills it.
		AppState.marketInfoByCode.clear();
		later(() -> AppState.marketInfoByCode.size() == 4);
		// An adapter built straight from one IndexData shows its seventh argument as high and its
		// fifth as low.
		IndexData grouped = new IndexData("KSE100", "45,123.45", "123.45", "223.45", "44,900.00", "-50.10", "45,173.55", "123.46m", "9,876.54m");
		assertEquals("45,173.55 44,900.00", shown(new IndicesAdapter(indices, new ArrayList<>(Arrays.asList(grouped))).getView(0, null, list),
				R.id.mainHigh, R.id.mainLow));
	}

	@Test
	public void eachOfTheFiveWatchesOpensItsList()
	{
		TopMoverActivity movers = tab(TopMoverActivity.class, Host.login("C1", "secret"), "Watches");
		// Expected first symbol, as symbol:market, of the list each Watches row opens, in row
		// order.
		String[] first = {"ABC:REG", "OGD:REG", "ABC:REG", "XYZ:REG", "ABC-JAN:FUT"};
		for (int i = 0; i < 5; i++)
		{
			ListView list = movers.getListView();
			// Clicking row i starts the watch activity; its started intent is taken from the
			// shadow and built into a real activity.
			list.performItemClick(row(list, i), i, i);
			Top_Mover_Watch_Activity watch = Robolectric.buildActivity(Top_Mover_Watch_Activity.class,
					shadowOf(movers).getNextStartedActivity()).setup().get();
			later(() -> watch.symbols.size() > 0);
			assertEquals(first[i], watch.symbols.get(0));
		}
	}

	/** Opens the list of this name as the Watches tab does, after login. */
	private static Top_Mover_Watch_Activity watch(String moverName)
	{
		// The login is needed for the session in AppState; its intent is not used, since the watch
		// is built with its own moverName extra.
		Host.login("C1", "secret");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Top_Mover_Watch_Activity.class).putExtra("moverName", moverName);
		Top_Mover_Watch_Activity watch = Robolectric.buildActivity(Top_Mover_Watch_Activity.class, intent).setup().get();
		later(() -> watch.symbols.size() > 0);
		return watch;
	}

	@Test
	public void volumeLeadersShowVolumeShareAndChangeFollowTheFeedRefreshAndGoBack()
	{
		Top_Mover_Watch_Activity watch = watch("Volume Leaders");
		// ALLSHR's volume of 250.0m is the base of each share: ABC 2.50m / 250m gives (1.00%), XYZ
		// 0.65m gives (0.26%).
		AppState.marketInfoByCode.put("ALLSHR", new IndexData("ALLSHR", "30,123.45", "45.00", "123.45", "30000.00", "-10.00",
				"30133.45", "250.0m", "12,345.68m"));
		int[] columns = {R.id.txtScrip, R.id.watchScripName, R.id.txtVolume, R.id.txtLastTradePrice, R.id.txtChange};
		assertEquals("Volume Leaders", shown(watch.getWindow().getDecorView(), R.id.watchesSubTitle));
		// Symbols print as symbol:market, each followed by ';'.
		assertEquals("ABC:REG;OGD:REG;XYZ:REG;ABC-JAN:FUT;", watch.symbols.toString());
		assertEquals("ABC ABC Cement Ltd 2.50m  (1.00%) 10.55 0.55 (5.50%)", shown(row(watch.listView, 0), columns));
		View xyz = row(watch.listView, 2);
		assertEquals("XYZ XYZ Bank Ltd 0.65m  (0.26%) 99.25 1.50 (1.49%)", shown(xyz, columns));
		assertEquals(R.drawable.top_mover_red, shadowOf(xyz.findViewById(R.id.layout_market_change).getBackground()).getCreatedFromResId());
		// The FUT row shows its volume alone, with no share.
		assertEquals("45,000", shown(row(watch.listView, 3), R.id.txtVolume));

		// Once the feed refresh has brought ABC's open of 10.50, the volume cell still carries its
		// share text.
		later(() -> watch.quotes.get("ABC:REG").getOpen() == 10.50);
		assertEquals("2.50m  (1.00%)", shown(row(watch.listView, 0), R.id.txtVolume));

		// The refresh empties symbols at once; after the list is laid out the reload brings back
		// four, and back finishes the watch.
		watch.onBtnRefreshClick(null);
		assertEquals(0, watch.symbols.size());
		watch.listView.layout(0, 0, 480, 800);
		later(() -> watch.symbols.size() == 4);
		watch.bnBtnBackClick(null);
		assertTrue(watch.isFinishing());
	}

	@Test
	public void tappingAMoverAddsItsScripToHomesWatchListOnce()
	{
		// Both lists are cleared so that the first tap adds OGD and the count can be checked as
		// exactly one.
		AppState.scripSearchList.clear();
		AppState.sessionList.clear();
		Top_Mover_Watch_Activity watch = watch("Gainers by Price");
		// The same tap twice: first the added toast, then the already-exists one, with the list
		// still holding one OGD:REG.
		for (String shown : new String[] {"OGD added to your Profile!", "OGD already exists in Profile!"})
		{
			watch.listView.performItemClick(row(watch.listView, 0), 0, 0);
			assertEquals(shown, toast());
			assertEquals(1, AppState.scripSearchList.size());
			assertTrue(AppState.scripSearchList.contains(new Quote("OGD", "REG")));
		}
	}

	@Test
	public void aWatchWhoseSessionALaterLoginEndedGoesBackToLogin()
	{
		Top_Mover_Watch_Activity watch = watch("Losers by Price");
		// The second login gives C1 a new session; putting the old id back makes the refresh use
		// the ended one, so the watch toasts and starts LoginActivity.
		String first = AppState.sessionId;
		Host.login("C1", "secret");
		AppState.sessionId = first;
		watch.onBtnRefreshClick(null);
		later(watch::isFinishing);
		assertEquals("Your Session has been expired!", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWatchKeepsPollingAfterATickItCannotRead()
	{
		Top_Mover_Watch_Activity watch = watch("Volume Leaders");
		// kept is a copy so that ABC's row can be put back after the partial ticks.
		String[] abc = server.data.get("quote").get(0), kept = abc.clone();
		// ABC quoted at its last price alone: no high, low, book or volume yet
		Arrays.fill(abc, 5, abc.length, "");
		// Three feed polls run on the partial row; Host.settle lets each answer finish before the
		// next.
		for (int poll = 0; poll < 3; poll++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.feedRefreshInterval));
			Host.settle();
		}
		System.arraycopy(kept, 0, abc, 0, abc.length);
		// A changed open at index 9 proves polling went on after the unreadable ticks.
		abc[9] = "10.52";
		later(() -> watch.quotes.get("ABC:REG").getOpen() == 10.52);
	}

	@Test
	public void aFilteredScripListIndexesTheScripsItShows()
	{
		Host.login("C1", "secret");
		ScripTabsFragmentActivity scrips = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
		ListView all = scrips.findViewById(android.R.id.list);
		// Seven scrips unfiltered; after the search shrinks the list, position 0's section is "X"
		// and that section starts at position 0, so the index follows the filtered rows.
		Host.waitFor(() -> all.getCount() == 7);
		((TextView) scrips.findViewById(R.id.search)).setText("XYZ");
		Host.waitFor(() -> all.getCount() < 7);
		SectionIndexer index = (SectionIndexer) all.getAdapter();
		assertEquals("X", index.getSections()[index.getSectionForPosition(0)]);
		assertEquals(0, index.getPositionForSection(index.getSectionForPosition(0)));
	}

	/** Types a suggestion into the scrip box and picks it from the box's drop-down. */
	private static void pick(Activity screen, String suggestion)
	{
		AutoCompleteTextView input = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteScrip);
		input.setText(suggestion);
		// Waits until the drop-down holds exactly this suggestion, then calls the item-click
		// listener for position 0 directly.
		later(() -> input.getAdapter().getCount() == 1 && input.getAdapter().getItem(0).equals(suggestion));
		input.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	/** A side's first four levels, each level's columns (P price, V volume, F the third field) in this order. */
	private static String levels(Activity screen, String side, String columns)
	{
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 4; i++)
			for (char column : columns.toCharArray())
				shown.append(shown.length() == 0 ? "" : " ").append(((TextView) screen.findViewById(screen.getResources()
						.getIdentifier("txt" + side + column + i, "id", screen.getPackageName()))).getText());
		return shown.toString();
	}

	@Test
	public void mboShowsTheBookByOrderAndMbpByPriceWithTotalsAveragesAndCaps()
	{
		Intent main = Host.login("C1", "secret");
		Activity mbo = tab(MboActivity.class, main, "MBO"), mbp = tab(MbpActivity.class, main, "MBP");
		for (Activity screen : new Activity[] {mbo, mbp})
		{
			pick(screen, "ABC:REG");
			View shown = screen.getWindow().getDecorView();
			// Waiting for the cap as well as the total ensures both answers have been shown before
			// the row is compared.
			later(() -> shown(shown, R.id.txtBuyTotalVolume).equals("750") && shown(shown, R.id.txtUpperCap).length() > 0);
			assertEquals("ABC REG ABC Cement Ltd", shown(shown, R.id.autoCompleteScrip, R.id.txtMarket, R.id.txtCompanyName));
			// Volume-weighted figures: buy 100+200+300+150 = 750, average 7845/750 = 10.46; sell
			// 150+300+100 = 550, average 5822.5/550 ≈ 10.59.
			assertEquals("750 10.46 550 10.59 9.25 10.75", shown(shown, R.id.txtBuyTotalVolume, R.id.txtBuyAveragePrice,
					R.id.txtSellTotalVolume, R.id.txtSellAveragePrice, R.id.txtLowerLock, R.id.txtUpperCap));
		}
		assertEquals("10.50 100 B01 10.50 200 B03 10.45 300 B02 10.40 150 B04", levels(mbo, "B", "PVF"));
		assertEquals("10.55 150 S01 10.60 300 S02 10.60 100 S03   ", levels(mbo, "S", "PVF"));
		// MBP merges orders at one price: the two 10.50 buys (100+200) become count 2, volume 300,
		// and the two 10.60 sells become count 2, volume 400.
		assertEquals("2 300 10.50 1 300 10.45 1 150 10.40   ", levels(mbp, "B", "FVP"));
		assertEquals("1 150 10.55 2 400 10.60      ", levels(mbp, "S", "FVP"));
	}

	@Test
	public void scripsPickedOnMboKeepTheirOwnNamesInTheScripList()
	{
		Activity mbo = tab(MboActivity.class, Host.login("C1", "secret"), "MBO");
		pick(mbo, "ABC:REG");
		pick(mbo, "XYZ:REG");
		ScripTabsFragmentActivity scrips = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup().get();
		ListView all = scrips.findViewById(android.R.id.list);
		Host.waitFor(() -> all.getCount() == 7);
		StringBuilder listed = new StringBuilder();
		for (int i = 0; i < all.getCount(); i++)
			listed.append(shown(row(all, i), R.id.symbol, R.id.market, R.id.symbol_name)).append('\n');
		// The joined list is the failure message, so a mismatch shows every row.
		assertTrue(listed.toString(), listed.toString().contains("ABC REG ABC Cement Ltd\n"));
		assertTrue(listed.toString(), listed.toString().contains("XYZ REG XYZ Bank Ltd\n"));
	}

	@Test
	public void contractCapsAreBlankOnBothDepthScreens()
	{
		Intent main = Host.login("C1", "secret");
		for (Activity screen : new Activity[] {tab(MboActivity.class, main, "MBO"), tab(MbpActivity.class, main, "MBP")})
		{
			View shown = screen.getWindow().getDecorView();
			pick(screen, "XYZ:REG");
			// Waiting for XYZ's lower lock first means the blank caps seen after picking the
			// contract show that the old values were cleared.
			later(() -> shown(shown, R.id.txtLowerLock).equals("93.19"));
			pick(screen, "GOLD1OZ-JAN:FUT");
			later(() -> shown(shown, R.id.txtBuyTotalVolume).equals("0"));
			// The two blank caps leave two trailing spaces after "FUT".
			assertEquals("GOLD1OZ-JAN FUT  ", shown(shown, R.id.autoCompleteScrip, R.id.txtMarket, R.id.txtLowerLock, R.id.txtUpperCap));
		}
	}

	@Test
	public void indicesPollOnAfterAShortAnswerAndNotAfterPause()
	{
		AppState.marketInfoByCode.clear();
		ActivityController<IndicesActivity> indices = Robolectric.buildActivity(IndicesActivity.class,
				Host.tab(Host.login("C1", "secret"), "Indices")).setup();
		later(() -> AppState.marketInfoByCode.size() == 4);
		// an answer with three indices fails to parse, and the poll after it has all four
		String[] allShares = server.data.get("index").remove(3);
		AppState.marketInfoByCode.clear();
		later(() -> AppState.marketInfoByCode.size() == 3);
		server.data.get("index").add(allShares);
		later(() -> AppState.marketInfoByCode.size() == 4);
		// the next poll goes out, and its answer comes in after pause
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.refreshInterval));
		AppState.marketInfoByCode.clear();
		indices.pause();
		later(() -> AppState.marketInfoByCode.size() == 4);
		AppState.marketInfoByCode.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.refreshInterval));
		Host.settle();
		assertTrue(AppState.marketInfoByCode.isEmpty());
		indices.resume();
		later(() -> AppState.marketInfoByCode.size() == 4);
	}

	@Test
	public void mboPollsOnAfterAMalformedLevel()
	{
		Activity mbo = tab(MboActivity.class, Host.login("C1", "secret"), "MBO");
		pick(mbo, "ABC:REG");
		later(() -> levels(mbo, "B", "F").equals("B01 B03 B02 B04"));
		// a '$' in an order number splits its level, which then fails to parse
		String[] first = server.data.get("depthorder").get(0);
		first[6] = "B$01";
		later(() -> levels(mbo, "B", "F").equals("B   "));
		first[6] = "B01";
		later(() -> levels(mbo, "B", "F").equals("B01 B03 B02 B04"));
	}

	@Test
	public void aFailedSubscribeTakesTheSpinnerDownOnBothDepthScreens()
	{
		Intent main = Host.login("C1", "secret");
		Activity mbo = tab(MboActivity.class, main, "MBO"), mbp = tab(MbpActivity.class, main, "MBP");
		// An unknown session id makes the subscribe fail, and the spinner that pick brings up must
		// be dismissed on each screen.
		AppState.sessionId = "lost";
		for (Activity screen : new Activity[] {mbo, mbp})
		{
			pick(screen, "ABC:REG");
			Dialog spinner = ShadowDialog.getLatestDialog();
			later(() -> !spinner.isShowing());
		}
	}
}
