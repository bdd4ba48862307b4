package com.rensatra.tick;

import android.widget.Button;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import broker.BrokerServer;

/**
 * The start: the stand-in broker server, then the launcher activity through its lifecycle until
 * the settings check has answered; writes target/start.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		BrokerServer server = BrokerServer.start();
		try
		{
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			Button loginButton = (Button) login.findViewById(R.id.btnLogin);
			// An enabled button is taken as the sign that the settings check has answered, so the
			// shot and the text dump come after that answer.
			Host.waitFor(loginButton::isEnabled);
			Host.shot(login, "target/start.png");
			System.out.println("The screen (target/start.png) shows:\n" + Host.texts(login.getWindow().getDecorView()));
		}
		finally
		{
			// This is in finally, so a failed wait still stops the server before the next test.
			server.stop();
		}
	}
}
