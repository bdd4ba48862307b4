package com.rensatra.tick;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests and the start: the real TabActivity.getTabHost(), waiting for the
 * app's background work, and what a screen shows.
 */
public class Host
{
	/** Lets TabActivity's own getTabHost() run instead of the host's detached TabHost. */
	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends ShadowActivity
	{
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void waitFor(BooleanSupplier condition)
	{
		// The limit is wall-clock time checked after each pass, so a condition true on the last
		// pass still succeeds.
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			// The looper is idled before each check so results posted from background threads are
			// delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the screen never showed the answer");
			try
			{
				// Sleeps between passes so background threads get time to answer.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a second, so that the answers of the requests under way show. */
	public static void settle()
	{
		long end = System.currentTimeMillis() + 1000;
		// Waiting on a clock condition keeps idling the looper for the whole second.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The text of the last toast shown, or null. */
	public static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Draws the activity's window into a PNG file. */
	public static void shot(Activity activity, String file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Fixed 480 by 800 pixels: the window is measured and laid out at that size before it is
		// drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the visible text views and buttons under a view, one a line. */
	public static String texts(View view)
	{
		StringBuilder shown = new StringBuilder();
		// A view that is not visible hides itself and all its children.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		// Buttons and edit texts extend TextView, so they are listed too; a disabled view is
		// marked as such.
		if (view instanceof TextView)
			shown.append(view.getClass().getSimpleName()).append(view.isEnabled() ? "" : " (disabled)")
					.append(": ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown.append(texts(((ViewGroup) view).getChildAt(i)));
		return shown.toString();
	}

	/** Logs in through the login screen and returns the intent of the screen it opens next. */
	public static Intent login(String user, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button loginButton = (Button) login.findViewById(R.id.btnLogin);
		// Login stays disabled until the settings check passes, so fields are filled only after
		// that.
		waitFor(loginButton::isEnabled);
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.onLoginClick(loginButton);
		// peek leaves the intent in place; the return line then takes it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Opens the main screen from the intent the login gave, waits for its tabs and returns the intent
	 * of the tab with this tag, which the host records instead of starting.
	 */
	public static Intent tab(Intent main, String tag)
	{
		// Cleared first so the wait below sees this screen's tab host, not one left from an
		// earlier test.
		MainTabActivity.tabHost = null;
		Robolectric.buildActivity(MainTabActivity.class, main).setup();
		// Logout is the last tab added, so once it exists every tab is there.
		waitFor(() -> MainTabActivity.tabHost != null && shadowOf(MainTabActivity.tabHost).getSpecByTag("Logout") != null);
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(MainTabActivity.tabHost).getSpecByTag(tag));
		return spec.getContentAsIntent();
	}
}
