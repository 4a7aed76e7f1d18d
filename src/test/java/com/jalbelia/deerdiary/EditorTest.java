/*
 * Robolectric tests of the diary entry editor, opened the way the app opens it. A new entry is
 * reached through the list's compose button, and a stored entry through the entry screen's Edit
 * button. Before each test a new account is created and logged in. Location fixes go through the
 * shadow LocationManager, camera and gallery results are delivered by hand with receiveResult, and
 * waitFor polls until background work updates the views. Results are checked through the owner's
 * stored entry list on the service, and failure messages are provoked by stopping the service.
 */
package com.jalbelia.deerdiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbelia.deerdiary.types.DiaryListEntry;
import com.jalbelia.deerdiary.types.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditorTest extends AppTestCase {

	private UserInfo jo;

	@Before
	public void logIn() {
		// This replaces the empty user that AppTestCase logged in, since JUnit runs the
		// superclass's @Before first.
		jo = createUser("Jo Hunter", "jo@mail.example");
		Profile.setUserInfo(app, jo);
	}

	private DiaryEntryEditor compose() {
		// Going through the list's button gives the editor the exact intent the app sends for a
		// new entry.
		Diary diary = Robolectric.buildActivity(Diary.class).setup().get();
		diary.findViewById(R.id.buttonNewDiaryEntry).performClick();
		return Robolectric.buildActivity(DiaryEntryEditor.class, shadowOf(diary).getNextStartedActivity()).setup().get();
	}

	private DiaryEntryEditor edit(DiaryListEntry entry) {
		// The entry screen reads the "entry" extra, and its Edit button starts the editor with
		// that entry.
		Intent intent = new Intent(app, DiaryEntry.class).putExtra("entry", entry);
		DiaryEntry screen = Robolectric.buildActivity(DiaryEntry.class, intent).setup().get();
		screen.findViewById(R.id.buttonEdit).performClick();
		return Robolectric.buildActivity(DiaryEntryEditor.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}

	private void fix(double latitude, double longitude) {
		// The fix reaches whatever location listener the editor registered, which starts the
		// weather request.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(latitude, longitude));
	}

	/** Picks Camera or Gallery in the editor's dialog and gives the request it started. */
	private static ShadowActivity.IntentForResult addPhoto(DiaryEntryEditor editor, int choice) {
		editor.findViewById(R.id.buttonAddPhoto).performClick();
		// Item 0 is Camera and item 1 is Gallery, as takePhoto and editedEntryIsUpdated use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return shadowOf(editor).getNextStartedActivityForResult();
	}

	/** Takes a photo with the camera, picked in the editor's dialog. */
	private static void takePhoto(DiaryEntryEditor editor) throws Exception {
		ShadowActivity.IntentForResult camera = addPhoto(editor, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is expected to save where EXTRA_OUTPUT points, so the JPEG is written to that
		// path. RESULT_OK is then delivered with no data intent, as a camera that saved to the
		// given URI returns.
		writeImage(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	private DiaryListEntry stored() {
		// In these tests the owner has only one entry, so index 0 is it.
		return DiaryListEntry.getUserEntriesFromWebService(app, jo.getUserId()).get(0);
	}

	/** A fix brings the weather, a camera photo is uploaded and shows on the photo screen, and Done saves the entry. */
	@Test
	public void newEntryGetsWeatherAndPhotoAndIsSaved() throws Exception {
		DiaryEntryEditor editor = compose();
		// The date shown is today's, so the expected text is formatted from the current date with
		// the same pattern.
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy").format(new Date()), text(editor, R.id.textDate));
		fix(44.4, -89.6);
		waitFor("the weather", () -> text(editor, R.id.textWeatherDescription1).equals("41° Mostly Sunny"));
		assertEquals("Wind 8 mph NW", text(editor, R.id.textWeatherDescription2));
		assertEquals("Precipitation: 20%", text(editor, R.id.textWeatherDescription3));
		waitFor("the icon", () -> ((ImageView) editor.findViewById(R.id.imageCondition)).getDrawable() != null);
		// The weather arrived, so no failure toast was shown along the way.
		assertFalse(ShadowToast.showedToast(app.getString(R.string.weather_request_failed)));

		takePhoto(editor);
		LinearLayout photos = editor.findViewById(R.id.layoutPhotos);
		waitFor("the thumbnail", () -> photos.getChildCount() == 1);
		openPhotoScreen(editor, photos.getChildAt(0), DiaryEntryEditor.ACTIVITY_PHOTO);

		((TextView) editor.findViewById(R.id.textSummary)).setText("Two bucks & a doe by the creek");
		((Spinner) editor.findViewById(R.id.spinBuckCount)).setSelection(2);
		((Spinner) editor.findViewById(R.id.spinDoeCount)).setSelection(3);
		// Spinner positions 2 and 3 are saved as 2 bucks and 3 does, so a position is the count
		// itself.
		editor.findViewById(R.id.buttonDone).performClick();
		waitFor("the editor to close", editor::isFinishing);

		DiaryListEntry saved = stored();
		assertEquals("Two bucks & a doe by the creek", saved.getSummary());
		assertEquals("41° Mostly Sunny|Wind 8 mph NW|Precipitation: 20%", saved.getTemperatureDescription());
		assertEquals(2, saved.getBuckCount());
		assertEquals(3, saved.getDoeCount());
		// The stored location is the fix from above, not addEntry's 44.5, −89.5.
		assertEquals(44.4, saved.getLatitude(), 1e-9);
		assertEquals(-89.6, saved.getLongitude(), 1e-9);
		assertEquals(1, saved.getImages().length);
	}

	@Test
	public void failedWeatherAndFailedSaveShowTheirMessages() {
		DiaryEntryEditor editor = compose();
		// The service stops before the fix, so the weather request fails first, then Done's add
		// fails too.
		serviceDown();
		fix(44.5, -89.5);
		waitForToast(R.string.weather_request_failed);
		editor.findViewById(R.id.buttonDone).performClick();
		waitForToast(R.string.diary_add_failed);
	}

	/** The editor is filled from the entry; a gallery photo joins it; Done updates it. */
	@Test
	public void editedEntryIsUpdated() throws Exception {
		DiaryEntryEditor editor = edit(addEntry(jo, "Two bucks", false, uploadImage()));
		// The stored weather text has three parts split on '|', one for each line of the editor.
		assertEquals("41° Mostly Sunny", text(editor, R.id.textWeatherDescription1));
		assertEquals("Wind 8 mph NW", text(editor, R.id.textWeatherDescription2));
		assertEquals("Precipitation: 20%", text(editor, R.id.textWeatherDescription3));
		assertEquals("Two bucks", text(editor, R.id.textSummary));
		// addEntry stores 2 bucks and 3 does, and the spinners show them at the same positions.
		assertEquals(2, ((Spinner) editor.findViewById(R.id.spinBuckCount)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) editor.findViewById(R.id.spinDoeCount)).getSelectedItemPosition());
		LinearLayout photos = editor.findViewById(R.id.layoutPhotos);
		waitFor("the photo", () -> photos.getChildCount() == 1);

		ShadowActivity.IntentForResult gallery = addPhoto(editor, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writeImage(picked);
		// A gallery pick returns a content URI. The registered stream supplies the picked file's
		// bytes when the editor opens that URI.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(editor.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor("the new photo", () -> photos.getChildCount() == 2);
		// The gallery photo is on the service before Done is pressed.
		assertEquals(2, stored().getImages().length);

		((TextView) editor.findViewById(R.id.textSummary)).setText("Three bucks & a doe");
		((Spinner) editor.findViewById(R.id.spinBuckCount)).setSelection(3);
		((Spinner) editor.findViewById(R.id.spinDoeCount)).setSelection(1);
		editor.findViewById(R.id.buttonDone).performClick();
		waitFor("the editor to close", editor::isFinishing);
		assertEquals("Three bucks & a doe", stored().getSummary());
		assertEquals(3, stored().getBuckCount());
		assertEquals(1, stored().getDoeCount());
	}

	/** A saved photo and one just added are each deleted on the photo screen, on the service and in the editor. */
	@Test
	public void photoDeletedOnThePhotoScreenLeavesTheEditor() throws Exception {
		DiaryListEntry entry = addEntry(jo, "Two bucks", false, uploadImage(), uploadImage());
		DiaryEntryEditor editor = edit(entry);
		LinearLayout photos = editor.findViewById(R.id.layoutPhotos);
		waitFor("the photos", () -> photos.getChildCount() == 2);
		// The second photo is deleted, so the stored list should keep only the first.
		View thumbnail = photos.getChildAt(1);
		deleteOnPhotoScreen(editor, thumbnail, DiaryEntryEditor.ACTIVITY_PHOTO);
		assertEquals(View.GONE, thumbnail.getVisibility());
		assertArrayEquals(new String[] { entry.getImages()[0] }, stored().getImages());

		takePhoto(editor);
		// The deleted thumbnail is hidden, not removed, so the new photo is the third child.
		waitFor("the new photo", () -> photos.getChildCount() == 3);
		View added = photos.getChildAt(2);
		deleteOnPhotoScreen(editor, added, DiaryEntryEditor.ACTIVITY_PHOTO);
		assertEquals(View.GONE, added.getVisibility());
		// The stored list is again only the first photo, so the photo just added leaves nothing
		// behind on the service after its delete.
		assertArrayEquals(new String[] { entry.getImages()[0] }, stored().getImages());
	}

	@Test
	public void failedUpdateShowsDiaryUpdateFailed() {
		DiaryEntryEditor editor = edit(addEntry(jo, "Two bucks", false));
		// The service stops after the editor is filled, so only the update made by Done fails.
		serviceDown();
		editor.findViewById(R.id.buttonDone).performClick();
		waitForToast(R.string.diary_update_failed);
	}
}
