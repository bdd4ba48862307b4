package com.rensatra.tick.Exposure;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExposureTabsTest
{
	private BrokerServer server;
	private ExposureTabsFragmentActivity tab;

	@Before
	public void openTab() throws Exception
	{
		server = BrokerServer.start();
		android.content.Intent intent = Host.tab(Host.login("C1", "secret"), "Exposure");
		tab = Robolectric.buildActivity(ExposureTabsFragmentActivity.class, intent).setup().get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** The texts under the tab's section, one a line. */
	private String shown()
	{
		return Host.texts(tab.findViewById(R.id.fragment_place));
	}

	/** The texts of a list's row: a record, or the record count footer last. */
	private static String row(int position)
	{
		ListView list = (ListView) ((android.app.Activity) AppState.appContext).findViewById(R.id.listView);
		return Host.texts(list.getAdapter().getView(position < 0 ? list.getAdapter().getCount() + position : position, null, list));
	}

	private void select(int account)
	{
		((Spinner) tab.findViewById(R.id.spinnerAccount)).setSelection(account);
	}

	private static boolean spinnerUp()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	private static String alert()
	{
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void sectionsShowOnceEach() throws Exception
	{
		assertEquals("Open Position", ((Button) tab.findViewById(R.id.btnOpenPosition)).getText().toString());
		assertEquals("Collateral", ((Button) tab.findViewById(R.id.btnCollateral)).getText().toString());
		int[] taps = { R.id.btnExposure, R.id.btnOpenPosition, R.id.btnExposure, R.id.btnCollateral };
		String[] sections = { "ExposureFragment", "OpenPositionFragment", "ExposureFragment", "CollateralFragment" };
		for (int i = 0; i < taps.length; i++)
		{
			tab.findViewById(taps[i]).performClick();
			Host.waitFor(() -> true);
			StringWriter dump = new StringWriter();
			tab.getSupportFragmentManager().dump("", null, new PrintWriter(dump), null);
			String added = dump.toString().replaceAll("(?s).*Added Fragments:(.*?)\\n\\S.*", "$1");
			assertEquals(sections[i], 1, added.split(sections[i] + "\\{", -1).length - 1);
			assertEquals(1, added.split("Fragment\\{", -1).length - 1);
			assertEquals(1, ((ViewGroup) tab.findViewById(R.id.fragment_place)).getChildCount());
		}
	}
}
