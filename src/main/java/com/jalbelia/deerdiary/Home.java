/*
 * Acts as the start screen: it refreshes a previously saved login and opens the app's sections.
 * Profile.readSavedUserInfo returns the saved user id, and 0 means none. For a non-zero id, a
 * background task fetches fresh user info and passes it to Profile.setUserInfo. Each of the five
 * buttons tells ActionFooter which footer item should start active, then launches its activity.
 */
package com.jalbelia.deerdiary;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalbelia.deerdiary.types.UserInfo;

public class Home extends Activity {
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check if user info exists - if so, user was logged in previously
		int userId = Profile.readSavedUserInfo(this);
		// Zero means no saved user, so no request is made.
		if (userId != 0) {
			// user was logged in, refresh user info in background
			new DownloadUserInfoTask().execute(userId);
		}
		
		// The layout is set after the task starts; the task's result is only applied later in
		// onPostExecute.
		setContentView(R.layout.home);      
		Button buttonLocation = (Button)this.findViewById(R.id.buttonLocation);
	    Button buttonDiary = (Button)this.findViewById(R.id.buttonDiary);
	    Button buttonProfile = (Button)this.findViewById(R.id.buttonProfile);
	    Button buttonLinks = (Button)this.findViewById(R.id.buttonLinks);
	    Button buttonMore = (Button)this.findViewById(R.id.buttonMore);
	    
	    buttonLocation.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ActionFooter.setInitialActiveID(R.id.buttonLocation);
	    		startActivity(new Intent(Home.this, UserLocation.class));	    		
	    	}    		    	
	    });
	    
	    buttonDiary.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ActionFooter.setInitialActiveID(R.id.buttonDiary);
	    		startActivity(new Intent(Home.this, Diary.class));
	    	}
	    });		    
	    
	    buttonProfile.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ActionFooter.setInitialActiveID(R.id.buttonProfile);
	    		startActivity(new Intent(Home.this, Profile.class));
	    	}
	    });	
	    
	    buttonLinks.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ActionFooter.setInitialActiveID(R.id.buttonLinks);
	    		startActivity(new Intent(Home.this, Links.class));
	    	}
	    });
	    
	    buttonMore.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// The "more" button marks the home footer item active, not its own id.
	    		ActionFooter.setInitialActiveID(R.id.buttonHome);
	    		startActivity(new Intent(Home.this, More.class));
	    	}
	    });	    
	}
	
	 private class DownloadUserInfoTask extends AsyncTask<Integer, Void, UserInfo> {
	
	    protected UserInfo doInBackground(Integer... userIds) {
	        // Runs on a background thread, so the web request does not block the UI.
	        return UserInfo.getFromWebRequest(Home.this, userIds[0]);
	    }
	
	    protected void onPostExecute(final UserInfo result) {
	        // Runs on the UI thread with whatever getFromWebRequest returned, and stores it
	        // through Profile.
	        Profile.setUserInfo(Home.this, result);
	    }
	 }
}
