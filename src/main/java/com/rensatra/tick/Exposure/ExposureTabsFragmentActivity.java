/*
 * Hosts three tabs (exposure, open position, collateral) that take turns in the `fragment_place`
 * container. One instance of each fragment is created with the activity and reused on every
 * switch. Three flags record which tab is current, and each button click removes the other two
 * fragments, adds its own, and restyles the buttons. The refresh button calls `onClickRefresh` on
 * whichever tagged fragment is visible, and the back key is swallowed by an empty `onBackPressed`.
 */
package com.rensatra.tick.Exposure;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;

public class ExposureTabsFragmentActivity extends FragmentActivity {

	/**
	 * After any tab click exactly one of the three flags is true; exposure starts selected.
	 */
	ExposureFragment exposureFragment;
	boolean exposureSelected = true;
	OpenPositionFragment openPositionFragment;
	boolean openPositionSelected;
	CollateralFragment collateralFragment;
	boolean collateralSelected;

	/**
	 * The fragments are created once per activity instance, so switching tabs reuses the same
	 * objects and whatever state they hold.
	 */
	public ExposureTabsFragmentActivity() {
		exposureFragment = new ExposureFragment();
		openPositionFragment = new OpenPositionFragment();
		collateralFragment = new CollateralFragment();

	}

	/**
	 * Left empty so back presses, including those passed on from `onKeyDown`, do not close this
	 * activity.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exposure_tab_fragment);

		final Button btnExposure = (Button) findViewById(R.id.btnExposure);
		final Button btnOpenPosition = (Button) findViewById(R.id.btnOpenPosition);
		final Button btnCollateral = (Button) findViewById(R.id.btnCollateral);
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);

		// A comma-separated title list relabels two tabs: the second part goes to open position
		// and the first to collateral. For example `Collateral,Positions` labels the open-position
		// tab `Positions`.
		if(AppState.positionTitles.indexOf(",")>=0){
			btnOpenPosition.setText(AppState.positionTitles.split(",")[1]);
			btnCollateral.setText(AppState.positionTitles.split(",")[0]);
		}

		// The exposure tab is shown first, using the same tag that the refresh button looks up.
		FragmentTransaction fragmentTransactionInitialize = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransactionInitialize.replace(R.id.fragment_place, exposureFragment,
				"ExposureFragment");
		fragmentTransactionInitialize.commit();

		btnExposure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the tab already shown does nothing. Otherwise the other two fragments
				// are removed in separate transactions before this one is added.
				if (!exposureSelected) {

					// remove others
					getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();
					getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();

					FragmentTransaction fragmentTransactionAdd1 = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransactionAdd1.add(R.id.fragment_place,
							exposureFragment, "ExposureFragment");
					fragmentTransactionAdd1.commit();

					btnExposure.setTextColor(getResources()
							.getColor(R.color.orange));
					btnOpenPosition.setTextColor(getResources().getColor(
							R.color.white));
					btnCollateral.setTextColor(getResources().getColor(
							R.color.white));

					btnExposure.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.exposure_button100));
					btnOpenPosition.setBackgroundDrawable(getResources()
							.getDrawable(android.R.color.transparent));
					btnCollateral.setBackgroundDrawable(getResources()
							.getDrawable(android.R.color.transparent));
					// The selected tab gets 3 px of bottom padding and the others get none.
					btnExposure.setPadding(0, 0, 0, 3);
					btnOpenPosition.setPadding(0, 0, 0, 0);
					btnCollateral.setPadding(0, 0, 0, 0);

					exposureSelected = true;
					openPositionSelected = false;
					collateralSelected = false;

				}
			}
		});

		btnOpenPosition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!openPositionSelected) {

					// remove others
					getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
					getSupportFragmentManager().beginTransaction().remove(collateralFragment).commit();

					FragmentTransaction fragmentTransactionAdd2 = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransactionAdd2.add(R.id.fragment_place,
							openPositionFragment, "OpenPositionFragment");
					fragmentTransactionAdd2.commit();

					btnExposure.setTextColor(getResources().getColor(
							R.color.white));
					btnOpenPosition.setTextColor(getResources().getColor(
							R.color.orange));
					btnCollateral.setTextColor(getResources().getColor(
							R.color.white));

					btnExposure.setBackgroundDrawable(getResources()
							.getDrawable(android.R.color.transparent));
					// The open-position tab uses the `exposure_button130` background, while the
					// other two tabs use `exposure_button100`.
					btnOpenPosition
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.exposure_button130));
					btnCollateral.setBackgroundDrawable(getResources()
							.getDrawable(android.R.color.transparent));

					btnExposure.setPadding(0, 0, 0, 0);
					btnOpenPosition.setPadding(0, 0, 0, 3);
					btnCollateral.setPadding(0, 0, 0, 0);

					exposureSelected = false;
					openPositionSelected = true;
					collateralSelected = false;

				}
			}
		});

		btnCollateral.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!collateralSelected) {

					// remove others
					getSupportFragmentManager().beginTransaction().remove(exposureFragment).commit();
					getSupportFragmentManager().beginTransaction().remove(openPositionFragment).commit();

					FragmentTransaction fragmentTransactionAdd3 = getSupportFragmentManager()
							.beginTransaction();
					fragmentTransactionAdd3.add(R.id.fragment_place,
							collateralFragment, "CollateralFragment");
					fragmentTransactionAdd3.commit();

					btnExposure.setTextColor(getResources().getColor(
							R.color.white));
					btnOpenPosition.setTextColor(getResources().getColor(
							R.color.white));
					btnCollateral.setTextColor(getResources().getColor(
							R.color.orange));

					btnExposure.setBackgroundDrawable(getResources()
							.getDrawable(android.R.color.transparent));
					btnOpenPosition.setBackgroundDrawable(getResources()
							.getDrawable(android.R.color.transparent));
					btnCollateral.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.exposure_button100));

					btnExposure.setPadding(0, 0, 0, 0);
					btnOpenPosition.setPadding(0, 0, 0, 0);
					btnCollateral.setPadding(0, 0, 0, 3);

					exposureSelected = false;
					openPositionSelected = false;
					collateralSelected = true;

				}
			}
		});

		// Fragments are looked up by the tags given when they were added. Each is checked
		// separately, and only a visible one is refreshed.
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utilities.log("Refresh Button of Scrip is Pressed!");

				// refresh whichever tab fragment is visible
				Fragment fragmentE = getSupportFragmentManager().findFragmentByTag(
						"ExposureFragment");

				Fragment fragmentO = getSupportFragmentManager()
						.findFragmentByTag("OpenPositionFragment");
				Fragment fragmentC = getSupportFragmentManager()
						.findFragmentByTag("CollateralFragment");

				if (fragmentE != null && fragmentE.isVisible()) {
					Utilities.log("exposureFragment");
					((ExposureFragment) fragmentE).onClickRefresh(null);
				}

				if (fragmentO != null && fragmentO.isVisible()) {
					Utilities.log("openPositionFragment");
					((OpenPositionFragment) fragmentO).onClickRefresh(null);
				}

				if (fragmentC != null && fragmentC.isVisible()) {
					Utilities.log("collateralFragment");
					((CollateralFragment) fragmentC).onClickRefresh(null);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exposure, menu);
		return true;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press (repeat count 0) is forwarded to the empty `onBackPressed`;
		// `super.onKeyDown` still runs for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			onBackPressed();

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
