/*
 * Shows the closing summary after logout: login time, logout time and session length, each as
 * HH:MM:SS. On start it marks the app as logged out, fills the texts once per instance, and wires
 * the OK button to restart LoginActivity and finish the hosting activity.
 */
package com.rensatra.tick.Logout;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppState;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LogoutThankYouFragment extends Fragment
{
	/**
	 * Stays zero until the first onStart computes the session length, so the times are filled only
	 * once per instance.
	 */
	private long sessionElapsedMillis = 0;
	private TextView thankYouText,loginTimeText,logoutTimeText,elapsedTimeText;
	private Button logoutOkButton;
	private ImageView houseImageView;
	private View rootView;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing LoginActivity, and the "Login"
	 * extra of 1 goes with the intent; finishing the host afterwards removes the tab screen.
	 */
	private void returnToLogin()
	{
		Intent loginIntent = new Intent(getActivity(), LoginActivity.class);

		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("Login", 1);
		startActivity(loginIntent);
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		if (Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		rootView = inflater.inflate(R.layout.logout_fragment_two, container, false);
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Set on every start, before any view work, so the flag holds even if a later step throws.
		AppState.isLoggedOut = true;
		thankYouText = (TextView) rootView.findViewById(R.id.textLogout);
		loginTimeText = (TextView) rootView.findViewById(R.id.label1Value);
		logoutTimeText = (TextView) rootView.findViewById(R.id.label2Value);
		elapsedTimeText = (TextView) rootView.findViewById(R.id.label3Value);
		logoutOkButton = (Button) rootView.findViewById(R.id.btnLogoutOk);
		houseImageView = (ImageView) rootView.findViewById(R.id.houseImageTwo);
		houseImageView.setImageResource(R.drawable.house_logo);
		thankYouText.setText(Html.fromHtml("Thank you for using <i><font color=\""+getResources().getColor(R.color.orange)+"\">Tick  </i></font> 4.5"));
		// Login time is shown exactly as stored in AppState, without reformatting.
		loginTimeText.setText(AppState.loginTime);

		if (sessionElapsedMillis == 0)
		{
			// This is the First Time
			Calendar currentDate;
			int hour,minutes,seconds;
			long sessionDuration;
			String secondString, minuteString, hourString;

			currentDate = Calendar.getInstance();
			hour = currentDate.get(Calendar.HOUR_OF_DAY);
			minutes = currentDate.get(Calendar.MINUTE);
			seconds = currentDate.get(Calendar.SECOND);
			secondString = String.valueOf(seconds);
			minuteString = String.valueOf(minutes);
			hourString = String.valueOf(hour);
			// Single-digit values get a leading zero, so 9:5:3 is shown as 09:05:03.
			if (secondString.length() == 1) secondString = "0" + secondString;
			if (minuteString.length() == 1) minuteString = "0" + minuteString;
			if (hourString.length() == 1) hourString = "0" + hourString;
			logoutTimeText.setText(hourString + ":" + minuteString + ":" + secondString);

			// The session length is measured from AppState.sessionDate to now, and storing it also
			// makes the zero check fail on later starts.
			sessionElapsedMillis = System.currentTimeMillis() - AppState.sessionDate.getTime();
			sessionDuration = TimeUnit.MILLISECONDS.toSeconds(sessionElapsedMillis);
			seconds = (int) (sessionDuration % 60);
			minutes = (int) ((sessionDuration / 60) % 60);
			// Hours wrap at 24, so whole days are dropped: 3725 s gives 01:02:05, and 90061 s (1
			// day 1 h 1 min 1 s) gives 01:01:01.
			hour = (int) ((sessionDuration / (60 * 60)) % 24);
			secondString = String.valueOf(seconds);
			minuteString = String.valueOf(minutes);
			hourString = String.valueOf(hour);
			if (secondString.length() == 1) secondString = "0" + secondString;
			if (minuteString.length() == 1) minuteString = "0" + minuteString;
			if (hourString.length() == 1) hourString = "0" + hourString;
			elapsedTimeText.setText(hourString + ":" + minuteString + ":" + secondString);
		}
		logoutOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnToLogin();
			}
		});
	}
}
