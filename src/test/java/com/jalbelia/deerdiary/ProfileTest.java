package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {

	private String text(Profile profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private Profile logIn(String email, String password) {
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		((EditText) profile.findViewById(R.id.textEmail)).setText(email);
		((EditText) profile.findViewById(R.id.textPassword)).setText(password);
		profile.findViewById(R.id.buttonDone).performClick();
		return profile;
	}

	/** J3: email and password log in and the profile shows the user. */
	@Test
	public void logInShowsProfile() {
		createUser("Jo Hunter", "jo@mail.example");
		Profile profile = logIn("jo@mail.example", "secret");
		waitFor("the profile", () -> profile.findViewById(R.id.buttonLogout) != null);
		assertEquals("Jo Hunter", text(profile, R.id.textDisplayName));
		assertEquals("jo@mail.example", text(profile, R.id.textEmail));
	}

	@Test
	public void wrongPasswordShowsLoginFailed() {
		createUser("Jo Hunter", "jo@mail.example");
		Profile profile = logIn("jo@mail.example", "wrong");
		waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(profile.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
	}
}
