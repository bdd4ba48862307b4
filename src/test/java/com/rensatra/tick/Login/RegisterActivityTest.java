/*
 * Drives the registration screen under Robolectric against a BrokerServer that is started before
 * each test and stopped after it. Setup reaches the screen as a user would. It builds the login
 * screen, waits until its login button is enabled, clicks Register, and builds RegisterActivity
 * from the intent that click started. The register helper fills the four fields, clears earlier
 * dialogs and clicks Register. It then returns either the dialog's message or the text under the
 * form. The tests check that message together with app state, the field marked as wrong, or the
 * activity result.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Host;
import com.rensatra.tick.Util.AppState;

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
public class RegisterActivityTest
{
	/**
	 * A new server is started in openRegister for each test; refusalsAreShown also stops it early
	 * to get the time-out message.
	 */
	private BrokerServer server;
	private RegisterActivity register;

	@Before
	public void openRegister() throws Exception
	{
		server = BrokerServer.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Register is clicked only after the login button reports enabled, so the login screen is
		// past its startup when the intent is captured.
		Host.waitFor(login.findViewById(R.id.btnLogin)::isEnabled);
		login.findViewById(R.id.btnRegister).performClick();
		// getNextStartedActivity returns the intent the Register click started, so
		// RegisterActivity gets the extras it would get on a device.
		register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Fills the form, registers and returns the message shown under it or, if any, the dialog's. */
	private String register(String name, String email, String confirmEmail, String mobile)
	{
		((EditText) register.findViewById(R.id.txtUname)).setText(name);
		((EditText) register.findViewById(R.id.txtEmail)).setText(email);
		((EditText) register.findViewById(R.id.txtCEmail)).setText(confirmEmail);
		((EditText) register.findViewById(R.id.txtMobile)).setText(mobile);
		// Clearing the recorded dialog first means a null afterwards says this click showed none.
		// Without it, a dialog from an earlier call in the same test would be read as this call's
		// answer.
		ShadowAlertDialog.reset();
		register.btnRegisterOnClick(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? ((TextView) register.findViewById(R.id.content)).getText().toString()
				: String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * A rejected field shows two signs, checked together: the errorborder drawable as its
	 * background, and input focus.
	 */
	private void assertMarked(int field)
	{
		NxGEditText view = (NxGEditText) register.findViewById(field);
		assertEquals(R.drawable.errorborder, shadowOf(view.getBackground()).getCreatedFromResId());
		assertTrue(view.hasFocus());
	}

	@Test
	public void registrationGivesTheNewIdAndPassword()
	{
		// The confirm email differs from the email only in letter case and registration still
		// succeeds, so the two are compared ignoring case.
		assertEquals("An email has been sent. Thank you for the registration!", register("Ann", "ann@example.com", "ANN@example.com", "03001234567"));
		assertEquals("Ann", AppState.clientCode);
		assertEquals("Demo1001", AppState.loginPassword);
		// Confirming the success dialog ends the screen; idling the main looper lets work queued
		// by that click run before the result and finishing are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("Ann", shadowOf(register).getResultIntent().getStringExtra("username"));
		assertEquals("Demo1001", shadowOf(register).getResultIntent().getStringExtra("changepassword"));
		assertTrue(register.isFinishing());
	}

	@Test
	public void eachFieldIsCheckedInTurn()
	{
		// Each call fixes the field the previous call broke and breaks the next one, which shows
		// the order of checks: name, email, confirm email, mobile, then the two cross checks. A
		// name of one space counts as incorrect.
		assertEquals("Please enter correct User Name!", register(" ", "", "", ""));
		assertMarked(R.id.txtUname);
		// A .museum address is rejected as incorrect, even though the confirm field is still empty
		// and is checked later.
		assertEquals("Please enter correct email address!", register("Ann", "ann@example.museum", "", ""));
		assertMarked(R.id.txtEmail);
		assertEquals("Please enter correct confirm email address!", register("Ann", "ann@example.com", "ann", ""));
		assertMarked(R.id.txtCEmail);
		assertEquals("Please enter correct mobile number!", register("Ann", "ann@example.com", "ann@example.com", " "));
		assertMarked(R.id.txtMobile);
		// A mobile of 0300 passes the presence check, so the email mismatch is the next rule hit;
		// both email fields get the error border.
		assertEquals("Email and confirm email should be same!", register("Ann", "ann@example.com", "bob@example.com", "0300"));
		assertMarked(R.id.txtCEmail);
		assertEquals(R.drawable.errorborder, shadowOf(register.findViewById(R.id.txtEmail).getBackground()).getCreatedFromResId());
		// With the emails matching, the four-digit mobile now fails the rule of eight digits or
		// more.
		assertEquals("Mobile number should be of 8 digits or greater!", register("Ann", "ann@example.com", "ann@example.com", "0300"));
		assertMarked(R.id.txtMobile);
		// None of the rejected attempts reached the server: no user row holds the tried name in
		// column 1.
		assertNull(server.data.get("user").stream().filter(u -> u[1].equals("Ann")).findAny().orElse(null));
	}

	@Test
	public void refusalsAreShown()
	{
		// The server refuses a taken user name and a taken email, and a hyphenated mobile gets the
		// generic not-responding message. Once the server is stopped, the request times out.
		assertEquals("User already exist!", register("C2", "ann@example.com", "ann@example.com", "03001234567"));
		assertEquals("Email already registered!", register("Ann", "c1@example.com", "c1@example.com", "03001234567"));
		assertEquals("Currently, Our system isn't responding. Please try again later. Sorry for the inconvenience!",
				register("Ann", "ann@example.com", "ann@example.com", "0300-1234567"));
		server.stop();
		assertEquals("Request time out. Please check your internet connection and try again later!",
				register("Ann", "ann@example.com", "ann@example.com", "03001234567"));
	}
}
