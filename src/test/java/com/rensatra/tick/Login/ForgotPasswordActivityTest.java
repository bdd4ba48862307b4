/*
 * Checks the forgot password screen reached through the login screen's button. It covers the
 * server's answer for a matching and a non-matching email, and the local checks on the fields
 * before anything is sent. Setup waits until the login button is enabled before clicking the
 * forgot button. The forgot screen is then built from the intent the login screen started.
 */
package com.rensatra.tick.Login;

import android.widget.EditText;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest
{
	private BrokerServer server;
	private ForgotPasswordActivity forgot;

	@Before
	public void openForgot() throws Exception
	{
		server = BrokerServer.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Host.waitFor(login.findViewById(R.id.btnLogin)::isEnabled);
		login.findViewById(R.id.btnForgotPassword).performClick();
		forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Fills the form and sends it; returns the dialog's message, or null if none was shown. */
	private String send(String user, String email)
	{
		((EditText) forgot.findViewById(R.id.uname)).setText(user);
		((EditText) forgot.findViewById(R.id.email)).setText(email);
		// Reset first, so that a dialog from an earlier send is not read as this send's answer.
		ShadowAlertDialog.reset();
		// The message is read straight after the call with no waiting, so the request and its
		// dialog must complete within the call.
		forgot.btnSendOnClick(null);
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void assertRefused(int field, String toast)
	{
		NxGEditText view = (NxGEditText) forgot.findViewById(field);
		// A refused field gets the error border drawable and the focus, and a toast names the
		// problem.
		assertEquals(R.drawable.errorborder, shadowOf(view.getBackground()).getCreatedFromResId());
		assertTrue(view.hasFocus());
		assertEquals(toast, Host.toast());
	}

	@Test
	public void newPasswordIsSentOnlyForTheRegisteredEmail()
	{
		// An address that is not the user's own is refused, while the user's registered address is
		// accepted.
		assertEquals("Unable to send new password on your registered email address. Sorry for the inconvenience!",
				send("C1", "c2@example.com"));
		assertEquals("Your new password has been sent to your registered email address!", send("C1", "C1@example.com"));
	}

	@Test
	public void fieldsAreChecked()
	{
		assertNull(send("", "c1@example.com"));
		assertRefused(R.id.uname, "Please enter user name!");
		assertNull(send("C1", ""));
		assertRefused(R.id.email, "Please enter email!");
		// An address with no suffix after the domain is expected to fail the email check.
		assertNull(send("C1", "c1@example"));
		assertRefused(R.id.email, "Please enter valid email!");
		// With the server stopped, the send reports a timeout instead of either answer.
		server.stop();
		assertEquals("Request time out. Please check your internet connection and try again later!", send("C1", "c1@example.com"));
	}
}
