/*
 * Shows the "more" screen, whose one button opens a chooser for sending app feedback by email.
 */
package com.jalbelia.deerdiary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class More extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);     
		Button submit = (Button)this.findViewById(R.id.buttonSubmitIssue);
		  
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] recipients = {"feedback@mail.example"};
				Intent email = new Intent(Intent.ACTION_SEND);
				// The "message/rfc822" type narrows the chooser to apps that handle email
				// messages.
				email.setType("message/rfc822");
				// EXTRA_EMAIL expects a String array, even for a single recipient.
				email.putExtra(Intent.EXTRA_EMAIL, recipients);
				email.putExtra(Intent.EXTRA_SUBJECT, "Deer Diary Android App Feedback");
				email.putExtra(Intent.EXTRA_TEXT, "");
				  
				// createChooser asks the user to pick an app each time.
				startActivity(Intent.createChooser(email, "Choose email client:"));
			}
		});
	}
}
