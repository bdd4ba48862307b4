package com.rensatra.tick.Message;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageWindowTest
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

	private static TextView row(ListView list, int position)
	{
		return (TextView) list.getAdapter().getView(position, null, list);
	}

	@Test
	public void pingMessagesShowNewestFirstColouredByType()
	{
		Intent messages = Host.tab(Host.login("C1", "secret"), "Messages");
		AppState.ordersByKey.clear();
		AppState.orderList.clear();
		AppState.lastResponse = "";
		AppState.isLoggedIn = false;
		SessionManager ping = new SessionManager(RuntimeEnvironment.getApplication(), null, new Handler(Looper.getMainLooper()));
		ping.onPingResult("09:31:00``BOUGHTOE``Bought 50 ABC @ 101.50<>09:45:00``OS``Order 5004 OGD Sell 300 @ 55.00"
				+ "<>PMEX_ORDER_EXE|1001|GOLD1OZ-JAN Buy 1 @ 2000.00 filled|5008|FIL$1<>09:31:00``BOUGHTOE``Bought 50 ABC @ 101.50");
		MessageWindowActivity window = Robolectric.buildActivity(MessageWindowActivity.class, messages).setup().get();
		ListView list = (ListView) window.findViewById(R.id.listView);
		Host.waitFor(() -> list.getCount() > 0);
		assertEquals(3, list.getCount());
		assertEquals("GOLD1OZ-JAN Buy 1 @ 2000.00 filled", row(list, 0).getText().toString());
		assertEquals(" 09:45:00 - Order 5004 OGD Sell 300 @ 55.00", row(list, 1).getText().toString());
		assertEquals(" 09:31:00 - Bought 50 ABC @ 101.50", row(list, 2).getText().toString());
		assertEquals(window.getColor(R.color.FIL_background), ((ColorDrawable) row(list, 0).getBackground()).getColor());
		assertEquals(window.getColor(R.color.OS_background), ((ColorDrawable) row(list, 1).getBackground()).getColor());
		assertEquals(window.getColor(R.color.BOUGHTOE_background), ((ColorDrawable) row(list, 2).getBackground()).getColor());

		ping.onPingResult("10:05:00``CXL``Order 5005 cancelled");
		window.findViewById(R.id.refresh).performClick();
		Host.waitFor(() -> list.getCount() == 4);
		assertEquals(" 10:05:00 - Order 5005 cancelled", row(list, 0).getText().toString());
	}
}
