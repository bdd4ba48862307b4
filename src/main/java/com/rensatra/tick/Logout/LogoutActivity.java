package com.rensatra.tick.Logout;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rensatra.fairtrade.R;

/**
 * Logout tab: hosts LogoutConfirmFragment in fragment_place, which swaps in the thank-you screen.
 */
public class LogoutActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		// Adds the confirmation fragment on every onCreate, whether or not savedInstanceState is
		// null.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_place, new LogoutConfirmFragment()).commit();
	}
}
