package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.jalbelia.deerdiary.types.DiaryListEntry;
import com.jalbelia.deerdiary.types.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.WebService;

/** Runs each test against a fresh stand-in web service, with nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	static {
		// Android's URLConnection.getContent() gives a stream for images too, where the JVM's would
		// give an AWT image producer; the app casts it to InputStream.
		URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				return connection.getInputStream();
			}
		});
	}

	protected Application app;
	protected WebService service;

	@Before
	public void startService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		service = WebService.start(new File("."), null);
		Profile.setUserInfo(app, new UserInfo());
	}

	@After
	public void stopService() {
		if (service != null) {
			service.stop();
		}
	}

	/** The service goes away, as a lost connection would. */
	protected void serviceDown() {
		service.stop();
		service = null;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets the background tasks and the main looper run until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected void waitForToast(int message) {
		String text = app.getString(message);
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the thumbnail and opens the photo screen it asks for, once the photo shows there. */
	protected static DiaryEntryPhoto openPhotoScreen(Activity opener, View thumbnail, int requestCode) {
		thumbnail.performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(opener).getNextStartedActivityForResult();
		assertEquals(requestCode, forResult.requestCode);
		DiaryEntryPhoto photo = Robolectric.buildActivity(DiaryEntryPhoto.class, forResult.intent).setup().get();
		waitFor("the photo", () -> photo.findViewById(R.id.imagePhoto).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, photo.findViewById(R.id.progressBar).getVisibility());
		return photo;
	}

	/** Deletes the thumbnail's photo on the photo screen and hands the screen's result back to the opener. */
	protected static void deleteOnPhotoScreen(Activity opener, View thumbnail, int requestCode) {
		DiaryEntryPhoto photo = openPhotoScreen(opener, thumbnail, requestCode);
		photo.findViewById(R.id.buttonDelete).performClick();
		waitFor("the photo screen to close", photo::isFinishing);
		shadowOf(opener).receiveResult(photo.getIntent(), shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
	}

	/** A GPS fix, as the host gives one. */
	protected static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Writes a small photo, as the camera would. */
	protected static void writeImage(File file) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(120, 90, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Uploads a photo to the service as the app's upload tasks do, and gives its stored name. */
	protected String uploadImage() throws Exception {
		File file = new File(app.getCacheDir(), "upload.jpg");
		writeImage(file);
		HttpPost post = new HttpPost("http://" + app.getString(R.string.uri_root) + app.getString(R.string.save_image_uri));
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("userfile", new FileBody(file));
		post.setEntity(entity);
		String answer = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		return new JSONArray(answer).getJSONObject(0).getString("ImageUrl");
	}

	/** Adds an entry of 16 December 2026, 7:05 PM, and gives it as the owner's list has it. */
	protected DiaryListEntry addEntry(UserInfo owner, String summary, boolean isPublic, String... images) {
		Date date = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 19, 5).getTime();
		DiaryListEntry entry = new DiaryListEntry(0, owner.getUserId(), 0, summary,
				"41° Mostly Sunny|Wind 8 mph NW|Precipitation: 20%", date, false, 2, 3, 44.5, -89.5, "", images);
		if (!entry.addViaWebRequest(app) || (isPublic && !entry.makePublicViaWebRequest(app))) {
			fail("could not add " + summary);
		}
		for (DiaryListEntry listed : DiaryListEntry.getUserEntriesFromWebService(app, owner.getUserId())) {
			if (listed.getEntryId() == entry.getEntryId()) {
				return listed;
			}
		}
		throw new AssertionError("not listed: " + summary);
	}

	/** Creates the account on the service as the app's profile editor does. */
	protected UserInfo createUser(String displayName, String email) {
		UserInfo user = new UserInfo(0, email, displayName, email, "secret", "", new Date(), true);
		if (!user.saveViaWebRequest(app)) {
			fail("could not create " + email);
		}
		return user;
	}
}
