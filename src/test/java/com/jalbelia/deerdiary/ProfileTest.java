/*
 * Tests the profile screen against the test service. The flows covered are login, restoring the
 * saved user on Home, creating and editing accounts, failures shown as toasts, logout, and the
 * camera picture flow. The logged-in user is static state on Profile, read through getUserInfo and
 * isUserLoggedIn. Tests set it with setUserInfo and check it after each flow, so what one step
 * leaves there shapes the next.
 */
package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalbelia.deerdiary.types.UserInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Builds a fresh Profile on the login form and submits it. It returns without waiting, so
	 * callers wait for whatever result they expect.
	 */
	private Profile logIn(String email, String password) {
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		type(profile, R.id.textEmail, email);
		type(profile, R.id.textPassword, password);
		profile.findViewById(R.id.buttonDone).performClick();
		return profile;
	}

	/**
	 * Puts the user in Profile's static state before building the screen, so the screen opens on
	 * the profile view without a login.
	 */
	private Profile showLoggedIn(UserInfo user) {
		Profile.setUserInfo(app, user);
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		waitFor("the profile", () -> text(profile, R.id.textDisplayName).equals(user.getDisplayName()));
		return profile;
	}

	/** The login shows the profile; after a restart Home fetches the saved user again. */
	@Test
	public void logInShowsProfileAndHomeRestoresIt() {
		// The login only works if createUser gave the account the password "secret", which later
		// tests rely on too.
		UserInfo jo = createUser("Jo Hunter", "jo@mail.example");
		Profile profile = logIn("jo@mail.example", "secret");
		waitFor("the profile", () -> profile.findViewById(R.id.buttonLogout) != null);
		assertEquals("jo@mail.example", text(profile, R.id.textUserName));
		assertEquals("Jo Hunter", text(profile, R.id.textDisplayName));
		assertEquals("jo@mail.example", text(profile, R.id.textEmail));

		// a new process: nobody in memory, the saved id in the preferences
		Profile.setUserInfo(app, new UserInfo());
		// Home is built only for its startup work. The wait then requires the user it restores
		// from the preferences to come back from the service.
		Robolectric.buildActivity(Home.class).setup();
		waitFor("the saved user", Profile::isUserLoggedIn);
		assertEquals(jo.getUserId(), Profile.getUserInfo().getUserId());
		assertEquals("Jo Hunter", Profile.getUserInfo().getDisplayName());
	}

	@Test
	public void profileOpenedWhileTheServiceIsDownKeepsTheLogin() {
		UserInfo jo = createUser("Jo Hunter", "jo@mail.example");
		Profile.setUserInfo(app, jo);
		serviceDown();
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		// The refresh dialog closing marks the end of the failed request. The user set before it
		// must still be logged in and shown.
		waitFor("the refresh", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Profile.isUserLoggedIn());
		assertEquals("Jo Hunter", text(profile, R.id.textDisplayName));
	}

	@Test
	public void wrongPasswordShowsLoginFailed() {
		createUser("Jo Hunter", "jo@mail.example");
		Profile profile = logIn("jo@mail.example", "wrong");
		waitForToast(R.string.login_failed);
		assertFalse(Profile.isUserLoggedIn());
		// The Create button is on the login form, so its presence shows the screen stayed there.
		assertNotNull(profile.findViewById(R.id.buttonCreate));
	}

	/** The editor creates the account, whose new user is logged in and shown. */
	@Test
	public void createProfileLogsTheNewUserIn() {
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		profile.findViewById(R.id.buttonCreate).performClick();
		// Create opens an empty editor even though the shared Profile state may hold a user.
		assertEquals("", text(profile, R.id.textDisplayName));
		type(profile, R.id.textUserName, "annie");
		// The ampersand must survive both the request and the stored record, so the same name is
		// checked on screen and from the service.
		type(profile, R.id.textDisplayName, "Ann & Al Archer");
		type(profile, R.id.textEmail, "ann@mail.example");
		type(profile, R.id.textPassword, "arrow");
		profile.findViewById(R.id.buttonDone).performClick();
		waitFor("the new profile", () -> profile.findViewById(R.id.buttonLogout) != null);

		assertEquals("Ann & Al Archer", text(profile, R.id.textDisplayName));
		UserInfo stored = UserInfo.getFromWebRequest(app, "ann@mail.example", "arrow");
		// A nonzero id shows the service assigned one, and the logged-in user must carry that same
		// id.
		assertTrue(stored.getUserId() != 0);
		assertEquals("Ann & Al Archer", stored.getDisplayName());
		assertEquals(stored.getUserId(), Profile.getUserInfo().getUserId());
	}

	@Test
	public void createWithTakenEmailShowsCreateFailed() {
		createUser("Jo Hunter", "jo@mail.example");
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		profile.findViewById(R.id.buttonCreate).performClick();
		// Only the email is typed, and it clashes with the existing account, so the create fails
		// and nobody is logged in.
		type(profile, R.id.textEmail, "jo@mail.example");
		profile.findViewById(R.id.buttonDone).performClick();
		waitForToast(R.string.profile_create_failed);
		assertFalse(Profile.isUserLoggedIn());
	}

	/** Edit fills the editor with the user; Back leaves the service alone, Done saves. */
	@Test
	public void editProfileSavesOnDoneOnly() {
		UserInfo jo = createUser("Jo Hunter", "jo@mail.example");
		Profile profile = showLoggedIn(jo);

		profile.findViewById(R.id.buttonEdit).performClick();
		assertEquals("Jo Hunter", text(profile, R.id.textDisplayName));
		// The editor is filled with the stored password too, not only the visible fields.
		assertEquals("secret", text(profile, R.id.textPassword));
		type(profile, R.id.textDisplayName, "Jo the Hunter");
		profile.findViewById(R.id.buttonBack).performClick();
		assertEquals("Jo Hunter", text(profile, R.id.textDisplayName));
		// Back must neither change the screen's display name nor send the edit, so the service
		// still has the old name.
		assertEquals("Jo Hunter", UserInfo.getFromWebRequest(app, jo.getUserId()).getDisplayName());

		profile.findViewById(R.id.buttonEdit).performClick();
		type(profile, R.id.textDisplayName, "Jo the Hunter");
		profile.findViewById(R.id.buttonDone).performClick();
		waitFor("the saved profile", () -> profile.findViewById(R.id.buttonLogout) != null);
		assertEquals("Jo the Hunter", text(profile, R.id.textDisplayName));
		assertEquals("Jo the Hunter", UserInfo.getFromWebRequest(app, jo.getUserId()).getDisplayName());
	}

	@Test
	public void saveWithTakenEmailShowsUpdateFailed() {
		createUser("Ann Archer", "ann@mail.example");
		Profile profile = showLoggedIn(createUser("Jo Hunter", "jo@mail.example"));
		profile.findViewById(R.id.buttonEdit).performClick();
		type(profile, R.id.textEmail, "ann@mail.example");
		profile.findViewById(R.id.buttonDone).performClick();
		waitForToast(R.string.profile_update_failed);
		// After the failed update the in-memory user keeps its old email.
		assertEquals("jo@mail.example", Profile.getUserInfo().getEmail());
	}

	/** Logging out clears the saved id and the cached picture, and Home restores nobody. */
	@Test
	public void logOutForgetsTheUser() throws Exception {
		UserInfo jo = createUser("Jo Hunter", "jo@mail.example");
		logIn("jo@mail.example", "secret");
		waitFor("the login", Profile::isUserLoggedIn);
		Profile profile = showLoggedIn(jo);
		File cached = app.getFileStreamPath("cached_profile_image.jpg");
		// The cached picture is created if absent, so its removal by logout can be checked.
		assertTrue(cached.exists() || cached.createNewFile());

		profile.findViewById(R.id.buttonLogout).performClick();
		assertNotNull(profile.findViewById(R.id.buttonCreate));
		assertFalse(Profile.isUserLoggedIn());
		assertFalse(cached.exists());
		// Logout writes 0 rather than removing the key. The −1 default would show the key was
		// missing instead.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("LoggedInUserId", -1));

		Robolectric.buildActivity(Home.class).setup();
		// Idling the main looper runs whatever Home posted at startup before the check that nobody
		// was restored.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Profile.isUserLoggedIn());
	}

	/** The camera's picture is uploaded, set on the user, downloaded, cached, and saved by Done. */
	@Test
	public void cameraPictureBecomesTheProfilePicture() throws Exception {
		UserInfo jo = createUser("Jo Hunter", "jo@mail.example");
		Profile profile = showLoggedIn(jo);
		profile.findViewById(R.id.buttonEdit).performClick();
		profile.findViewById(R.id.buttonUploadProfilePic).performClick();
		// Item 0 of the picture dialog chooses the camera, which starts an image-capture intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent camera = shadowOf(profile).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo is written to the file the app named in EXTRA_OUTPUT, so the result carries no
		// data and null is passed.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeImage(photo);
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);

		File cached = app.getFileStreamPath("cached_profile_image.jpg");
		// Three stages follow. The upload fills the user's image URL, the download fills the
		// cached file, and only Done saves the URL to the service.
		waitFor("the uploaded picture", () -> !Profile.getUserInfo().getImageUrl().isEmpty());
		String imageUrl = Profile.getUserInfo().getImageUrl();
		waitFor("the downloaded picture", () -> cached.length() > 0);
		profile.findViewById(R.id.buttonDone).performClick();
		waitFor("the saved profile", () -> profile.findViewById(R.id.buttonLogout) != null);
		assertEquals(imageUrl, UserInfo.getFromWebRequest(app, jo.getUserId()).getImageUrl());
		assertNotNull(((ImageView) profile.findViewById(R.id.imageProfile)).getDrawable());
	}
}
