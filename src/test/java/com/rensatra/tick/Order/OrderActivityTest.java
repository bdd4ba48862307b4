/*
 * Drives the order entry and cancel screens against a BrokerServer after logging in as C1. Before
 * each test the secondary password is switched on and the quote caches are cleared. The order
 * screen is built for ABC on REG and counts as ready once its quote poll fills the last trade
 * price. place types the PIN, presses Trade, answers the secondary-password dialog when it is
 * enabled, and submits the confirmation alert, returning the toast that follows. The cancel screen
 * is read back through its text fields by order number, and setting dialogs are found as fragments
 * by tag. Tests cover display, steps, recreation, pausing, forgot links, type lists, validation
 * and server answers.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Host;
import com.rensatra.tick.Settings.GetPassCodeActivity;
import com.rensatra.tick.Settings.GetPassCodeSecondaryPassword;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import broker.BrokerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order entry and cancel through their screens, against the stand-in (C1's PIN 1234, secondary password Second12). */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest
{
	private BrokerServer server;

	@Before
	public void logIn() throws Exception
	{
		server = BrokerServer.start();
		// Quotes, market info and the preferred account are static AppState, so they are reset
		// here to keep one test's values, such as account 1002, from reaching the next test.
		AppState.quotesByCode.clear();
		AppState.marketInfoByCode.clear();
		AppState.accountNumber = "";
		// Some tests switch the secondary password off, and AppConfig is static, so it is turned
		// back on for every test.
		AppConfig.secondaryPasswordEnabled = true;
		Host.login("C1", "secret");
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** The order screen for ABC on REG, as a Home row opens it. */
	private static ActivityController<OrderActivity> screen()
	{
		// These extras are the ones a Home row passes; setup() takes the activity through create,
		// start and resume.
		return Robolectric.buildActivity(OrderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				OrderActivity.class).putExtra("Scrip", "ABC").putExtra("Market", "REG")).setup();
	}

	/** The order screen once its first quote has come. */
	private static OrderActivity open()
	{
		OrderActivity order = screen().get();
		// 10.55 is ABC's first last-trade price; waiting for it means every later read sees a
		// filled screen.
		poll(order, "10.55");
		return order;
	}

	/** Lets the polls due run and waits until the last trade price reads this. */
	private static void poll(OrderActivity order, String last)
	{
		// Three seconds of main-looper time run first so any poll that is due gets sent; the wait
		// then covers its reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Host.waitFor(() -> text(order, R.id.txtLastTradePrice).equals(last));
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The text of the app's own toast view shown last, or null. */
	private static String message()
	{
		Toast toast = ShadowToast.getLatestToast();
		// The message is read from the toastText view inside the toast's own layout.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
	}

	/** Runs the action and returns the toast it leads to. */
	private static String answer(Runnable action)
	{
		// Resetting first means the wait ends only on a toast caused by this action, not one left
		// by an earlier step.
		ShadowToast.reset();
		action.run();
		Host.waitFor(() -> message() != null);
		return message();
	}

	@SuppressWarnings("unchecked")
	private static <T extends DialogFragment> T dialog(Activity activity, String tag)
	{
		Host.waitFor(() -> true);
		// Pending fragment transactions are executed so a dialog that was just shown can be found
		// by its tag; findFragmentByTag returns null if none has it.
		activity.getFragmentManager().executePendingTransactions();
		return (T) activity.getFragmentManager().findFragmentByTag(tag);
	}

	private static void press(DialogFragment dialog, int button)
	{
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		Host.waitFor(() -> true);
	}

	private static String items(Activity activity, int id)
	{
		Adapter adapter = ((Spinner) activity.findViewById(id)).getAdapter();
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		// List.toString gives the '[Limit, Stop Loss, …]' form that the tests compare.
		return items.toString();
	}

	private static void select(Activity activity, int id, String item)
	{
		Spinner spinner = (Spinner) activity.findViewById(id);
		// Every position whose item equals the text is selected, so with duplicates the last one
		// wins; an item that is not there leaves the selection as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(item))
				spinner.setSelection(i);
		Host.waitFor(() -> true);
	}

	/** Trade, the secondary password where it is on, then Submit on the confirmation: the answer shown. */
	private static String place(OrderActivity order)
	{
		type(order, R.id.txtPIN, "1234");
		order.onTradeClick(null);
		// The dialog is expected only while the static flag is on; tests that turn it off go
		// straight to the confirmation.
		if (AppConfig.secondaryPasswordEnabled)
		{
			SecondaryPasswordDialog password = dialog(order, "order_secondary_password");
			password.passwordInput.setText("Second12");
			press(password, DialogInterface.BUTTON_POSITIVE);
		}
		String title = order.getString(R.string.order_confirmation_title);
		// The confirmation alert's message is the order_confirmation_title string; waiting for it
		// skips any earlier alert still recorded as latest.
		Host.waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		return answer(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
	}

	/** The cancel screen for this order number, once cancelorderinfo has filled it. */
	private static CancelActivity cancelScreen(String number)
	{
		CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CancelActivity.class).putExtra("OrderNumber", number)).setup().get();
		// An empty scrip field means the order details have not arrived yet.
		Host.waitFor(() -> text(cancel, R.id.txtScrip).length() > 0);
		return cancel;
	}

	private static String fields(CancelActivity cancel)
	{
		// Eight fields are joined, each followed by '|', for example
		// 'Sell|REG|Limit|ABC|100|10.55|1002|5008|'.
		String shown = "";
		for (int id : new int[] { R.id.txtBuySell, R.id.txtMarket, R.id.txtOrderType, R.id.txtScrip, R.id.txtVolume, R.id.txtPrice,
				R.id.txtAccount, R.id.txtOrderNo })
			shown += text(cancel, id) + "|";
		return shown;
	}

	@Test
	public void placesOrderFromThePreferredAccount()
	{
		// Setting the preferred account before the screen opens makes the account spinner start on
		// 1002 rather than on the first account.
		AppState.accountNumber = "1002";
		OrderActivity order = open();
		// ALLSHR market info comes apart from the scrip quote, so the test waits for it before
		// reading the index value and market volume.
		Host.waitFor(() -> AppState.marketInfoByCode.containsKey("ALLSHR"));
		assertEquals("ABC Cement Ltd 0.55(5.50%) 500 10.50 10.60 800 9.25 10.75 45,123.45 250.0m",
				String.join(" ", text(order, R.id.txtScripName), text(order, R.id.txtChange), text(order, R.id.txtBuyVolume),
						text(order, R.id.txtBuy), text(order, R.id.txtSell), text(order, R.id.txtSellVolume),
						text(order, R.id.txtLowerLock), text(order, R.id.txtUpperLock), text(order, R.id.indexValue),
						text(order, R.id.marketVolume)));
		// The price input starts at the last trade price.
		assertEquals("10.55", text(order, R.id.txtPriceInput));
		assertEquals("1002", ((Spinner) order.findViewById(R.id.spinnerAccount)).getSelectedItem());
		select(order, R.id.spinnerTrade, "Sell");
		// The trade button's label follows the trade spinner in upper case, so Sell reads SELL.
		assertEquals("SELL", text(order, R.id.btnTrade));

		assertEquals("Order has been sent to Trade Server.", place(order));
		// The order gets number 5008 and reads back with the chosen side, type Limit, volume 100,
		// price 10.55 and account 1002.
		assertEquals("Sell|REG|Limit|ABC|100|10.55|1002|5008|", fields(cancelScreen("5008")));
	}

	@Test
	public void scripVolumeAndPriceStepDialogsTakeEffect()
	{
		OrderActivity order = open();
		order.onTxtScripClick(null);
		ScripDialog scrip = dialog(order, "order_scrip_setting");
		// The scrip dialog opens on the screen's current market.
		assertEquals("REG", scrip.marketSpinner.getSelectedItem());
		scrip.scripInput.setText("XYZ");
		press(scrip, DialogInterface.BUTTON_POSITIVE);
		assertEquals("XYZ REG", text(order, R.id.txtScrip));
		// Changing the scrip sets the price to 0 until a quote comes; the next poll then fills in
		// XYZ's last price of 99.25.
		assertEquals("0", text(order, R.id.txtPriceInput));
		poll(order, "99.25");
		assertEquals("99.25", text(order, R.id.txtPriceInput));

		order.onBtnVolumeSettingsClick(null);
		OrderVolumeDialog volume = dialog(order, "order_volume_setting");
		volume.volumeInput.setText("500");
		volume.volumeIncrementInput.setText("50");
		press(volume, DialogInterface.BUTTON_POSITIVE);
		// The dialog sets the volume to 500 and the step to 50, so one plus click gives 550.
		assertEquals("500", text(order, R.id.txtVolumeIncrementInput));
		order.onVolumePlusClick(null);
		assertEquals("550", text(order, R.id.txtVolumeIncrementInput));
		order.onBtnVolumeSettingsClick(null);
		volume = dialog(order, "order_volume_setting");
		// Leaving the step empty keeps the step of 50: 550 becomes 600.
		volume.volumeIncrementInput.setText("");
		press(volume, DialogInterface.BUTTON_POSITIVE);
		order.onVolumePlusClick(null);
		assertEquals("600", text(order, R.id.txtVolumeIncrementInput));

		order.onBtnPriceSettings(null);
		PriceSettingDialog price = dialog(order, "order_price_setting");
		price.priceInput.setText("0.05");
		press(price, DialogInterface.BUTTON_POSITIVE);
		// Setting a price step does not change the price; one plus click then moves 99.25 to 99.3,
		// shown without a trailing zero.
		assertEquals("99.25", text(order, R.id.txtPriceInput));
		order.onPricePlusClick(null);
		assertEquals("99.3", text(order, R.id.txtPriceInput));
		order.onBtnPriceSettings(null);
		price = dialog(order, "order_price_setting");
		// An empty step again keeps 0.05, so 99.3 becomes 99.35.
		price.priceInput.setText("");
		press(price, DialogInterface.BUTTON_POSITIVE);
		order.onPricePlusClick(null);
		assertEquals("99.35", text(order, R.id.txtPriceInput));
	}

	@Test
	public void settingDialogsComeBackWhenTheScreenIsRecreated()
	{
		ActivityController<OrderActivity> screen = screen();
		// All three setting dialogs are opened on a screen whose quote has not been waited for,
		// then the activity is recreated.
		screen.get().onTxtScripClick(null);
		screen.get().onBtnVolumeSettingsClick(null);
		screen.get().onBtnPriceSettings(null);
		// This lookup runs the pending transactions, so all three dialogs exist before recreate.
		dialog(screen.get(), "order_price_setting");
		screen.recreate();
		ScripDialog scrip = dialog(screen.get(), "order_scrip_setting");
		// After recreation the scrip dialog still holds ABC on REG, and the volume and price
		// dialogs are showing again.
		assertEquals("ABC REG", scrip.scripInput.getText() + " " + scrip.marketSpinner.getSelectedItem());
		for (String tag : new String[] { "order_volume_setting", "order_price_setting" })
			assertTrue(dialog(screen.get(), tag).getDialog().isShowing());
	}

	@Test
	public void pollingStopsWhilePausedAndStartsAgainOnResume()
	{
		// the stand-in (one request at a time) holds the first of the quote and indices requests until the screen
		// has paused, so both replies come after the pause
		AtomicInteger asked = new AtomicInteger();
		CountDownLatch answer = new CountDownLatch(1);
		// Both lists are replaced by copies whose get and iterator block on the latch, so any read
		// of either waits until the test releases it.
		for (String kind : new String[] { "capband", "index" })
			server.data.put(kind, new ArrayList<String[]>(server.data.get(kind))
			{
				@Override
				public String[] get(int index)
				{
					hold();
					return super.get(index);
				}

				@Override
				public Iterator<String[]> iterator()
				{
					hold();
					return super.iterator();
				}

				private void hold()
				{
					asked.incrementAndGet();
					try
					{
						answer.await();
					}
					catch (InterruptedException e)
					{
						throw new RuntimeException(e);
					}
				}
			});
		ActivityController<OrderActivity> screen = screen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A count of 1 means one read has started and is held; the screen pauses while it is held.
		Host.waitFor(() -> asked.get() == 1);
		screen.pause();
		answer.countDown();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.settle();
		// Two reads in all: the held one and the one queued behind it. The ten paused seconds add
		// none, so polling stopped during the pause.
		assertEquals(2, asked.get());
		screen.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Resuming sends both requests again, which brings the count to 4.
		Host.waitFor(() -> asked.get() == 4);
	}

	@Test
	public void forgotLinksOpenPassCodeScreensThatComeBackToTheOrder()
	{
		OrderActivity order = open();
		order.findViewById(R.id.btnForgotPIN).performClick();
		Intent pin = shadowOf(order).getNextStartedActivity();
		// The forgot-PIN link starts the pass code screen with the order's scrip and market and
		// the id OrderWindow; its back button returns to an order screen for the same scrip and
		// market.
		assertEquals(GetPassCodeActivity.class.getName() + " ABC REG OrderWindow", describe(pin) + " " + pin.getStringExtra("id"));
		Activity screen = Robolectric.buildActivity(GetPassCodeActivity.class, pin).setup().get();
		screen.findViewById(R.id.getPassCodeBack).performClick();
		assertEquals(OrderActivity.class.getName() + " ABC REG", describe(shadowOf(screen).getNextStartedActivity()));

		OrderActivity again = open();
		type(again, R.id.txtPIN, "1234");
		again.onTradeClick(null);
		SecondaryPasswordDialog password = dialog(again, "order_secondary_password");
		// The secondary password dialog's forgot button does the same for the secondary password
		// screen.
		password.forgotButton.performClick();
		Intent secondary = shadowOf(again).getNextStartedActivity();
		assertEquals(GetPassCodeSecondaryPassword.class.getName() + " ABC REG OrderWindow",
				describe(secondary) + " " + secondary.getStringExtra("id"));
		screen = Robolectric.buildActivity(GetPassCodeSecondaryPassword.class, secondary).setup().get();
		screen.findViewById(R.id.getPassCodeBack).performClick();
		assertEquals(OrderActivity.class.getName() + " ABC REG", describe(shadowOf(screen).getNextStartedActivity()));
	}

	/** The started screen's class, then its Scrip and Market. */
	private static String describe(Intent intent)
	{
		return intent.getComponent().getClassName() + " " + intent.getStringExtra("Scrip") + " " + intent.getStringExtra("Market");
	}

	@Test
	public void cancelShowsTheOrderAndTakesItOut()
	{
		AppConfig.secondaryPasswordEnabled = false;
		// With the secondary password off, place goes straight to the confirmation, and the order
		// goes in as a Buy from account 1001.
		place(open());
		CancelActivity cancel = cancelScreen("5008");
		assertEquals("Buy|REG|Limit|ABC|100|10.55|1001|5008|", fields(cancel));
		assertEquals("Cancel request for order 5008 has been sent to Trade Server.", answer(() -> cancel.onBtnCancelClick(null)));
		// A second cancel of the same order gets the not-found answer.
		assertEquals("Order not found.", answer(() -> cancel.onBtnCancelClick(null)));
		Host.login("C1", "secret");
		assertEquals(4, AppState.requestId);
	}

	@Test
	public void orderAndTradeTypesAreThoseTheSettingsAllow()
	{
		AppConfig.secondaryPasswordEnabled = false;
		OrderActivity order = open();
		// With every setting allowed, five order types and five trade types are listed in this
		// order.
		assertEquals("[Limit, Stop Loss, Market, FOK, MIT]", items(order, R.id.spinnerMarket));
		assertEquals("[Buy, Sell, Short Sell, LB Buy, LB Sell]", items(order, R.id.spinnerTrade));
		select(order, R.id.spinnerTrade, "LB Sell");
		select(order, R.id.spinnerMarket, "Market");
		assertEquals("LB SELL", text(order, R.id.btnTrade));
		place(order);
		// An LB Sell market order reads back on the cancel screen as side Sell, market LB and type
		// mktorder.
		assertEquals("Sell|LB|mktorder|ABC|100|10.55|1001|5008|", fields(cancelScreen("5008")));

		AppConfig.isFOKAllowed = AppConfig.isMITAllowed = false;
		AppConfig.isShortSellAllowed = AppConfig.isLBBuyAllowed = AppConfig.isLBSellAllowed = false;
		order = open();
		// With FOK, MIT, short sell and both LB sides turned off, a newly opened screen lists
		// three order types and two trade types.
		assertEquals("[Limit, Stop Loss, Market]", items(order, R.id.spinnerMarket));
		assertEquals("[Buy, Sell]", items(order, R.id.spinnerTrade));
	}

	@Test
	public void validationMessages()
	{
		AppConfig.secondaryPasswordEnabled = false;
		OrderActivity order = open();
		// No validation failure may open an alert; this reference is compared at the end.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Each step fixes the previous failure and provokes the next. The order is volume, price,
		// price range, limit price, limit range, PIN presence, PIN length.
		type(order, R.id.txtVolumeIncrementInput, "");
		assertEquals("Please enter volume!", answer(() -> order.onTradeClick(null)));
		type(order, R.id.txtVolumeIncrementInput, "100");
		type(order, R.id.txtPriceInput, "0");
		assertEquals("Please enter price!", answer(() -> order.onTradeClick(null)));
		type(order, R.id.txtPriceInput, "12");
		// 12 lies above ABC's upper lock of 10.75, so the price is out of range.
		assertEquals("Price must be in range!", answer(() -> order.onTradeClick(null)));
		type(order, R.id.txtPriceInput, "10.55");
		// Stop Loss brings in the limit price check; switching back to Limit afterwards drops it.
		select(order, R.id.spinnerMarket, "Stop Loss");
		type(order, R.id.txtLimitPriceInput, "0");
		assertEquals("Please enter limit price!", answer(() -> order.onTradeClick(null)));
		type(order, R.id.txtLimitPriceInput, "9");
		// 9 lies below ABC's lower lock of 9.25.
		assertEquals("Limit price must be in range!", answer(() -> order.onTradeClick(null)));
		select(order, R.id.spinnerMarket, "Limit");
		assertEquals("Please enter PIN!", answer(() -> order.onTradeClick(null)));
		type(order, R.id.txtPIN, "123");
		assertEquals("PIN must be of four digit!", answer(() -> order.onTradeClick(null)));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void secondaryPasswordIsCheckedAndAsksOnlyForItsOrder()
	{
		OrderActivity order = open();
		type(order, R.id.txtPIN, "1234");
		order.onTradeClick(null);
		SecondaryPasswordDialog password = dialog(order, "order_secondary_password");
		password.passwordInput.setText("abc");
		press(password, DialogInterface.BUTTON_POSITIVE);
		// 'abc' fails the 8 to 12 alphanumeric rule in the dialog itself, while 'abc99999x' passes
		// that rule and is then refused as incorrect.
		assertEquals("Please enter 8 - 12 alpha numeric characters!", password.errorText.getText().toString());
		password.passwordInput.setText("abc99999x");
		press(password, DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> password.errorText.getText().toString().equals("Incorrect secondary password!"));
		// After the dialog is cancelled, and again after a completed order, OK on the volume
		// dialog must not bring the order flow back.
		press(password, DialogInterface.BUTTON_NEGATIVE);

		order.onBtnVolumeSettingsClick(null);
		assertVolumeOkOpensNothing(order);

		place(order);
		order.onBtnVolumeSettingsClick(null);
		assertVolumeOkOpensNothing(order);
	}

	private static void assertVolumeOkOpensNothing(OrderActivity order)
	{
		OrderVolumeDialog volume = dialog(order, "order_volume_setting");
		AlertDialog shown = (AlertDialog) volume.getDialog();
		press(volume, DialogInterface.BUTTON_POSITIVE);
		// If the latest alert is still the volume dialog's own, OK opened no password or
		// confirmation dialog.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverAnswersAreShown()
	{
		AppConfig.secondaryPasswordEnabled = false;
		OrderActivity order = open();
		type(order, R.id.txtPIN, "9999");
		order.onTradeClick(null);
		// With PIN 9999 the confirmation is still shown, and submitting it brings the Invalid PIN
		// toast.
		assertEquals("Invalid PIN.", answer(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

		// An unknown session id turns the next submission into the disconnect alert.
		AppState.sessionId = "S0";
		order.onTradeClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> "You are disconnected from server. Please re-login the App !".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
