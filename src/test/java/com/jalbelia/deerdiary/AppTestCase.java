package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;


import com.jalbelia.deerdiary.types.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		service.stop();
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
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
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

	/** Creates the account on the service as the app's profile editor does. */
	protected UserInfo createUser(String displayName, String email) {
		UserInfo user = new UserInfo(0, email, displayName, email, "secret", "", new Date(), true);
		if (!user.saveViaWebRequest(app)) {
			fail("could not create " + email);
		}
		return user;
	}
}
