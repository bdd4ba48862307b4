package com.rensatra.tick.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;

public class AboutActivity extends Activity {
	
	ImageButton backButton;
	TextView licenseText, copyrightText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		backButton = (ImageButton)findViewById(R.id.aboutBack);
		licenseText = (TextView)findViewById(R.id.aboutContent1);
		copyrightText = (TextView)findViewById(R.id.aboutContent2);
		TextView appVersion = (TextView)findViewById(R.id.Version);
		
		appVersion.setText("4.5");
		
		/// Back Button Event, closes this screen
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Set license text as hyperlink
		licenseText.setClickable(true);
		// Html.fromHtml turns the anchor tag into a link span. The LinkMovementMethod set next is
		// what makes a tap on that span open the link; without it the text would only look like a
		// link.
		licenseText.setText(Html.fromHtml("This app is designed and developed by "
                + "<a href=\"http://www.vendor.example\">Northwind Software Ltd.</a>"
                +" , and has been provided to Acme Brokerage under license for restricted use."));
		licenseText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Copyright text
		copyrightText.setText("The app is protected by copyright laws. Unauthorized reproduction, distribution, use or" +
				" possession of this app, or any portion of it, will result in severe civil and criminal penalties.");
		
	}
	
	@Override
	public void onBackPressed() {
		// Back key is ignored on this screen
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Repeat events are filtered out, so holding the key reaches the handler once.
	    // onBackPressed does nothing here, and the event still goes on to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	       onBackPressed();
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this activity as the shared app context each time it comes back to the
		// foreground.
		AppState.appContext = this;
	}
	

	

}
