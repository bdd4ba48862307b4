/*
 * Robolectric tests cover the settings screens: changing the login password and PIN, forced
 * changes at login, pass codes for creating a PIN or a secondary password, the preferred account
 * and the about screen. They run against a local broker server whose per-user secrets the tests
 * read and check. Helpers drive the screens as a user would: fill types texts into fields and
 * presses a button, answer waits for the next message dialog and presses its positive button, and
 * next builds the screen an activity started last. Validation errors show in a text view on the
 * screen, while server answers come as dialogs, so each check reads one or the other. Each test
 * turns the static secondary-password flag on, since one test turns it off.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Host;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private BrokerServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BrokerServer.start();
		AppConfig.secondaryPasswordEnabled = true;
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Logs in through the login screen and returns it once it has sent the login. */
	private static LoginActivity login(String user, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button button = (Button) login.findViewById(R.id.btnLogin);
		// The login button is waited on until it is enabled, and only then are the fields filled
		// and the button pressed.
		Host.waitFor(button::isEnabled);
		fill(login, R.id.btnLogin, R.id.txtUserName, user, R.id.txtPassword, password);
		return login;
	}

	/** Types the texts into the fields (id, text, ...) and presses the button. */
	private static void fill(Activity screen, int button, Object... fields)
	{
		// Fields go in pairs of view id and text. A field left out keeps the text from the last
		// fill, which the message tests rely on to change one input at a time. An odd count or a
		// non-Integer id throws.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		screen.findViewById(button).performClick();
	}

	private static AlertDialog shown()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded here; otherwise a loading
		// dialog could be taken for the message. A dismissed dialog counts as none.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	/** Waits for the message dialog the screen shows, presses its first button (Ok, Yes) and returns the message. */
	private static String answer()
	{
		Host.waitFor(() -> shown() != null);
		// Fetched again after the wait, because the lambda's result is not kept.
		AlertDialog dialog = shown();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the button's handler posts, such as starting the next screen, before
		// the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Opens the screen the activity started last, which must be of this class. */
	private static <T extends Activity> T next(Activity from, Class<T> screen)
	{
		// The returned intent is taken off the queue, so calling this twice for one start fails on
		// a null intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Logs in as a user who must change something first, answers the login's message and opens the screen it starts. */
	private static <T extends Activity> T forced(String user, String message, Class<T> screen)
	{
		// Every forced-change user in these tests logs in with Pass1234.
		LoginActivity login = login(user, "Pass1234");
		assertEquals(message, answer());
		return next(login, screen);
	}

	/** The class name of the screen the activity started last. */
	private static String started(Activity from)
	{
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Changes the login password Pass1234 to Word5678 on the screen. */
	private static ChangePassword changePassword(ChangePassword change)
	{
		fill(change, R.id.btnOk, R.id.currentpwd, "Pass1234", R.id.newpwd, "Word5678", R.id.cnewped, "Word5678");
		assertEquals("Password Changed Successfully!", answer());
		return change;
	}

	/** Changes the PIN 1234 to 4321 on the screen, given the login password. */
	private static ChangePIN changePin(ChangePIN pin, String password)
	{
		fill(pin, R.id.btnOkpin, R.id.pwd, password, R.id.currentpin, "1234", R.id.newpin, "4321", R.id.cnewpin, "4321");
		assertEquals("PIN Changed Successfully!", answer());
		return pin;
	}

	/** From the create screen, asks for a pass code with S0's details, checks the answer and opens the screen that takes the code. */
	private static <T extends Activity> T passCode(Class<? extends Activity> create, Class<? extends Activity> get, String answer, Class<T> have)
	{
		// The create screen opens with Tag 0, and its Get Pass Code button leads to the request
		// screen.
		Activity screen = open(create, 0);
		screen.findViewById(R.id.getPassCode).performClick();
		screen = next(screen, get);
		fill(screen, R.id.btnSubmit, R.id.getPassPassword, "Pass1234", R.id.getPassEmail, "s0@example.com", R.id.getPassMobileNumber, "03001234500");
		assertEquals(answer, answer());
		// After the request is answered, the button for users who already have a code opens the
		// screen that takes the code.
		screen.findViewById(R.id.btnAlreadyHave).performClick();
		return next(screen, have);
	}

	private static <T extends Activity> T open(Class<T> screen, int tag)
	{
		return Robolectric.buildActivity(screen, new Intent().putExtra("Tag", tag)).setup().get();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsOpensEachScreen()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Host.tab(Host.login("C1", "secret"), "Home")).setup().get();
		ArrayList<View> found = new ArrayList<>();
		home.getWindow().getDecorView().findViewsWithText(found, "Settings", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		SettingsActivity settings = next(home, SettingsActivity.class);
		int[] buttons = { R.id.btnPass, R.id.btnSecPass, R.id.btnCreateSecPass, R.id.btnPIN, R.id.btnCreatePIN, R.id.btnSetAcc, R.id.btnAbtApp };
		Class<?>[] screens = { ChangePassword.class, ChangeSecondaryPassword.class, CreateSecondaryPassword.class, ChangePIN.class,
				CreatePINActivity.class, SetPreferredAccountActivity.class, AboutActivity.class };
		// buttons and screens are parallel arrays, and pressing button i must start screens[i].
		// started() takes each intent off the queue, so every iteration sees only its own.
		for (int i = 0; i < buttons.length; i++)
		{
			settings.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(settings));
		}
		// With the flag off, a newly opened settings screen hides both secondary password buttons.
		AppConfig.secondaryPasswordEnabled = false;
		settings = open(SettingsActivity.class, 0);
		assertEquals(View.GONE, settings.findViewById(R.id.btnSecPass).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.btnCreateSecPass).getVisibility());
	}

	@Test
	public void changePasswordFromSettings()
	{
		Host.login("S0", "Pass1234");
		changePassword(open(ChangePassword.class, 1));
		// A successful change also updates the password kept in app state.
		assertEquals("Word5678", AppState.loginPassword);
		// The old password now fails on the login screen, while the new one reaches the main tabs.
		login("S0", "Pass1234");
		assertEquals("Invalid login credentials!", answer());
		assertEquals(MainTabActivity.class.getName(), Host.login("S0", "Word5678").getComponent().getClassName());
	}

	@Test
	public void changePasswordMessages()
	{
		Host.login("S0", "Pass1234");
		ChangePassword change = open(ChangePassword.class, 1);
		// Each fill changes only some fields, so the checks walk through the local validation one
		// input at a time. Each error shows in the display text view, with no dialog.
		fill(change, R.id.btnOk, R.id.currentpwd, "Pass123", R.id.newpwd, "Word5678", R.id.cnewped, "Word5678");
		assertEquals("Please enter correct current password!", text(change, R.id.display));
		fill(change, R.id.btnOk, R.id.currentpwd, "Pass1234", R.id.newpwd, "Word56a!");
		assertEquals("Please enter correct new password!", text(change, R.id.display));
		fill(change, R.id.btnOk, R.id.newpwd, "Word56ab", R.id.cnewped, "Word56ac");
		assertEquals("Please enter correct confirm password!", text(change, R.id.display));
		// With every field passing the local checks, the display is cleared and the server rejects
		// the old password in a dialog.
		fill(change, R.id.btnOk, R.id.currentpwd, "Pass4321", R.id.cnewped, "Word56ab");
		assertEquals("", text(change, R.id.display));
		assertEquals("Invalid Old Password!", answer());
		// A lost session, and then loginStatus 9, give two different timeout messages from the
		// same button.
		AppState.sessionId = "lost";
		change.findViewById(R.id.btnOk).performClick();
		assertEquals("Request time out. Please check your Internet Connection and Try again later!", answer());
		AppState.loginStatus = 9;
		change.findViewById(R.id.btnOk).performClick();
		assertEquals("Request time out. Try again later!", answer());
	}

	@Test
	public void forcedPasswordChangeOpensMainScreen()
	{
		// S3 must change the password at login. Once it is changed, the screen goes on to the main
		// tabs, and the later PIN change needs the new password.
		ChangePassword change = changePassword(forced("S3", "Your password has been expired. Please change your password!", ChangePassword.class));
		assertEquals(MainTabActivity.class.getName(), started(change));
		changePin(open(ChangePIN.class, 1), "Word5678");
		assertEquals(MainTabActivity.class.getName(), Host.login("S3", "Word5678").getComponent().getClassName());
	}

	@Test
	public void forcedPinChangeOpensMainScreen()
	{
		// S9 must change the PIN; the password change afterwards still works with Pass1234.
		ChangePIN pin = changePin(forced("S9", "Please change your PIN!", ChangePIN.class), "Pass1234");
		assertEquals(MainTabActivity.class.getName(), started(pin));
		changePassword(open(ChangePassword.class, 1));
	}

	@Test
	public void forcedPasswordAndPinChange()
	{
		// S10 must change both: the password screen leads to the PIN screen, which then opens the
		// main tabs.
		ChangePassword change = changePassword(forced("S10", "Please change your password and PIN!", ChangePassword.class));
		assertEquals(MainTabActivity.class.getName(), started(changePin(next(change, ChangePIN.class), "Word5678")));
		assertEquals(MainTabActivity.class.getName(), Host.login("S10", "Word5678").getComponent().getClassName());
	}

	@Test
	public void changePinMessages()
	{
		Host.login("S0", "Pass1234");
		ChangePIN pin = open(ChangePIN.class, 1);
		// As with the password, each fill adjusts one input: the password, a three-digit old PIN,
		// a five-digit new PIN and then an empty confirmation. Each is caught locally in the
		// comment view.
		fill(pin, R.id.btnOkpin, R.id.pwd, "Pass!234", R.id.currentpin, "1234", R.id.newpin, "4321", R.id.cnewpin, "4321");
		assertEquals("Please enter correct current Password!", text(pin, R.id.comment));
		fill(pin, R.id.btnOkpin, R.id.pwd, "Pass1234", R.id.currentpin, "123");
		assertEquals("Please enter correct old PIN!", text(pin, R.id.comment));
		fill(pin, R.id.btnOkpin, R.id.currentpin, "1234", R.id.newpin, "43210");
		assertEquals("Please enter correct New PIN!", text(pin, R.id.comment));
		fill(pin, R.id.btnOkpin, R.id.newpin, "4321", R.id.cnewpin, "");
		assertEquals("Please enter correct Confirm PIN!", text(pin, R.id.comment));
		// From here the inputs pass locally and the server answers in dialogs: a wrong password, a
		// wrong old PIN, a new PIN equal to the old one, and a confirmation that differs.
		fill(pin, R.id.btnOkpin, R.id.pwd, "Pass43ab", R.id.cnewpin, "4321");
		assertEquals("Invalid/Wrong Password!", answer());
		fill(pin, R.id.btnOkpin, R.id.pwd, "Pass1234", R.id.currentpin, "9999");
		assertEquals("Invalid Old PIN!", answer());
		fill(pin, R.id.btnOkpin, R.id.currentpin, "1234", R.id.newpin, "1234");
		assertEquals("New PIN should be different form old PIN!", answer());
		fill(pin, R.id.btnOkpin, R.id.newpin, "4321", R.id.cnewpin, "4322");
		assertEquals("New PIN and confirm PIN should be same!", answer());
		changePin(pin, "Pass1234");
		// After the change the PIN is 4321, so 1234 is now a wrong old PIN.
		fill(pin, R.id.btnOkpin, R.id.currentpin, "1234", R.id.newpin, "5678", R.id.cnewpin, "5678");
		assertEquals("Invalid Old PIN!", answer());
		AppState.sessionId = "lost";
		// With a lost session the PIN screen answers with its own message, unlike the password
		// screen.
		pin.findViewById(R.id.btnOkpin).performClick();
		assertEquals("You are not connected to server. Please Re-Login the App!", answer());
	}

	@Test
	public void createPinWithPassCode()
	{
		Host.login("S0", "Pass1234");
		AlreadyHavePassCodeActivity have = passCode(CreatePINActivity.class, GetPassCodeActivity.class,
				"You will shortly receive an Email and SMS containing Pass Code!", AlreadyHavePassCodeActivity.class);
		// The pass code is read from the server's secrets for S0, where the request above left it.
		fill(have, R.id.btnSubmit, R.id.havePassCode, server.secrets.get("S0")[4], R.id.havePassCodeNewPIN, "4321", R.id.havePassCodeConPIN, "4321");
		assertEquals("Your PIN has been created!", answer());
		// The server now holds 4321 as S0's PIN.
		assertEquals("4321", server.secrets.get("S0")[0]);
	}

	@Test
	public void passCodeMessages()
	{
		Host.login("S0", "Pass1234");
		GetPassCodeActivity get = Robolectric.buildActivity(GetPassCodeActivity.class, new Intent().putExtra("id", "CreatePIN")).setup().get();
		assertEquals("S0", text(get, R.id.getPassUsername));
		// A password of a single space fails the local check.
		fill(get, R.id.btnSubmit, R.id.getPassPassword, " ", R.id.getPassEmail, "s0@example.com", R.id.getPassMobileNumber, "03001234500");
		assertEquals("Please enter valid Password!", text(get, R.id.getPassDisplay));
		fill(get, R.id.btnSubmit, R.id.getPassPassword, "Pass4321", R.id.getPassEmail, "s0@example");
		assertEquals("Please enter valid Email!", text(get, R.id.getPassDisplay));
		fill(get, R.id.btnSubmit, R.id.getPassEmail, "s0@example.com", R.id.getPassMobileNumber, "0300123");
		assertEquals("Please enter valid Mobile Number!", text(get, R.id.getPassDisplay));
		fill(get, R.id.btnSubmit, R.id.getPassMobileNumber, "03001234500");
		assertEquals("Please enter correct Password!", answer());
		fill(get, R.id.btnSubmit, R.id.getPassPassword, "Pass1234", R.id.getPassEmail, "s1@example.com");
		assertEquals("Please enter correct E-mail Address!", answer());
		fill(get, R.id.btnSubmit, R.id.getPassEmail, "s0@example.com", R.id.getPassMobileNumber, "03001234501");
		assertEquals("Please enter correct Mobile Number!", answer());
		fill(get, R.id.btnSubmit, R.id.getPassMobileNumber, "03001234500");
		assertEquals("You will shortly receive an Email and SMS containing Pass Code!", answer());
		// The code from the first request is kept aside. A second request asks for confirmation,
		// and answering Yes brings the same success message, after which the kept code is refused
		// further down.
		String first = server.secrets.get("S0")[4];
		get.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Your Pass Code generation request is in process, do you want to submit another request?", answer());
		assertEquals("You will shortly receive an Email and SMS containing Pass Code!", answer());
		// Opened straight with the id extra, not through the request screen.
		AlreadyHavePassCodeActivity have = Robolectric.buildActivity(AlreadyHavePassCodeActivity.class, new Intent().putExtra("id", "GetPassCode")).setup().get();
		fill(have, R.id.btnSubmit, R.id.havePassCode, "");
		assertEquals("Please enter passcode!", text(have, R.id.havePassCodeComment));
		fill(have, R.id.btnSubmit, R.id.havePassCode, first, R.id.havePassCodeNewPIN, "432");
		assertEquals("Please enter new PIN!", text(have, R.id.havePassCodeComment));
		fill(have, R.id.btnSubmit, R.id.havePassCodeNewPIN, "4321", R.id.havePassCodeConPIN, "43210");
		assertEquals("Please enter confirm PIN!", text(have, R.id.havePassCodeComment));
		fill(have, R.id.btnSubmit, R.id.havePassCodeConPIN, "4321");
		// Every field passes locally now, so the server's refusal of the first code comes as a
		// dialog.
		assertEquals("Please enter correct Pass Code!", answer());
		// The secondary password's request screen checks email and mobile number locally in the
		// same way.
		GetPassCodeSecondaryPassword second = Robolectric.buildActivity(GetPassCodeSecondaryPassword.class, new Intent().putExtra("id", "CreateSecondaryPassword")).setup().get();
		fill(second, R.id.btnSubmit, R.id.getPassPassword, "Pass1234", R.id.getPassEmail, "s0@example", R.id.getPassMobileNumber, "0300");
		assertEquals("Please enter valid Email!", text(second, R.id.getPassDisplay));
		fill(second, R.id.btnSubmit, R.id.getPassEmail, "s0@example.com");
		assertEquals("Please enter valid Mobile Number!", text(second, R.id.getPassDisplay));
	}

	@Test
	public void secondaryPasswordCreatedAndChanged()
	{
		Host.login("S0", "Pass1234");
		AlreadyHavePassCodeSecondaryPassword have = passCode(CreateSecondaryPassword.class, GetPassCodeSecondaryPassword.class,
				"You will shortly receive a Pass Code!", AlreadyHavePassCodeSecondaryPassword.class);
		// Here the new-PIN fields take a password, and a mismatched confirmation is caught
		// locally.
		fill(have, R.id.btnSubmit, R.id.havePassCode, server.secrets.get("S0")[5], R.id.havePassCodeNewPIN, "Thi123rd", R.id.havePassCodeConPIN, "Thi124rd");
		assertEquals("Please enter correct confirm password!", text(have, R.id.havePassCodeComment));
		fill(have, R.id.btnSubmit, R.id.havePassCodeConPIN, "Thi123rd");
		assertEquals("Your Password has been created!", answer());
		ChangeSecondaryPassword change = open(ChangeSecondaryPassword.class, 0);
		// Second12 is not the password just created, so the server refuses it; Thi123rd then
		// changes to Four12th, which the server stores.
		fill(change, R.id.btnOk, R.id.currentpwd, "Second12", R.id.newpwd, "Four12th", R.id.cnewped, "Four12th");
		assertEquals("Invalid Old Password!", answer());
		fill(change, R.id.btnOk, R.id.currentpwd, "Thi123rd");
		assertEquals("Password Changed Successfully!", answer());
		assertEquals("Four12th", server.secrets.get("S0")[1]);
	}

	@Test
	public void preferredAccountIsSavedAndMarked()
	{
		Host.login("C1", "secret");
		DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The saved watch list is there to show that choosing an account leaves it untouched.
		database.saveAccountByUser("C1", "ABC:REG;XYZ:REG;");
		// With the account list emptied, the screen has to load the two accounts itself.
		AppState.accountList.clear();
		SetPreferredAccountActivity screen = open(SetPreferredAccountActivity.class, 0);
		ListView list = screen.getListView();
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(1);
		assertEquals("1002", AppState.accountNumber);
		assertEquals("Account Two", AppState.accountName);
		// Only the chosen row's check mark is visible.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.check).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());
		// Blanking the account number and reopening the screen shows the choice is restored when
		// it opens.
		AppState.accountNumber = "";
		open(SetPreferredAccountActivity.class, 0);
		assertEquals("1002", AppState.accountNumber);
		assertEquals("ABC:REG;XYZ:REG;", database.getScrip("C1"));
	}

	@Test
	public void aboutShowsTextsAndLink()
	{
		AboutActivity about = open(AboutActivity.class, 0);
		Spanned license = (Spanned) ((TextView) about.findViewById(R.id.aboutContent1)).getText();
		assertEquals("http://www.vendor.example", license.getSpans(0, license.length(), URLSpan.class)[0].getURL());
		assertEquals("4.5", text(about, R.id.Version));
		about.findViewById(R.id.aboutBack).performClick();
		// The back control finishes the screen.
		assertEquals(true, about.isFinishing());
	}
}
