package com.rensatra.tick.Indices;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndicesActivityTest
{
	private BrokerServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BrokerServer.start();
		AppConfig.initialDelay = 500;
		AppConfig.refreshInterval = 5000;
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

	@Test
	public void showsTheFourIndicesWithArrowsAndRefreshes()
	{
		IndicesActivity indices = Robolectric.buildActivity(IndicesActivity.class, Host.tab(Host.login("C1", "secret"), "Indices"))
				.setup().get();
		ListView list = indices.getListView();
		later(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("TextView: KSE100\nTextView: 45,123.45\nTextView: 123.45\nTextView: (0.27%)\nTextView: 123.46m\n"
				+ "TextView: 9,876.54m\nTextView: 45,173.55\nTextView: -50.10\nTextView: (0.11%)\nTextView: 44,900.00\n"
				+ "TextView: 223.45\nTextView: (0.50%)\n", Host.texts(row(list, 0)));
		assertArrow(row(list, 0), R.drawable.upward, R.color.green);
		assertEquals("TextView: KSE30\nTextView: 15,150.25\nTextView: 49.75\nTextView: (0.33%)\nTextView: 60.0m\n"
				+ "TextView: 4,000.00m\nTextView: 15,230.00\nTextView: -79.75\nTextView: (0.52%)\nTextView: 15,100.00\n"
				+ "TextView: 50.25\nTextView: (0.33%)\n", Host.texts(row(list, 1)));
		assertArrow(row(list, 1), R.drawable.downward, R.color.pink);
		assertEquals("KMI30", ((TextView) row(list, 2).findViewById(R.id.mainIndexName)).getText().toString());
		assertEquals("ALLSHR", ((TextView) row(list, 3).findViewById(R.id.mainIndexName)).getText().toString());

		AppState.marketInfoByCode.clear();
		later(() -> AppState.marketInfoByCode.size() == 4);
	}

	private static View row(ListView list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	private static void assertArrow(View row, int arrow, int colour)
	{
		assertEquals(arrow, shadowOf(row.findViewById(R.id.highLowArrow).getBackground()).getCreatedFromResId());
		assertEquals(row.getResources().getColor(colour), ((TextView) row.findViewById(R.id.mainIndexChange)).getCurrentTextColor());
	}
}
