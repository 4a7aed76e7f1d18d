/*
 * Tests navigation between the app's activities under Robolectric. Each test clicks a button, pops
 * the intent that click started, and checks its target class. For Home's buttons and the footer,
 * the test then builds the target from that intent to show it starts. The footer test also checks
 * which footer icon the new screen marks active. The feedback test checks the chooser and email
 * intent the More screen sends.
 */
package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTestCase {

	/** Each of Home's five buttons opens its screen, and the screen starts. */
	@Test
	public void homeButtonsOpenTheirScreens() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		int[] buttons = { R.id.buttonLocation, R.id.buttonDiary, R.id.buttonProfile, R.id.buttonLinks, R.id.buttonMore };
		Class<?>[] screens = { UserLocation.class, Diary.class, Profile.class, Links.class, More.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Building the target with the started intent runs its lifecycle with the same extras
			// a real launch would pass.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
			assertNotNull(screen.getWindow().getDecorView());
		}
	}

	/** The footer opens its five screens; the next screen's footer shows the tapped button active. */
	@Test
	public void footerOpensScreensAndHighlightsTheTappedButton() {
		int[] buttons = { R.id.buttonHome, R.id.buttonLocation, R.id.buttonDiary, R.id.buttonProfile, R.id.buttonLinks };
		Class<?>[] screens = { Home.class, UserLocation.class, Diary.class, Profile.class, Links.class };
		int[] active = { R.drawable.home_small_active, R.drawable.location_small_active, R.drawable.diary_small_active,
				R.drawable.profile_small_active, R.drawable.links_small_active };
		int[] inactive = { R.drawable.home_small, R.drawable.location_small, R.drawable.diary_small,
				R.drawable.profile_small, R.drawable.links_small };
		// All five clicks come from one Diary screen, which stays open, so each click starts from
		// the same footer.
		Activity diary = Robolectric.buildActivity(Diary.class).setup().get();
		for (int i = 0; i < buttons.length; i++) {
			diary.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(diary).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// The target is still checked for Home, but its footer is not, since Home has no
			// footer.
			if (screens[i] == Home.class) {
				continue; // Home has its own buttons, no footer
			}
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
			for (int j = 0; j < buttons.length; j++) {
				// Index 1 of the compound drawables is the top drawable, where the footer icon
				// sits.
				Drawable top = ((Button) screen.findViewById(buttons[j])).getCompoundDrawables()[1];
				// The shadow tells which resource the drawable was loaded from. Only the tapped
				// button, where j equals i, should use its active icon.
				assertEquals(j == i ? active[j] : inactive[j], shadowOf(top).getCreatedFromResId());
			}
		}
	}

	/** The feedback button opens an email chooser with the address and subject. */
	@Test
	public void feedbackOpensEmailChooser() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		((Button) more.findViewById(R.id.buttonSubmitIssue)).performClick();
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT. message/rfc822 limits the
		// offered apps to mail clients.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "feedback@mail.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Deer Diary Android App Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
