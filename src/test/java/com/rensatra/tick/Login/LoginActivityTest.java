/*
 * Exercises the login screen against the local broker server. It covers the settings check that
 * enables the login button and sets AppConfig's feature switches, the refusals that keep the
 * button disabled, and the logo links. It also checks the field checks, what a successful login
 * loads into AppState and the local database, the message each account status brings, and a
 * session taken by another login mid-load. Each test edits the server's data tables to bring out
 * its case, and dialogs are read only once no progress spinner is up.
 */
package com.rensatra.tick.Login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Host;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.stream.Collectors;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
	private BrokerServer server;
	private LoginActivity login;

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

	private Button open()
	{
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return (Button) login.findViewById(R.id.btnLogin);
	}

	/** The message of the dialog shown last, once no spinner is up. */
	private static String message()
	{
		// Gives null while any progress dialog still shows or the latest alert is closed, so a
		// caller waiting on a message does not read an alert left over from before the request.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boolean spinning = ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
		return dialog == null || spinning || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Clicks OK on the dialog shown last. */
	private static void ok()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that the button's handler, such as starting the next screen,
		// has run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in on the open login screen and waits for the dialog with this message. */
	private void logIn(String user, String password, String message)
	{
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.onLoginClick(null);
		// Consecutive calls in one test wait for different messages, so the earlier alert, still
		// on screen, cannot satisfy the next wait.
		Host.waitFor(() -> message.equals(message()));
	}

	@Test
	public void settingsCheckEnablesLoginAndSetsTheFeatures()
	{
		// Each flag is first set opposite to what the settings answer should give, so each
		// assertion proves the settings check wrote that flag. Column 7 set to isAllowMITNo turns
		// MIT off while the rest stay on.
		AppConfig.isShortSellAllowed = AppConfig.isLBBuyAllowed = AppConfig.isLBSellAllowed = AppConfig.isPMEXAllowed = false;
		AppConfig.isFOKAllowed = AppConfig.isMBOMBPAllowed = false;
		AppConfig.isMITAllowed = true;
		server.data.get("settings").get(0)[7] = "isAllowMITNo";
		Button loginButton = open();
		Host.waitFor(loginButton::isEnabled);
		// An enabled login button also gets the button_bg background.
		assertEquals(R.drawable.button_bg, shadowOf(loginButton.getBackground()).getCreatedFromResId());
		// The trading server's address is taken from the settings answer.
		assertEquals(BrokerServer.BASE_URL, AppConfig.baseUrl);
		assertTrue(AppConfig.isShortSellAllowed && AppConfig.isLBBuyAllowed && AppConfig.isLBSellAllowed && AppConfig.isPMEXAllowed);
		assertTrue(AppConfig.isFOKAllowed && AppConfig.isMBOMBPAllowed && !AppConfig.isMITAllowed);
	}

	@Test
	public void olderAppIsSentToTheStore()
	{
		// Column 1 of the settings row decides the version outcome. A 3 brings the update prompt,
		// while a 1 brings the out-of-date server refusal in settingsRefusalsKeepLoginOff.
		server.data.get("settings").get(0)[1] = "3";
		Button loginButton = open();
		Host.waitFor(() -> "Please update your application!".equals(message()));
		assertFalse(loginButton.isEnabled());
		// Pressing OK on the update alert opens the app's store page.
		ok();
		assertEquals("https://play.google.com/store/apps/details?id=com.rensatra.fairtrade",
				shadowOf(login).getNextStartedActivity().getDataString());
	}

	/** Opens the login screen and waits for the settings check to refuse with this message. */
	private void refused(String message)
	{
		Button loginButton = open();
		Host.waitFor(() -> message.equals(message()));
		assertFalse(loginButton.isEnabled());
	}

	@Test
	public void settingsRefusalsKeepLoginOff()
	{
		// The refusals go from the server's side outward: an out-of-date server, a missing
		// settings table, a stopped server, and finally no network. Each one reopens the screen
		// and leaves login disabled.
		server.data.get("settings").get(0)[1] = "1";
		refused("Server is out dated. Please contact Administrator!");
		server.data.remove("settings");
		refused("Server is offline. Please try again later!");
		server.stop();
		refused("Server is not responding. Please try again later !");
		// With the active network info removed, the refusal names the lost internet connection.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		refused("You are not connected to Internet. Please try again later !");
	}

	@Test
	public void logosOpenTheWebSites()
	{
		open();
		login.findViewById(R.id.imageLogin).performClick();
		Intent chooser = shadowOf(login).getNextStartedActivity();
		// The logo opens a chooser, and the web address is carried by the intent wrapped inside
		// it.
		assertEquals("http://broker-g.example/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		login.onCatalystLogoClick(null);
		chooser = shadowOf(login).getNextStartedActivity();
		assertEquals("http://www.vendor.example/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void emptyUserNameIsMarked()
	{
		open();
		NxGEditText userName = (NxGEditText) login.findViewById(R.id.txtUserName);
		login.onLoginClick(null);
		// An empty user name is caught on the screen itself with an error border, the focus and a
		// toast.
		assertEquals(R.drawable.errorborder, shadowOf(userName.getBackground()).getCreatedFromResId());
		assertTrue(userName.hasFocus());
		assertEquals("Please enter valid user name!", Host.toast());
	}

	@Test
	public void loginLoadsAccountsScripsAndContracts()
	{
		// Cleared first so that this login has to load the contracts again.
		AppState.contractList.clear();
		Intent main = Host.login("C1", "secret");
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("1001 Account One, 1002 Account Two",
				AppState.accountList.stream().map(a -> a.getFirst() + " " + a.getSecond()).collect(Collectors.joining(", ")));
		// Scrip keys are the name and market joined by a colon. The seeded data gives seven of
		// them, the futures contract included.
		assertEquals("[ABC-JAN:FUT, ABC:ODL, ABC:REG, OGD:ODL, OGD:REG, XYZ:ODL, XYZ:REG]", AppState.scripKeys.toString());
		assertEquals("[CRUDE10-FEB, GOLD1OZ-JAN]", AppState.contractNames.toString());
	}

	@Test
	public void withoutPmexNoContractsAreLoaded()
	{
		AppState.contractList.clear();
		AppState.contractNames.clear();
		// Column 5 switched to isAllowPMEXNo still lets the login succeed, but no contract is
		// loaded.
		server.data.get("settings").get(0)[5] = "isAllowPMEXNo";
		assertEquals(MainTabActivity.class.getName(), Host.login("C1", "secret").getComponent().getClassName());
		assertTrue(AppState.contractNames.isEmpty());
	}

	@Test
	public void secondLoginTakesScripsAndContractsFromTheCache()
	{
		AppState.contractList.clear();
		Host.login("C1", "secret");
		AppState.contractList.clear();
		AppState.contractNames.clear();
		// The server now has no scrips or contracts, yet the second login still ends with seven
		// scrips and both contracts, so they must come from the local store.
		server.data.get("scrip").clear();
		server.data.get("contract").clear();
		Host.login("C1", "secret");
		assertEquals(7, AppState.scripList.size());
		assertEquals("[CRUDE10-FEB, GOLD1OZ-JAN]", AppState.contractNames.toString());
	}

	@Test
	public void contractAnswerWithNoContractsKeepsTheStoredOnes()
	{
		AppState.contractList.clear();
		Host.login("C1", "secret");
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Backdating the stored contract load date makes the next login ask for contracts again.
		// Its empty answer must leave the two stored contracts in place.
		db.setLoadDateContract("01/01/2000");
		AppState.contractList.clear();
		server.data.get("contract").clear();
		Host.login("C1", "secret");
		assertEquals(2, db.countContracts());
	}

	@Test
	public void statusCodesShowTheirMessages()
	{
		Host.waitFor(open()::isEnabled);
		// Each user name brings its own status and each status its own message. The alerts are
		// left up, and the distinct messages keep each wait apart.
		logIn("C6", "secret", "Unable to authenticate. Please try again later!");
		logIn("C2", "secret", "Your account has been locked. Please contact administrator!");
		logIn("C7", "secret", "Your account has been inactive. Please contact administrator!");
		logIn("C9", "secret", "Your account has been suspended. Please contact administrator!");
		logIn("C1", "wrong", "Invalid login credentials!");
		logIn("C10", "secret", "Server is offline. Please try again later!");
		logIn("C11", "secret", "Either your previous session is not expired yet (re-try after few seconds) or you are already logged in!");
		logIn("C5", "secret", "Trading is closed for maintenance.");
	}

	@Test
	public void statusCodesOpenTheChangeScreens()
	{
		// Statuses that ask for a new password or PIN show a message, and OK then opens the change
		// screen with Tag extra 2 and closes the login screen. Only C4 goes to ChangePIN; the rest
		// go to ChangePassword.
		for (String[] status : Arrays.asList(
				new String[] {"C3", "Your password has been expired. Please change your password!"},
				new String[] {"C8", "Please change your password!"},
				new String[] {"C12", "Please change your password and PIN!"},
				new String[] {"C13", "Please change your password!"},
				new String[] {"C14", "Please change your password and PIN!"},
				new String[] {"C4", "Please change your PIN!"}))
		{
			Host.waitFor(open()::isEnabled);
			logIn(status[0], "secret", status[1]);
			ok();
			Intent next = shadowOf(login).getNextStartedActivity();
			assertEquals((status[0].equals("C4") ? ChangePIN.class : ChangePassword.class).getName(), next.getComponent().getClassName());
			assertEquals(2, next.getIntExtra("Tag", 0));
			assertTrue(login.isFinishing());
		}
	}

	@Test
	public void offlineServerAtLoginIsReported()
	{
		Host.waitFor(open()::isEnabled);
		// Removing the settings table after the button is enabled makes the login request itself
		// fail, which is reported as a timeout.
		server.data.remove("settings");
		logIn("C1", "secret", "Request time out. Please check your internet connection and try again later!");
	}

	@Test
	public void unreadableLoginAnswerIsReported()
	{
		// Column 3 of the first user row is set to a word, after which the login answer cannot be
		// read and the generic exception message shows.
		server.data.get("user").get(0)[3] = "locked";
		Host.waitFor(open()::isEnabled);
		logIn("C1", "secret", "Some exception occurred. Please try again later !");
	}

	@Test
	public void loginElsewhereWhileLoadingLeavesTheLoginScreen() throws Exception
	{
		Host.waitFor(open()::isEnabled);
		((EditText) login.findViewById(R.id.txtUserName)).setText("C1");
		((EditText) login.findViewById(R.id.txtPassword)).setText("secret");
		login.onLoginClick(null);
		// Waits at most 1000 tries of 10 ms for loginStatus to become 0 before the second login is
		// sent, so that it lands while loading is under way.
		for (int i = 0; AppState.loginStatus != 0 && i < 1000; i++)
			Thread.sleep(10);
		// Logs the same user in directly, taking the session while the screen is still loading.
		HttpSender.sendRequest(BrokerServer.BASE_URL + "AndroidLoginServlet?userid=C1&password=secret");
		Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		// Every dialog must end up closed, with the login screen still open.
		assertFalse(login.isFinishing());
	}
}
