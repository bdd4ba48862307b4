/*
 * Asks the user to confirm closing the app, then logs the session out on the server. The Yes
 * button hides the tab bar, stretches the tab content to the full screen size, clears the
 * logged-in flag and sends a logout GET request through HttpCallTask. When the request answers,
 * LogoutResponseHandler slides a LogoutThankYouFragment into the shared fragment container. The No
 * button just switches back to the first tab.
 */
package com.rensatra.tick.Logout;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.Calendar;

public class LogoutConfirmFragment extends Fragment
{
	private ImageView houseImage;
	private TextView messageText;
	private Button yesButton,noButton;
	private View rootView;

	/**
	 * Only entry point for the logout request; it currently adds nothing beyond calling
	 * sendLogoutRequest.
	 */
	private void logout()
	{
		sendLogoutRequest();
	}

	private void sendLogoutRequest()
	{
		Utilities.log("Logout -> logoutFromServer");
		// The handler runs once the request finishes; it does not inspect the response, so error
		// tokens also lead to the thank-you screen.
		HttpCallTask httpCallTask = new HttpCallTask(this.getActivity(),new LogoutResponseHandler());

		try
		{
			String activityName,sessionId,currentTimeStr;
			String targetURL;
			Calendar currentDate;

			currentDate = Calendar.getInstance();
			// The current time, session id and activity name are URL-encoded so that spaces and
			// symbols in them cannot break the query string.
			currentTimeStr = URLEncoder.encode(currentDate.getTime().toString(), "UTF-8");
			sessionId = URLEncoder.encode(AppState.sessionId,"UTF-8");
			activityName = URLEncoder.encode("LogoutActivity","UTF-8");
			targetURL = AppConfig.baseUrl + "LogOut?FromActivity=" + activityName + "&date=" + currentTimeStr + "&userid=" + AppState.clientCode + "&SESSION_ID=" + sessionId;

			httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{targetURL});
		}
		catch(Exception exp)
		{
			// If building or starting the request fails, it is only logged, so the thank-you
			// screen never appears.
			Utilities.logException(exp);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		super.onCreateView(inflater,container,savedInstanceState);
		// Relaxing the thread policy lets disk and network calls run on the UI thread without
		// StrictMode flagging them.
		if (Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		rootView = inflater.inflate(R.layout.logout_fragment_one,container, false);
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Views are looked up in onStart, so onCreateView must already have set rootView.
		houseImage = (ImageView)rootView.findViewById(R.id.houseImage);
		messageText = (TextView)rootView.findViewById(R.id.text);
		messageText.setText(Html.fromHtml("Do you want to close <i><font color=\""+getResources().getColor(R.color.orange)+"\">Tick  </i></font> 4.5?"));
		yesButton = (Button)rootView.findViewById(R.id.btnYes);
		noButton = (Button)rootView.findViewById(R.id.btnNo);
		yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tab bar is hidden before the request so that the thank-you screen gets the
				// whole screen.
				MainTabActivity.tabHost.getTabWidget().setVisibility(View.INVISIBLE);
				MainTabActivity.tabHost.getTabContentView().setLayoutParams(new RelativeLayout.LayoutParams(MainTabActivity.screenSize.x,MainTabActivity.screenSize.y));
				// The flag is cleared as soon as the user confirms, before the server has
				// answered.
				AppState.isLoggedIn = false;
				logout();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainTabActivity.tabHost.setCurrentTab(0);
			}
		});
		houseImage.setImageResource(R.drawable.house_logo);
	}

	private class LogoutResponseHandler implements PingResultHandler
	{
		@Override
		public String onPingResult(String response)
		{
			try
			{
				LogoutThankYouFragment logoutThankYouFragment = new LogoutThankYouFragment();
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

				// The thank-you screen slides up on entry and down on pop; the two zero arguments
				// mean no animation for the screens it covers.
				fragmentTransaction.setCustomAnimations(R.anim.slide_in_up,0,0,R.anim.slide_out_down);
				// It is added on top of the existing content rather than replacing it.
				fragmentTransaction.add(R.id.fragment_place,logoutThankYouFragment);
				fragmentTransaction.commit();
			}
			catch(Exception exp)
			{
				Utilities.logException(exp);
			}
			return null;
		}
	}
}
