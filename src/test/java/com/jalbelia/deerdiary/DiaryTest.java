/*
 * Robolectric tests of the diary list, the entry screen and the photo screen. Each test runs
 * against the web service that AppTestCase starts, with two accounts created beforehand. Tests add
 * data with the same web-request methods the app uses and set the logged-in user through Profile.
 * They then build the activity and poll with waitFor until background loads reach the main looper
 * before checking views. Failures come from stopping the service mid-test, or in one case from a
 * local HttpServer on the app's root address that sends a hand-written answer.
 */
package com.jalbelia.deerdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.jalbelia.deerdiary.types.DiaryEntryComment;
import com.jalbelia.deerdiary.types.DiaryListEntry;
import com.jalbelia.deerdiary.types.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class DiaryTest extends AppTestCase {

	/**
	 * Fresh accounts each test: jo owns most entries, and ann views or comments as a different
	 * user.
	 */
	private UserInfo jo;
	private UserInfo ann;

	@Before
	public void createUsers() {
		// JUnit runs the superclass's @Before first, so the service is up and nobody is logged in
		// when these accounts are created.
		jo = createUser("Jo Hunter", "jo@mail.example");
		ann = createUser("Ann Archer", "ann@mail.example");
	}

	private Diary openDiary() {
		// setup() takes the activity through create, start and resume. Its list load has started
		// but not finished, which is why callers wait.
		return Robolectric.buildActivity(Diary.class).setup().get();
	}

	private static String rowText(Diary diary, int position, int id) {
		// Builds a new row from the adapter with no recycled view, so the texts come from the
		// adapter's current data whether or not the ListView has laid it out.
		View row = diary.getListAdapter().getView(position, null, diary.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private DiaryEntry openEntry(DiaryListEntry entry) {
		// The entry goes in as the "entry" extra, the same key a list row click sets, as checked
		// in listsShowMineAndPublicEntries.
		Intent intent = new Intent(app, DiaryEntry.class).putExtra("entry", entry);
		return Robolectric.buildActivity(DiaryEntry.class, intent).setup().get();
	}

	/** Waits until the author's name is shown, which comes after the comments. */
	private static void waitForAuthor(DiaryEntry screen, String name) {
		waitFor("the author", () -> text(screen, R.id.textUser).equals(name));
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** My entries and the public ones, with the row texts, and a row opens its entry. */
	@Test
	public void listsShowMineAndPublicEntries() throws Exception {
		// Two uploads give the "2 Pictures" row. ann's public and private entries test that
		// neither shows among jo's entries.
		addEntry(jo, "Two bucks by the creek", false, uploadImage(), uploadImage());
		addEntry(ann, "Doe at dawn", true);
		addEntry(ann, "Ann's own", false);
		Profile.setUserInfo(app, jo);
		Diary diary = openDiary();
		// A count of 1 shows that only jo's own entry is listed.
		waitFor("my entries", () -> diary.getListAdapter() != null && diary.getListAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, diary.findViewById(R.id.buttonNewDiaryEntry).getVisibility());
		// addEntry dates every entry 16 December 2026 19:05, so the row shows day "16", month
		// "DEC" and the time in 12-hour form.
		assertEquals("16", rowText(diary, 0, R.id.textDayOfMonth));
		assertEquals("DEC", rowText(diary, 0, R.id.textMonth));
		assertEquals("12/16/2026 07:05 PM", rowText(diary, 0, R.id.textTime));
		assertEquals("Two bucks by the creek", rowText(diary, 0, R.id.textSummary));
		assertEquals("2 Pictures", rowText(diary, 0, R.id.textPhoto));

		// The wait is on the summary, not the count, because the count is already 1 before the
		// switch.
		diary.findViewById(R.id.buttonPublic).performClick();
		waitFor("public entries", () -> rowText(diary, 0, R.id.textSummary).equals("Doe at dawn"));
		assertEquals(1, diary.getListAdapter().getCount());
		// With zero images the row reads "0 Picture", the singular label.
		assertEquals("0 Picture", rowText(diary, 0, R.id.textPhoto));

		// Clicking a row starts the entry screen with that row's entry as the "entry" extra.
		shadowOf(diary.getListView()).performItemClick(0);
		Intent opened = shadowOf(diary).getNextStartedActivity();
		assertEquals(DiaryEntry.class.getName(), opened.getComponent().getClassName());
		assertEquals("Doe at dawn", ((DiaryListEntry) opened.getSerializableExtra("entry")).getSummary());
	}

	/** An entry the app can't read is left out, and the others show. */
	@Test
	public void unreadableEntryIsLeftOutOfTheList() throws Exception {
		// The service is stopped to free its address. The HttpServer below binds the same host and
		// port, split from uri_root, which must be in "host:port" form.
		serviceDown();
		String entry = "{\"DiaryEntryId\":%d,\"UserId\":1,\"LocationId\":0,\"Entry\":\"Doe at dawn\",\"TemperatureDescription\":\"\","
				+ "\"DateCreated\":\"%s\",\"IsPublic\":false,\"BuckCount\":0,\"DoeCount\":1,\"LocationLatitude\":44.5,"
				+ "\"LocationLongitude\":-89.5,\"LocationDescription\":\"\",\"Images\":\"\"}";
		// The first entry's date cannot be parsed and the second's can. Only entry id 2 should
		// survive.
		byte[] list = ("[" + String.format(entry, 1, "not a date") + "," + String.format(entry, 2, "12/16/2026 19:05:00") + "]").getBytes();
		String[] root = app.getString(R.string.uri_root).split(":");
		HttpServer server = HttpServer.create(new InetSocketAddress(root[0], Integer.parseInt(root[1])), 0);
		// Every path gets the same body, so whatever list request the screen makes receives these
		// two entries.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, list.length);
			exchange.getResponseBody().write(list);
			exchange.close();
		});
		server.start();
		try {
			Profile.setUserInfo(app, jo);
			Diary diary = openDiary();
			waitFor("my entries", () -> diary.getListAdapter() != null);
			assertEquals(1, diary.getListAdapter().getCount());
			assertEquals(2, ((DiaryListEntry) diary.getListAdapter().getItem(0)).getEntryId());
		} finally {
			// A zero delay frees the port at once for the tests that follow.
			server.stop(0);
		}
	}

	/** A list that arrives after its screen went away, as on rotation, is dropped without a crash. */
	@Test
	public void listArrivingAfterTheScreenWentIsDropped() throws Exception {
		Profile.setUserInfo(app, jo);
		List<Runnable> loads = new ArrayList<>();
		// Background tasks are collected instead of run, so the list load can finish only after
		// the screen is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<Diary> diary = Robolectric.buildActivity(Diary.class).setup();
		// The token is read before destroy because closing the screen's windows afterwards needs
		// it.
		IBinder token = ReflectionHelpers.callInstanceMethod(diary.get(), "getActivityToken");
		diary.pause().stop().destroy();
		// as the host does after onDestroy, the windows the screen left open are taken away
		Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
		// closeAll with the screen's token, and null for both strings, removes the windows the
		// screen left, as the host would.
		ReflectionHelpers.callInstanceMethod(windows, "closeAll", ClassParameter.from(IBinder.class, token),
				ClassParameter.from(String.class, null), ClassParameter.from(String.class, null));
		// The stored loads run, then the looper is idled so their results reach the destroyed
		// screen. The test passes if nothing throws.
		loads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loggedOutGetsPleaseLoginAndNoCompose() {
		addEntry(jo, "Two bucks by the creek", false);
		Diary diary = openDiary();
		// startService left the empty user logged in, so the list asks for a login.
		waitForToast(R.string.please_login);
		assertEquals(0, diary.getListAdapter().getCount());
		assertEquals(View.GONE, diary.findViewById(R.id.buttonNewDiaryEntry).getVisibility());
	}

	@Test
	public void emptyListShowsNoEntries() {
		Profile.setUserInfo(app, jo);
		openDiary();
		// jo has no entries here, so the empty list's message shows.
		waitForToast(R.string.no_entries);
	}

	/** The owner's view of an entry, with the map, Edit and Make public. */
	@Test
	public void ownerSeesEntryMapAndMakesItPublic() throws Exception {
		// One uploaded photo, plus a comment by ann, so the owner's screen has a photo and a
		// comment from someone else.
		DiaryListEntry entry = addEntry(jo, "Two bucks by the creek", false, uploadImage());
		DiaryEntryComment.addCommentViaWebService(app, entry.getEntryId(), ann.getUserId(), "Nice one");
		Profile.setUserInfo(app, jo);
		DiaryEntry screen = openEntry(entry);
		LinearLayout photos = screen.findViewById(R.id.layoutPhotos);
		LinearLayout comments = screen.findViewById(R.id.layoutComments);
		waitForAuthor(screen, "Jo Hunter");
		waitFor("the photo", () -> photos.getChildCount() == 1);
		assertEquals("Wednesday, December 16, 2026", text(screen, R.id.textDate));
		assertEquals("7:05 PM", text(screen, R.id.textTime));
		assertEquals("41° Mostly Sunny", text(screen, R.id.textTemperature));
		assertEquals("Wind 8 mph NW", text(screen, R.id.textWind));
		assertEquals("Precipitation: 20%", text(screen, R.id.textPrecipitation));
		assertEquals("Buck 2 Doe 3", text(screen, R.id.textDeerCount));
		assertEquals("Two bucks by the creek", text(screen, R.id.textSummary));
		// The comment layout has two fixed children, as commentNotTakenStaysInTheBox shows, so the
		// only comment is child 2.
		assertEquals(3, comments.getChildCount());
		assertEquals("says Ann Archer", ((TextView) comments.getChildAt(2).findViewById(R.id.textName)).getText().toString());

		MapView map = screen.findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		// MapView centres are in microdegrees: 44.5 × 1,000,000 = 44,500,000, and −89.5 gives
		// −89,500,000.
		assertEquals(44500000, map.getMapCenter().getLatitudeE6());
		assertEquals(-89500000, map.getMapCenter().getLongitudeE6());
		assertEquals(1, map.getOverlays().size());

		screen.findViewById(R.id.buttonPublic).performClick();
		waitFor("the button to hide", () -> visibility(screen, R.id.buttonPublic) == View.GONE);
		// This is the only public entry on the service, so it is at index 0.
		assertTrue(DiaryListEntry.getPublicEntriesFromWebService(app).get(0).getIsPublic());

		screen.findViewById(R.id.buttonEdit).performClick();
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(DiaryEntryEditor.class.getName(), editor.getComponent().getClassName());
		// Edit starts the editor and also finishes the entry screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void othersSeeNoOwnerPartsAndLoggedOutNoCommentBox() {
		DiaryListEntry entry = addEntry(jo, "Two bucks by the creek", true);
		DiaryEntryComment.addCommentViaWebService(app, entry.getEntryId(), jo.getUserId(), "Thanks");
		// No wait is needed: a logged-out viewer's comment box is hidden by the time setup
		// returns.
		DiaryEntry loggedOut = openEntry(entry);
		assertEquals(View.GONE, visibility(loggedOut, R.id.relativeLayoutAddComments));

		Profile.setUserInfo(app, ann);
		DiaryEntry screen = openEntry(entry);
		waitForAuthor(screen, "Jo Hunter");
		// Each owner-only part (map, map label, Edit, Make public, instructions) is hidden for a
		// viewer who is not the owner.
		for (int id : new int[] { R.id.mapview, R.id.textMap, R.id.buttonEdit, R.id.buttonPublic, R.id.textInstructions }) {
			assertEquals(View.GONE, visibility(screen, id));
		}
		assertEquals(View.VISIBLE, visibility(screen, R.id.relativeLayoutAddComments));
		((LinearLayout) screen.findViewById(R.id.layoutComments)).getChildAt(2).performLongClick();
		// A null latest dialog shows that long-clicking a comment made no dialog at all for a
		// viewer who is not the owner.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void makePublicFailureShowsGeneralFailure() {
		Profile.setUserInfo(app, jo);
		DiaryEntry screen = openEntry(addEntry(jo, "Two bucks by the creek", false));
		waitForAuthor(screen, "Jo Hunter");
		// The service stops only after the screen has loaded, so only the make-public request
		// fails.
		serviceDown();
		screen.findViewById(R.id.buttonPublic).performClick();
		waitForToast(R.string.general_failure);
		// On failure the button stays, so the owner can try again.
		assertEquals(View.VISIBLE, visibility(screen, R.id.buttonPublic));
	}

	@Test
	public void ownerDeletesACommentAfterConfirming() {
		DiaryListEntry entry = addEntry(jo, "Two bucks by the creek", true);
		DiaryEntryComment.addCommentViaWebService(app, entry.getEntryId(), ann.getUserId(), "Nice one");
		Profile.setUserInfo(app, jo);
		DiaryEntry screen = openEntry(entry);
		waitForAuthor(screen, "Jo Hunter");
		// Child 2 is ann's comment, after the two fixed children.
		View comment = ((LinearLayout) screen.findViewById(R.id.layoutComments)).getChildAt(2);
		comment.performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the commenter by display name.
		assertEquals("Delete comment from Ann Archer?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The comment's view is hidden, not removed, so the reference held above stays valid.
		waitFor("the comment to hide", () -> comment.getVisibility() == View.GONE);
		// The service holds no comments for the entry after the delete.
		assertEquals(0, DiaryEntryComment.getEntryCommentsFromWebService(app, entry.getEntryId()).size());
	}

	/** A comment is sent, shown at the end with the poster's name, and there next time. */
	@Test
	public void commentIsSentAndShownAtTheEnd() {
		DiaryListEntry entry = addEntry(jo, "Two bucks by the creek", true);
		Profile.setUserInfo(app, ann);
		DiaryEntry screen = openEntry(entry);
		waitForAuthor(screen, "Jo Hunter");
		LinearLayout comments = screen.findViewById(R.id.layoutComments);
		((TextView) screen.findViewById(R.id.editComment)).setText("Big one & a doe = 2+ deer");
		// The '&', '=' and '+' in the text check that it is encoded on the way to the service and
		// comes back unchanged.
		screen.findViewById(R.id.buttonSubmit).performClick();
		waitFor("the comment", () -> comments.getChildCount() == 3);
		assertEquals("Big one & a doe = 2+ deer", ((TextView) comments.getChildAt(2).findViewById(R.id.textComment)).getText().toString());
		assertEquals("says Ann Archer", ((TextView) comments.getChildAt(2).findViewById(R.id.textName)).getText().toString());
		// A sent comment clears the box.
		assertEquals("", text(screen, R.id.editComment));

		// A second screen reads comments from the service, so this shows the comment was stored
		// and not only shown.
		DiaryEntry again = openEntry(entry);
		waitForAuthor(again, "Jo Hunter");
		LinearLayout stored = again.findViewById(R.id.layoutComments);
		assertEquals("says Ann Archer", ((TextView) stored.getChildAt(2).findViewById(R.id.textName)).getText().toString());
		assertEquals("Big one & a doe = 2+ deer", ((TextView) stored.getChildAt(2).findViewById(R.id.textComment)).getText().toString());
	}

	@Test
	public void commentNotTakenStaysInTheBox() {
		Profile.setUserInfo(app, ann);
		DiaryEntry screen = openEntry(addEntry(jo, "Two bucks by the creek", true));
		waitForAuthor(screen, "Jo Hunter");
		serviceDown();
		((TextView) screen.findViewById(R.id.editComment)).setText("Big one");
		screen.findViewById(R.id.buttonSubmit).performClick();
		waitForToast(R.string.general_failure);
		// On failure the typed text stays, and no comment row is added to the two fixed children.
		assertEquals("Big one", text(screen, R.id.editComment));
		assertEquals(2, ((LinearLayout) screen.findViewById(R.id.layoutComments)).getChildCount());
	}

	/** The owner deletes a photo on the photo screen, and its thumbnail goes. */
	@Test
	public void ownerDeletesAPhotoOnThePhotoScreen() throws Exception {
		DiaryListEntry entry = addEntry(jo, "Two bucks by the creek", false, uploadImage(), uploadImage());
		Profile.setUserInfo(app, jo);
		DiaryEntry screen = openEntry(entry);
		LinearLayout photos = screen.findViewById(R.id.layoutPhotos);
		waitFor("the photos", () -> photos.getChildCount() == 2);
		View thumbnail = photos.getChildAt(0);
		// The photo screen is asked for with DiaryEntry's request code, and its result is handed
		// back to the entry screen.
		deleteOnPhotoScreen(screen, thumbnail, DiaryEntry.ACTIVITY_PHOTO);
		assertEquals(View.GONE, thumbnail.getVisibility());
		// One of the two images is left on the service.
		assertEquals(1, DiaryListEntry.getUserEntriesFromWebService(app, jo.getUserId()).get(0).getImages().length);
	}

	@Test
	public void photoDeleteIsTheOwnersAndItsFailureIsShown() throws Exception {
		DiaryListEntry entry = addEntry(jo, "Two bucks by the creek", true, uploadImage());
		// The photo screen is opened directly with the image URL and its entry.
		Intent intent = new Intent(app, DiaryEntryPhoto.class).putExtra("url", entry.getImages()[0]).putExtra("entry", entry);
		Profile.setUserInfo(app, ann);
		DiaryEntryPhoto others = Robolectric.buildActivity(DiaryEntryPhoto.class, intent).setup().get();
		// Delete is hidden when the viewer is not the entry's owner.
		assertEquals(View.GONE, visibility(others, R.id.buttonDelete));

		Profile.setUserInfo(app, jo);
		DiaryEntryPhoto photo = Robolectric.buildActivity(DiaryEntryPhoto.class, intent).setup().get();
		// The service stops after the owner's screen is built, so the delete request fails and its
		// own error message shows.
		serviceDown();
		photo.findViewById(R.id.buttonDelete).performClick();
		waitForToast(R.string.delete_image_error);
	}
}
