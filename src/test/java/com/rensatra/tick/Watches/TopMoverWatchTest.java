package com.rensatra.tick.Watches;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.model.IndexData;
import com.rensatra.tick.model.Quote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopMoverWatchTest
{
	private BrokerServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BrokerServer.start();
		AppConfig.feedStartDelay = 500;
		AppConfig.feedRefreshInterval = 3000;
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Waits for the condition while the main looper's clock runs on, so that delayed posts run. */
	static void later(BooleanSupplier condition)
	{
		Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Opens the list of this name as the Watches tab does after login. */
	private static Top_Mover_Watch_Activity open(String moverName)
	{
		Host.login("C1", "secret");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Top_Mover_Watch_Activity.class).putExtra("moverName", moverName);
		Top_Mover_Watch_Activity watch = Robolectric.buildActivity(Top_Mover_Watch_Activity.class, intent).setup().get();
		later(() -> watch.symbols.size() > 0);
		return watch;
	}

	private static View row(Top_Mover_Watch_Activity watch, int position)
	{
		return watch.listView.getAdapter().getView(position, null, watch.listView);
	}

	private static String toast()
	{
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
	}

	@Test
	public void eachOfTheFiveListsOpensFromTheWatchesTab()
	{
		TopMoverActivity movers = Robolectric.buildActivity(TopMoverActivity.class, Host.tab(Host.login("C1", "secret"), "Watches"))
				.setup().get();
		String[] first = {"ABC:REG", "OGD:REG", "ABC:REG", "XYZ:REG", "ABC-JAN:FUT"};
		for (int i = 0; i < 5; i++)
		{
			ListView list = movers.getListView();
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Top_Mover_Watch_Activity watch = Robolectric.buildActivity(Top_Mover_Watch_Activity.class,
					shadowOf(movers).getNextStartedActivity()).setup().get();
			later(() -> watch.symbols.size() > 0);
			assertEquals(first[i], watch.symbols.get(0));
		}
	}

	@Test
	public void volumeLeadersShowVolumeShareChangeAndFollowTheFeed()
	{
		Top_Mover_Watch_Activity watch = open("Volume Leaders");
		AppState.marketInfoByCode.put("ALLSHR", new IndexData("ALLSHR", "30,123.45", "45.00", "123.45", "30000.00", "-10.00",
				"30133.45", "250.0m", "12,345.68m"));
		assertEquals("Volume Leaders", ((TextView) watch.findViewById(R.id.watchesSubTitle)).getText().toString());
		assertEquals("ABC:REG;OGD:REG;XYZ:REG;ABC-JAN:FUT;", watch.symbols.toString());
		assertEquals("AutoResizeTextView: ABC\nAutoResizeTextView: ABC Cement Ltd\nTextView: 2.50m  (1.00%)\n"
				+ "AutoResizeTextView: 10.55\nAutoResizeTextView: 0.55 (5.50%)\n", Host.texts(row(watch, 0)));
		View xyz = row(watch, 2);
		assertEquals("AutoResizeTextView: XYZ\nAutoResizeTextView: XYZ Bank Ltd\nTextView: 0.65m  (0.26%)\n"
				+ "AutoResizeTextView: 99.25\nAutoResizeTextView: 1.50 (1.49%)\n", Host.texts(xyz));
		assertEquals(R.drawable.top_mover_red, shadowOf(xyz.findViewById(R.id.layout_market_change).getBackground()).getCreatedFromResId());
		assertEquals("45,000", ((TextView) row(watch, 3).findViewById(R.id.txtVolume)).getText().toString());

		later(() -> watch.quotes.get("ABC:REG").getOpen() == 10.50);
		assertEquals("TextView: 2.50m  (1.00%)\n", Host.texts(row(watch, 0).findViewById(R.id.txtVolume)));

		watch.onBtnRefreshClick(null);
		assertEquals(0, watch.symbols.size());
		later(() -> watch.symbols.size() == 4);
		watch.bnBtnBackClick(null);
		assertTrue(watch.isFinishing());
	}

	@Test
	public void tappingARowAddsItsScripToHomesWatchListOnce()
	{
		AppState.scripSearchList.clear();
		Top_Mover_Watch_Activity watch = open("Gainers by Price");
		watch.listView.performItemClick(row(watch, 0), 0, 0);
		assertEquals("OGD added to your Profile!", toast());
		assertEquals(1, AppState.scripSearchList.size());
		assertTrue(AppState.scripSearchList.contains(new Quote("OGD", "REG")));
		watch.listView.performItemClick(row(watch, 0), 0, 0);
		assertEquals("OGD already exists in Profile!", toast());
		assertEquals(1, AppState.scripSearchList.size());
	}

	@Test
	public void aSessionEndedByALaterLoginGoesBackToLogin()
	{
		Top_Mover_Watch_Activity watch = open("Losers by Price");
		String first = AppState.password;
		Host.login("C1", "secret");
		AppState.password = first;
		watch.onBtnRefreshClick(null);
		later(watch::isFinishing);
		assertEquals("Your Session has been expired!", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
	}
}
