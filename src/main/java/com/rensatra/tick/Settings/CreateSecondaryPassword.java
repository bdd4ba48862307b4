/*
 * Shows the steps for getting a pass code for the secondary password, using the same view ids as
 * the PIN screen. Views are bound in onCreate, and the text and click listeners are set in
 * onStart. The pass code button opens GetPassCodeSecondaryPassword with an "id" extra of
 * CreateSecondaryPassword, then finishes this screen.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;

public class CreateSecondaryPassword extends Activity {
	ImageButton backButton;
	Button passCodeButton;
	TextView descriptionView;
	
	/**
	 * The body is empty, so the hardware back key does not close the screen; onKeyDown forwards
	 * back presses here.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_secondary_password);
		
		backButton = (ImageButton)findViewById(R.id.createPinBack);
		passCodeButton = (Button)findViewById(R.id.getPassCode);
		descriptionView = (TextView)findViewById(R.id.createPinContent);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onBackPressed();
		}
	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Records this activity as the current context in AppState on every resume.
		AppState.appContext = this;
				
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		        
		// Each newline-separated step starts with the decoded entity character. The whole text
		// goes into descriptionView, the only text view bound in this class.
		String steps = Html.fromHtml("&#8226") + " Use 'Get Pass Code' button below.\n"
				+ Html.fromHtml("&#8226") + " Input correct password, email address and mobile number.\n"
				+ Html.fromHtml("&#8226") + " Press the button 'Get Pass Code'.\n"
				+ Html.fromHtml("&#8226") + " 12-digit numeric Pass Code will be send via SMS or email.\n"
				+ Html.fromHtml("&#8226") + " This Pass Code will be valid for 30 minutes.\n"
				+ Html.fromHtml("&#8226") + " Within this time, go to 'Get Password' section.\n"
				+ Html.fromHtml("&#8226") + " Use this Pass Code to create your desired 8-12 alpha numeric Secondary Password.";

		descriptionView.setText(steps);
	
		passCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				Intent intent = new Intent(CreateSecondaryPassword.this, GetPassCodeSecondaryPassword.class);
				intent.putExtra("id", "CreateSecondaryPassword");
				startActivity(intent);
				finish();
			}
		}); 
		
	}
	
	
}
