/*
 * Builds a horizontal bar of five navigation buttons from the actions_footer layout. It highlights
 * the last chosen button and opens the matching screen when a button is tapped. The chosen button
 * is kept in a static id shared by every footer, so a click in one footer sets the highlight drawn
 * by the next footer built, such as the one in the activity it starts.
 */
package com.jalbelia.deerdiary;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionFooter extends LinearLayout implements View.OnClickListener {
	
	private static int activeID;
	
	/**
	 * This only takes effect if called before a footer is constructed, because the highlight is
	 * read only in the constructor.
	 */
	public static void setInitialActiveID(int initialID){
		activeID = initialID;
	}

	public ActionFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setWeightSum(1);
		
		// With attachToRoot set to true, the buttons become children of this layout, so the
		// findViewById calls below must come after this line.
		LayoutInflater.from(context).inflate(R.layout.actions_footer, this, true);
		
		Button buttonDiary=(Button)findViewById(R.id.buttonDiary);
		Button buttonLinks=(Button)findViewById(R.id.buttonLinks);
		Button buttonProfile=(Button)findViewById(R.id.buttonProfile);
		Button buttonLocation=(Button)findViewById(R.id.buttonLocation);
		Button buttonHome=(Button)findViewById(R.id.buttonHome);
		
		buttonHome.setOnClickListener(this);
		buttonDiary.setOnClickListener(this);
		buttonLinks.setOnClickListener(this);
		buttonProfile.setOnClickListener(this);
		buttonLocation.setOnClickListener(this);
		
		// At most one of these five checks can match the shared id; that button gets its active
		// top icon and the others get their plain icons.
		if(activeID==R.id.buttonHome)
			buttonHome.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.home_small_active,0,0);
		else
			buttonHome.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.home_small,0,0);
		if(activeID==R.id.buttonDiary)
			buttonDiary.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.diary_small_active,0,0);
		else
			buttonDiary.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.diary_small,0,0);
		if(activeID==R.id.buttonLinks)
			buttonLinks.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.links_small_active,0,0);
		else
			buttonLinks.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.links_small,0,0);
		if(activeID==R.id.buttonProfile)
			buttonProfile.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.profile_small_active,0,0);
		else
			buttonProfile.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.profile_small,0,0);
		if(activeID==R.id.buttonLocation)
			buttonLocation.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.location_small_active,0,0);
		else
			buttonLocation.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.location_small,0,0);
	}

	@Override
	public void onClick(View v) {
		// The id is stored before the new activity starts, so that activity's footer, built
		// afterwards, shows the clicked button as active.
		activeID=v.getId();
		switch(v.getId()){
		case R.id.buttonHome:
			getContext().startActivity(new Intent(getContext(),Home.class));
			break;
		case R.id.buttonLocation:
			getContext().startActivity(new Intent(getContext(),UserLocation.class));
			break;
		case R.id.buttonDiary:
			getContext().startActivity(new Intent(getContext(),Diary.class));
			break;
		case R.id.buttonProfile:
			getContext().startActivity(new Intent(getContext(),Profile.class));
			break;
		case R.id.buttonLinks:
			getContext().startActivity(new Intent(getContext(),Links.class));
			break;
		}
	}

}
