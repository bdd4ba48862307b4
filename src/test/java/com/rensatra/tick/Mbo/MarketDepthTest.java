package com.rensatra.tick.Mbo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Mbp.MbpActivity;
import com.rensatra.tick.Util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The MBO and MBP tabs: a scrip picked, its book by order and by price, its lower lock and upper cap. */
@RunWith(RobolectricTestRunner.class)
public class MarketDepthTest
{
	private BrokerServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BrokerServer.start();
		AppConfig.initialFeedDelay = AppConfig.firstPollDelay = 500;
		AppConfig.feedPollInterval = AppConfig.pollInterval = 3000;
		AppConfig.capEnabled = true;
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

	private static <T extends Activity> T tab(Class<T> screen, Intent main, String tag)
	{
		return Robolectric.buildActivity(screen, Host.tab(main, tag)).setup().get();
	}

	/** Types a suggestion into the scrip box and picks it from the box's drop-down. */
	private static void pick(Activity screen, String suggestion)
	{
		AutoCompleteTextView input = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteScrip);
		input.setText(suggestion);
		later(() -> input.getAdapter().getCount() == 1 && input.getAdapter().getItem(0).equals(suggestion));
		input.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	/** The texts of these views, joined by spaces. */
	private static String shown(Activity screen, int... ids)
	{
		StringBuilder shown = new StringBuilder();
		for (int id : ids)
			shown.append(shown.length() == 0 ? "" : " ").append(((TextView) screen.findViewById(id)).getText());
		return shown.toString();
	}

	@Test
	public void mboShowsTheBookByOrderWithTotalsAveragesAndCaps()
	{
		MboActivity mbo = tab(MboActivity.class, Host.login("C1", "secret"), "MBO");
		pick(mbo, "ABC:REG");
		later(() -> shown(mbo, R.id.txtBuyTotalVolume).equals("750") && shown(mbo, R.id.txtUpperCap).length() > 0);
		assertEquals("ABC REG ABC Cement Ltd", shown(mbo, R.id.autoCompleteScrip, R.id.txtMarket, R.id.txtCompanyName));
		assertEquals("10.50 100 B01 10.50 200 B03 10.45 300 B02 10.40 150 B04   ", shown(mbo, R.id.txtBP0, R.id.txtBV0, R.id.txtBF0,
				R.id.txtBP1, R.id.txtBV1, R.id.txtBF1, R.id.txtBP2, R.id.txtBV2, R.id.txtBF2, R.id.txtBP3, R.id.txtBV3, R.id.txtBF3,
				R.id.txtBP4, R.id.txtBV4, R.id.txtBF4));
		assertEquals("10.55 150 S01 10.60 300 S02 10.60 100 S03   ", shown(mbo, R.id.txtSP0, R.id.txtSV0, R.id.txtSF0,
				R.id.txtSP1, R.id.txtSV1, R.id.txtSF1, R.id.txtSP2, R.id.txtSV2, R.id.txtSF2, R.id.txtSP3, R.id.txtSV3, R.id.txtSF3));
		assertEquals("750 10.46 550 10.59 9.25 10.75", shown(mbo, R.id.txtBuyTotalVolume, R.id.txtBuyAveragePrice,
				R.id.txtSellTotalVolume, R.id.txtSellAveragePrice, R.id.txtLowerLock, R.id.txtUpperCap));
	}

	@Test
	public void mbpShowsTheBookByPriceWithTotalsAveragesAndCaps()
	{
		MbpActivity mbp = tab(MbpActivity.class, Host.login("C1", "secret"), "MBP");
		pick(mbp, "ABC:REG");
		later(() -> shown(mbp, R.id.txtBuyTotalVolume).equals("750") && shown(mbp, R.id.txtUpperCap).length() > 0);
		assertEquals("ABC REG ABC Cement Ltd", shown(mbp, R.id.autoCompleteScrip, R.id.txtMarket, R.id.txtCompanyName));
		assertEquals("2 300 10.50 1 300 10.45 1 150 10.40   ", shown(mbp, R.id.txtBF0, R.id.txtBV0, R.id.txtBP0,
				R.id.txtBF1, R.id.txtBV1, R.id.txtBP1, R.id.txtBF2, R.id.txtBV2, R.id.txtBP2, R.id.txtBF3, R.id.txtBV3, R.id.txtBP3));
		assertEquals("1 150 10.55 2 400 10.60   ", shown(mbp, R.id.txtSF0, R.id.txtSV0, R.id.txtSP0,
				R.id.txtSF1, R.id.txtSV1, R.id.txtSP1, R.id.txtSF2, R.id.txtSV2, R.id.txtSP2));
		assertEquals("750 10.46 550 10.59 9.25 10.75", shown(mbp, R.id.txtBuyTotalVolume, R.id.txtBuyAveragePrice,
				R.id.txtSellTotalVolume, R.id.txtSellAveragePrice, R.id.txtLowerLock, R.id.txtUpperCap));
	}

	@Test
	public void contractCapsAreBlankOnBothScreens()
	{
		Intent main = Host.login("C1", "secret");
		for (Activity screen : new Activity[] {tab(MboActivity.class, main, "MBO"), tab(MbpActivity.class, main, "MBP")})
		{
			pick(screen, "XYZ:REG");
			later(() -> shown(screen, R.id.txtLowerLock).equals("93.19"));
			pick(screen, "GOLD1OZ-JAN:FUT");
			later(() -> shown(screen, R.id.txtBuyTotalVolume).equals("0"));
			assertEquals("GOLD1OZ-JAN FUT  ", shown(screen, R.id.autoCompleteScrip, R.id.txtMarket, R.id.txtLowerLock, R.id.txtUpperCap));
		}
	}
}
