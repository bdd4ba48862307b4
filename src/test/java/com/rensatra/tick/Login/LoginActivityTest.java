package com.rensatra.tick.Login;

import android.widget.Button;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private BrokerServer server;
	private LoginActivity login;

	@Before
	public void startLogin() throws Exception
	{
		server = BrokerServer.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void settingsCheckEnablesLogin()
	{
		Button loginButton = (Button) login.findViewById(R.id.btnLogin);
		Host.waitFor(loginButton::isEnabled);
		assertEquals(R.drawable.button_bg, shadowOf(loginButton.getBackground()).getCreatedFromResId());
	}

	@Test
	public void emptyUserNameIsMarked()
	{
		NxGEditText userName = (NxGEditText) login.findViewById(R.id.txtUserName);
		login.onLoginClick(null);
		assertEquals(R.drawable.errorborder, shadowOf(userName.getBackground()).getCreatedFromResId());
		assertTrue(userName.hasFocus());
		assertEquals("Please enter valid user name!", Host.toast());
	}
}
