/*
 * Shows one diary entry that arrives in the launching intent as a serialized DiaryListEntry: its
 * date, time, weather, deer counts, summary, photos, author and comments. onCreate fills the fixed
 * fields at once and starts background tasks that fetch the author's profile and the comment list.
 * Photos come from the shared AsyncImageLoader, either as a drawable returned at once or later
 * through its callback. If the logged-in user owns the entry, canEditEntry is set in onCreate,
 * before any task's onPostExecute can run on the main thread, so comment views gain a long-press
 * delete; the map, edit and make-public controls are also shown. The field pd is shared by the
 * make-public and delete-comment flows: each shows the dialog before starting its task, and the
 * task cancels it when done.
 */
package com.jalbelia.deerdiary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.deerdiary.types.AsyncImageLoader;
import com.jalbelia.deerdiary.types.DiaryEntryComment;
import com.jalbelia.deerdiary.types.DiaryListEntry;
import com.jalbelia.deerdiary.types.LatLonPoint;
import com.jalbelia.deerdiary.types.UserInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiaryEntry extends MapActivity {
	public static String TAG = "DiaryEntry";
	/**
	 * Request code for DiaryEntryPhoto; onActivityResult acts only on results that carry it.
	 */
	public static int ACTIVITY_PHOTO = 69;
	/**
	 * Set only when the intent carries an entry; the click handlers and tasks below read it.
	 */
	private DiaryListEntry entry;
	/**
	 * True only when the logged-in user's id equals the entry's user id; DownloadEntryCommentsTask
	 * reads it to decide whether comments can be deleted.
	 */
	private boolean canEditEntry = false;
	/**
	 * Assigned just before MakeEntryPublicTask or DeleteCommentTask starts, and cancelled in that
	 * task's onPostExecute.
	 */
	private ProgressDialog pd;
	/**
	 * Holds the list from the last download; comments added or deleted later on this screen do not
	 * change it.
	 */
	private ArrayList<DiaryEntryComment> comments;
	/**
	 * Holds one thumbnail per photo, each tagged with its URL.
	 */
	private LinearLayout photoLayout;
	
	/**
	 * Builds a thumbnail of at most 80 by 100 pixels. A tap opens DiaryEntryPhoto for a result,
	 * which lets that screen report a deletion back to onActivityResult.
	 */
	private void addPhoto(Drawable d, final String url) {
		ImageView image = new ImageView(this);
		// onActivityResult finds this view again through findViewWithTag, so the tag must be the
		// same URL the photo screen returns.
		image.setTag(url);
		image.setPadding(5, 5, 5, 5);
		image.setMaxHeight(100);
		image.setMaxWidth(80);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setImageDrawable(d);

		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(DiaryEntry.this, DiaryEntryPhoto.class);
				i.putExtra("url", url);
				i.putExtra("entry", entry);
				startActivityForResult(i, ACTIVITY_PHOTO);
			}	
		});
		photoLayout.addView(image);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Only a deletion reported by the photo screen is handled; any other result is ignored.
		if ((requestCode == ACTIVITY_PHOTO) && (DiaryEntryPhoto.RESULT_PHOTO_DELETED == resultCode)) {
			String imageUrl = data.getExtras().getString("url");
						
			// Keeps the in-memory entry in step, so the entry later handed to the editor no longer
			// lists the photo.
			entry.removeImage(imageUrl);
			View photoToRemove = photoLayout.findViewWithTag(imageUrl);
			// Hidden rather than removed. If two photos share a URL, only the first matching view
			// is hidden.
			photoToRemove.setVisibility(View.GONE);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_entry);

		photoLayout = (LinearLayout)findViewById(R.id.layoutPhotos);
				
		Bundle bundle = this.getIntent().getExtras();
		// If the entry is null, only the back button at the end is wired up.
		DiaryListEntry entry = (DiaryListEntry)bundle.getSerializable("entry");
		
		AsyncImageLoader imageLoader;
		
		if (entry != null) {
			this.entry = entry;
			new DownloadEntryCommentsTask().execute(entry.getEntryId());
			
			if (entry.getImages().length > 0) {
				String[] images = entry.getImages();
				for (int i=0; i<images.length; i++) {
					final String url = images[i];
					imageLoader = AsyncImageLoader.getInstance();
					Drawable d = imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback(){
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// Uses the captured url rather than the callback's imageUrl, so the
							// view's tag matches the entry's image string.
							addPhoto(imageDrawable, url);
						}
					});
					if (d != null) {
						addPhoto(d, url);
					}
				}
			}
			// The author's name arrives later in DownloadUserInfoTask; until then textUser is
			// blank.
			new DownloadUserInfoTask().execute(entry.getUserId());
		
			Button buttonEdit = (Button)findViewById(R.id.buttonEdit);
			Button buttonPublic = (Button)findViewById(R.id.buttonPublic);
			TextView textDate = (TextView)findViewById(R.id.textDate); 
			TextView textUser = (TextView)findViewById(R.id.textUser);
			TextView textTemperature = (TextView)findViewById(R.id.textTemperature);
			TextView textWind = (TextView)findViewById(R.id.textWind);
			TextView textPrecipitation = (TextView)findViewById(R.id.textPrecipitation); 
			TextView textTime = (TextView)findViewById(R.id.textTime);
			TextView textSummary = (TextView)findViewById(R.id.textSummary);
			TextView textDeerCount = (TextView)findViewById(R.id.textDeerCount);
			TextView textMap = (TextView)findViewById(R.id.textMap);	
			TextView textInstructions = (TextView)findViewById(R.id.textInstructions);
			MapView mapView = (MapView)findViewById(R.id.mapview);
			Button buttonSubmit = (Button)findViewById(R.id.buttonSubmit);
			
			// Temperature, wind and precipitation are stored as one '|'-separated string, in the
			// order DiaryEntryEditor joins them.
			final String[] descriptions = entry.getTemperatureDescription().split("\\|");
			// Missing fields stay empty; for "Cold|Calm" the temperature is "Cold", wind "Calm" and
			// precipitation "".
			String temperatureDescription = "";
			if (descriptions.length > 0)
				temperatureDescription = descriptions[0].trim();
			String precipitation = "";
			if (descriptions.length > 2)
				precipitation = descriptions[2].trim();
			String wind = "";
			if (descriptions.length > 1)
				wind = descriptions[1].trim();
			
			// With buck count 2 and doe count 3 this gives the buck label, " 2 ", the doe label,
			// then " 3".
			String count = getString(R.string.buck) + " " + Integer.toString(entry.getBuckCount()) + " ";
			count += getString(R.string.doe) + " " + Integer.toString(entry.getDoeCount());
			
			// One formatter serves both fields: it first gives the full weekday date, then
			// applyPattern switches it to a time such as "6:45 AM".
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"EEEE, MMMM d, yyyy");

			textDate.setText(dateFormat.format(entry.getDate()));
			dateFormat.applyPattern("h:mm a");
			textTime.setText(dateFormat.format(entry.getDate()));
			textUser.setText("");
			textTemperature.setText(temperatureDescription);
			textWind.setText(wind);
			textPrecipitation.setText(precipitation);
			textSummary.setText(entry.getSummary());
			textDeerCount.setText(count);			
			// Owner-only controls start hidden and are shown below only for the entry's owner.
			textInstructions.setVisibility(View.GONE);
			textMap.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
			buttonPublic.setVisibility(View.GONE);
			buttonEdit.setVisibility(View.GONE);
			
			// Guests get no comment form; only logged-in users can submit.
			if (!Profile.isUserLoggedIn()) {
				RelativeLayout l = (RelativeLayout)this.findViewById(R.id.relativeLayoutAddComments);
				l.setVisibility(View.GONE);
			} else {
				final EditText addComment = (EditText)this.findViewById(R.id.editComment);
				buttonSubmit.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// The text is sent as typed, even when empty.
						new AddEntryCommentTask().execute(addComment.getText().toString());

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard once the comment is sent.
						imm.hideSoftInputFromWindow(addComment.getWindowToken(), 0);
					}
				});				
			}
			
			if (Profile.isUserLoggedIn()) {
				// Ownership is decided only by comparing user ids.
				if (Profile.getUserInfo().getUserId() == entry.getUserId()) {
					canEditEntry = true;
					
					textInstructions.setVisibility(View.VISIBLE);
					
					// Edit button.
					buttonEdit.setVisibility(View.VISIBLE);
					buttonEdit.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							Intent i = new Intent(DiaryEntry.this, DiaryEntryEditor.class);
							i.putExtra("entry", entry);
							startActivity(i);
							// Finishing here makes the editor replace this screen instead of
							// stacking on top of it.
							finish();
						}
					});

					// Set up map data for current location.
					LatLonPoint ll = new LatLonPoint(entry.getLatitude(),
							entry.getLongitude());

					mapView.setBuiltInZoomControls(true);
					mapView.setSatellite(true);
					mapView.getController().setZoom(16);
					mapView.getController().animateTo(ll);

					Drawable marker = getResources().getDrawable(
							R.drawable.mylocation);
					marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
							.getIntrinsicHeight());
					// GeoPoint takes microdegrees, so a latitude of 45.5 becomes 45500000.
					mapView.getOverlays().add(
							new InterestingLocations(marker, ll
									.getLatitudeE6(), ll.getLongitudeE6()));

					mapView.setVisibility(View.VISIBLE);
					textMap.setVisibility(View.VISIBLE);
					
					// The share button appears only for entries that are still private.
					if (!entry.getIsPublic()) {
						// Set up the public sharing button.
						buttonPublic.setVisibility(View.VISIBLE);
						buttonPublic.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								// The dialog is stored in pd before the task starts, because the
								// task's onPostExecute cancels it.
								pd = ProgressDialog.show(DiaryEntry.this, null, getString(R.string.please_wait));
								new MakeEntryPublicTask().execute(entry);
							}
						});
					}
				}
			}
		}

		Button backButton = (Button) this.findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * MapActivity requires this; no route is drawn on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Runs the make-public request off the main thread. On success the share button is hidden; on
	 * failure a toast is shown and the button stays, so the user can try again.
	 */
	private class MakeEntryPublicTask extends AsyncTask<DiaryListEntry, Void, Boolean> {
		protected Boolean doInBackground(DiaryListEntry... diaryListEntries) {
			return diaryListEntries[0].makePublicViaWebRequest(DiaryEntry.this);
		}
		
		protected void onPostExecute(Boolean result) {
			pd.cancel();
			if (result) {
				Button buttonPublic = (Button)findViewById(R.id.buttonPublic);
				if (buttonPublic != null)
					buttonPublic.setVisibility(View.GONE);
			} else {
				Toast.makeText(DiaryEntry.this, getString(R.string.general_failure), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Fetches the author's profile by user id. A null result leaves the name blank and the profile
	 * image unchanged.
	 */
	private class DownloadUserInfoTask extends AsyncTask<Integer, Void, UserInfo> {
		protected UserInfo doInBackground(Integer... userIds) {
			return UserInfo.getFromWebRequest(DiaryEntry.this, userIds[0]);
		}
		
	    protected void onPostExecute(UserInfo userInfo) {
	    	if (userInfo != null) {
	    		TextView textUser = (TextView)findViewById(R.id.textUser);
				if (textUser != null) {
					textUser.setText(userInfo.getDisplayName());
				}
				
				// Image.
				if (!userInfo.getImageUrl().equalsIgnoreCase("")) {
					try {
						final AsyncImageLoader loader = AsyncImageLoader.getInstance();
						final ImageView image = (ImageView)findViewById(R.id.imageProfile);
						// The multi-argument URI constructor quotes characters that are illegal in
						// a path, and toASCIIString encodes non-ASCII ones, so a file name with a
						// space ends up as %20.
						URI uri = new URI(getString(R.string.uri_type), getString(R.string.uri_root), getString(R.string.diary_entry_images_uri) + userInfo.getImageUrl(), null, null);
						Drawable d = loader.loadDrawable(uri.toASCIIString(), new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								image.setImageDrawable(imageDrawable);
							}
						});
						if (d != null)
							image.setImageDrawable(d);
					} catch (Exception e) {
						 e.printStackTrace();
					}
					
				}
	    	}
		}
	}

	/**
	 * Map overlay that holds a single marker at the entry's location.
	 */
	private class InterestingLocations extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> locations = new ArrayList<OverlayItem>();
		private Drawable marker;

		public InterestingLocations(Drawable defaultMarker, int LatitudeE6,
				int LongitudeE6) {
			super(defaultMarker);
			this.marker = defaultMarker;

			GeoPoint myPlace = new GeoPoint(LatitudeE6, LongitudeE6);
			locations.add(new OverlayItem(myPlace, "My Place", "My Place"));
			// populate must run after the item is in the list, since it reads items through size
			// and createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return locations.get(i);
		}

		@Override
		public int size() {
			return locations.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Re-anchors the marker so its bottom center sits on the point, replacing the bounds
			// set in onCreate.
			boundCenterBottom(marker);
			super.draw(canvas, mapView, shadow);
		}
	}

	/**
	 * Posts the typed comment as the logged-in user, then adds it to the screen without
	 * downloading the comments again.
	 */
	private class AddEntryCommentTask extends AsyncTask<String, Void, String> {		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String comment = params[0];
			// The typed text is returned so onPostExecute can add it to the list without
			// downloading the comments again; null tells that the service did not take it.
			if (!DiaryEntryComment.addCommentViaWebService(DiaryEntry.this, entry.getEntryId(), Profile.getUserInfo().getUserId(), comment))
				comment = null;
			return comment;
		}
		
		@Override	
		protected void onPostExecute(String comment) {
			super.onPostExecute(comment);
			// The text stays in the box, so the user can send it again.
			if (comment == null) {
				Toast.makeText(DiaryEntry.this, getString(R.string.general_failure), Toast.LENGTH_LONG).show();
				return;
			}

			// The new view is built here instead of through DiaryEntryComment, so it carries no
			// tag and no long-press delete.
			LayoutInflater inflater = (LayoutInflater)(DiaryEntry.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			View v = inflater.inflate(R.layout.diary_entry_comment, null);
			
			TextView textComment = (TextView)v.findViewById(R.id.textComment);
			TextView textName = (TextView)v.findViewById(R.id.textName);
			
		    textComment.setText(comment);
		    textName.setText("says " + Profile.getUserInfo().getDisplayName());

		    LinearLayout l = (LinearLayout)DiaryEntry.this.findViewById(R.id.layoutComments);
		    l.addView(v);
		    
		    EditText addComment = (EditText)DiaryEntry.this.findViewById(R.id.editComment);
		    // The input is cleared only after the service accepts the comment.
		    addComment.setText("");
		}				
	}
	
	/**
	 * Takes a comment view whose tag is its DiaryEntryComment, deletes the comment through the web
	 * service, and returns the view on success or null on failure.
	 */
	private class DeleteCommentTask extends AsyncTask<View, Void, View> {
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected View doInBackground(View... params) {
			View v = params[0];
			DiaryEntryComment c = (DiaryEntryComment)v.getTag();
			if (!c.deleteViaWebService(getApplicationContext()))
				v = null;
			
			return v;
		}
		
		@Override	
		protected void onPostExecute(View v) {
			super.onPostExecute(v);
			if (v != null) {
				// The view is hidden rather than removed from the layout.
				v.setVisibility(View.GONE);
			}
			// The dialog closes whether or not the deletion worked; a failure shows no message.
			pd.cancel();
		}				
	}

	/**
	 * Downloads the entry's comments and adds one view per comment to the comment layout.
	 */
	private class DownloadEntryCommentsTask extends AsyncTask<Integer, Void, ArrayList<DiaryEntryComment>> {		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<DiaryEntryComment> doInBackground(Integer... diaryEntryIds) {
			return DiaryEntryComment.getEntryCommentsFromWebService(DiaryEntry.this, diaryEntryIds[0]);
		}
		
		@Override	
		protected void onPostExecute(ArrayList<DiaryEntryComment> r) {
			super.onPostExecute(r);

			// A null list throws at comments.size() and is caught below, so the comment area
			// simply stays empty.
			try {
				final LinearLayout l = (LinearLayout)DiaryEntry.this.findViewById(R.id.layoutComments);
			    
				comments = r;
				for (int i=0; i<comments.size(); i++) {
					DiaryEntryComment c = comments.get(i);
					View v = c.InflateToView(DiaryEntry.this);
					// The tag lets the long-press handler and DeleteCommentTask get back to the
					// comment behind the view.
					v.setTag(c);
					
					// Only the entry's owner can delete comments, through a long press followed by
					// a confirmation.
					if (canEditEntry) {
						v.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(final View view) {
								DiaryEntryComment c = (DiaryEntryComment)view.getTag();

								String msg = "Delete comment from " + c.getFirstName() + " " + c.getLastName() + "?";
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								        switch (which){
								        case DialogInterface.BUTTON_POSITIVE:
								            // pd is set before the task starts, because
								            // DeleteCommentTask cancels it when it finishes.
								            pd = ProgressDialog.show(DiaryEntry.this, null, getString(R.string.please_wait));
											new DeleteCommentTask().execute(view);
								            break;

								        case DialogInterface.BUTTON_NEGATIVE:
								            dialog.dismiss();
								            break;
								        }
								    }
								};
								AlertDialog.Builder builder = new AlertDialog.Builder(DiaryEntry.this);
								builder.setMessage(msg)
									.setPositiveButton("Yes", dialogClickListener)
								    .setNegativeButton("No", dialogClickListener).show();
								// Returning false reports the long press as not consumed.
								return false;
							}
						});
					}					
					l.addView(v);
				}
        	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}				
	}
}
