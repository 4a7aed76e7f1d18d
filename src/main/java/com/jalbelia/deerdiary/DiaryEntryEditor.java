/*
 * Activity screen for creating or editing a deer-sighting diary entry: it shows the date, three
 * weather lines, buck and doe counts from 0 to 10, a summary and photo thumbnails, and saves the
 * entry through background tasks. A new entry (id 0) starts a timed location listener, and each
 * fix starts a DownloadWeatherTask that fills the weather lines and stores coordinates in
 * weatherInfo. An existing entry instead restores those lines and its photos from the passed
 * DiaryListEntry. Photos come from the camera or gallery and are uploaded by UploadImageTask,
 * whose returned names are added to the shared entry field before Done sends it through
 * AddDiaryEntryTask or UpdateDiaryEntryTask. The progress dialog in pd is opened before a save and
 * closed by the task's onPostExecute.
 */
package com.jalbelia.deerdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.deerdiary.types.AsyncImageLoader;
import com.jalbelia.deerdiary.types.DiaryListEntry;
import com.jalbelia.deerdiary.types.DownloadWeatherImageTask;
import com.jalbelia.deerdiary.types.TimedLocationListener;
import com.jalbelia.deerdiary.types.WeatherImageDetail;
import com.jalbelia.deerdiary.types.WeatherInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryEntryEditor extends Activity 
							  implements TimedLocationListener.LocationReceiver{
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells camera, gallery and
	 * photo-screen results apart by these and ACTIVITY_PHOTO, so all three must differ.
	 */
	private static final int RESULT_CAMERA = 1,
			 				 RESULT_IMAGE = 2;
	/**
	 * Spinner labels; each label equals its position, so the selected position and the parsed
	 * label give the same count, e.g. position 3 shows "3".
	 */
	private static final String[] deerCounts = new String[]{"0", "1", "2", "3", "4",
																 "5", "6", "7", "8", "9", "10"};
	private LinearLayout layoutPhotos;

	private Spinner spinBuckCount, spinDoeCount;
	private TextView textDate, textTime, textDescription1, textDescription2, textDescription3;
	private EditText editText;
	private TimedLocationListener locationListener;
	/**
	 * Timestamp shown on screen and saved with a new entry: the current time for a new entry, the
	 * stored date for an existing one.
	 */
	private Date created;
    /**
     * Stays null until a weather download succeeds; while it is null, a new entry is saved with
     * latitude and longitude 0.
     */
    private WeatherInfo weatherInfo;
	/**
	 * Progress dialog opened by addDiaryEntry or updateDiaryEntry and cancelled in the matching
	 * task's onPostExecute.
	 */
	private ProgressDialog pd;
	/**
	 * Entry being edited; uploads read its id to pick an endpoint, and uploaded image names and
	 * deletions are applied to it.
	 */
	private DiaryListEntry entry;
	/**
	 * Temp file the camera writes into; set in startCamera and read back when the camera result
	 * arrives.
	 */
	private File cameraFile;
	/**
	 * Counts uploads the server accepted; incremented in UploadImageTask.onPostExecute.
	 */
	private int imageCount = 0;
	
	private ImageView[] imageViews = new ImageView[3];
	private String[] images = new String[3];
	
	/**
	 * Request code for the photo screen; a result of DiaryEntryPhoto.RESULT_PHOTO_DELETED removes
	 * that photo.
	 */
	public static int ACTIVITY_PHOTO = 69;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An "entry" extra means an existing entry is being edited; without it a blank
        // DiaryListEntry is used.
        Bundle extras = getIntent().getExtras();
        if (extras.get("entry") != null){
        	entry = (DiaryListEntry)extras.getSerializable("entry");
        }else{
        	entry = new DiaryListEntry();
        }
        
        // The layout must be set before any findViewById below, or the lookups find no views.
        setContentView(R.layout.diary_entry_editor);
        
        layoutPhotos = (LinearLayout)findViewById(R.id.layoutPhotos);
       
        // get controls
        spinBuckCount = (Spinner)findViewById(R.id.spinBuckCount);
    	spinDoeCount = (Spinner)findViewById(R.id.spinDoeCount);
    	ImageButton buttonUpload 
    			= (ImageButton)findViewById(R.id.buttonAddPhoto);
    	Button buttonBack = (Button)findViewById(R.id.buttonBack);
    	Button buttonDone = (Button)findViewById(R.id.buttonDone);
    	textDate = (TextView)findViewById(R.id.textDate);
    	textTime = (TextView)findViewById(R.id.textTime);
    	textDescription1 = (TextView)findViewById(R.id.textWeatherDescription1);
    	textDescription2 = (TextView)findViewById(R.id.textWeatherDescription2);
    	textDescription3 = (TextView)findViewById(R.id.textWeatherDescription3);
    	editText = (EditText)findViewById(R.id.textSummary);
    	
        // add deer count options to spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
    															android.R.layout.simple_spinner_item, 
    															deerCounts);
        spinBuckCount.setAdapter(adapter);
        // Both spinners share one adapter over the same labels.
        spinDoeCount.setAdapter(adapter);        

        // if this is an existing entry...use it
        if (entry == null || entry.getEntryId() == 0){
            createNewEntry();
        }else{
        	setupEntry();
        }
        
        // setup date for display
        SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM d, yyyy");
        textDate.setText(df.format(created));
        // The same formatter is reused with a second pattern for the time, e.g. "6:45 PM".
        df.applyPattern("h:mm a");
        textTime.setText(df.format(created));
        
        
        // set button listeners
        buttonUpload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final String[] items = {"Camera", "Gallery"};
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(DiaryEntryEditor.this);
		        builder.setTitle("Image from...");
		        builder.setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			            // The item index follows the items array: 0 for camera, 1 for gallery.
			            switch(item){
			            case 0:
			            	startCamera();
			            	break;
			            case 1:
			            	startImageChooser();
			            	break;
			        	}
		
			        }
			    });
		        builder.setNeutralButton("cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}        	
		        });
		        
		        builder.show();
				
			}
		});
        
        buttonBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
        
        buttonDone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Same id test as in onCreate: unsaved entries are added, saved ones updated.
				if (entry == null || entry.getEntryId() == 0){
					addDiaryEntry();				
				}else{
					updateDiaryEntry();					
				}
			}
		});
    }
    
    private void createNewEntry(){
        // Passing this registers the activity as receiver, so fixes arrive through setLocation.
        // Only new entries create a listener, so the lifecycle methods skip it for existing ones.
        locationListener = new TimedLocationListener(getApplicationContext(), this);
        
        created = new Date();
        
        // clear weather info text until the weather is known
        textDescription1.setText("");
    	textDescription2.setText("");
    	textDescription3.setText("");
    }
    
    private void setupEntry(){
    	// restore weather info text from the stored description
    	String[] descriptions = entry.getTemperatureDescription().split("\\|");
    	textDescription1.setText(descriptions.length > 0 ? descriptions[0] : "Unknown");
    	textDescription2.setText(descriptions.length > 1 ? descriptions[1] : "Unknown");
    	textDescription3.setText(descriptions.length > 2 ? descriptions[2] : "Unknown");
    	editText.setText(entry.getSummary());
    	created = entry.getDate();
    	// Selecting by position works because position n holds the label "n".
    	spinBuckCount.setSelection(entry.getBuckCount());
    	spinDoeCount.setSelection(entry.getDoeCount());
    	if (entry.getImages().length > 0){
    		String[] urls = entry.getImages();
    		for (int i = 0; i < urls.length; i++){
    			final String url = urls[i];
    			
    			// Both the returned drawable and the callback lead to addPhoto: a non-null return
    			// is shown here at once, and the callback adds the photo when it fires. The tag is
    			// the url as stored on the entry, which onActivityResult later looks up for
    			// deletion.
    			Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(url, 
    					new AsyncImageLoader.ImageCallback() {
    			            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
    			            	addPhoto(imageDrawable, url);
    			            }
    			        });
    			
    			if (cachedImage != null){
    				addPhoto(cachedImage, url);
    			}
    		}
    	}
    }
    
    /**
     * Adds a thumbnail of at most 80 by 100 pixels with 5-pixel padding to the photo strip. The
     * url is both the view tag and the extra sent to DiaryEntryPhoto, so the url returned on
     * deletion finds this view again.
     */
    private void addPhoto(Drawable drawable, final String url){
    	ImageView image = new ImageView(this);
		image.setTag(url);
		image.setPadding(5, 5, 5, 5);
		image.setMaxHeight(100);
		image.setMaxWidth(80);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setImageDrawable(drawable);
		image.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(DiaryEntryEditor.this, DiaryEntryPhoto.class);
				intent.putExtra("url", url);
				intent.putExtra("entry", entry);
				
				startActivityForResult(intent, ACTIVITY_PHOTO);
			}
		});
		
		layoutPhotos.addView(image);
    	
    }
    
    private void addDiaryEntry(){
    	pd = ProgressDialog.show(this, null, getString(R.string.please_wait));
    	
    	// Before any weather result arrives, both coordinates fall back to 0.
    	double longitude = weatherInfo == null ? 0 : weatherInfo.getLongitude();
    	double latitude =  weatherInfo == null ? 0 : weatherInfo.getLatitude();
        
        // get references to controls
        EditText textSummary = (EditText)findViewById(R.id.textSummary);
        TextView textDescription1 = (TextView)findViewById(R.id.textWeatherDescription1);
        TextView textDescription2 = (TextView)findViewById(R.id.textWeatherDescription2);
        TextView textDescription3 = (TextView)findViewById(R.id.textWeatherDescription3);
        Spinner spinBuckCount = (Spinner)findViewById(R.id.spinBuckCount);
    	Spinner spinDoeCount = (Spinner)findViewById(R.id.spinDoeCount);
    	
    	// The local entry shadows the field, so this.entry is needed to carry over the image names
    	// uploaded so far. Counts are parsed from the spinner labels, e.g. "4" gives 4, and the
    	// three weather lines are joined with "|", the form setupEntry splits.
    	DiaryListEntry entry = new DiaryListEntry(0, Profile.getUserInfo().getUserId(), 0, 
    											  textSummary.getText().toString(),
    											  textDescription1.getText() + "|" +
    											  	textDescription2.getText() + "|" +
    											  	textDescription3.getText(), 
    											  created, false,  
    											  Integer.parseInt(spinBuckCount.getSelectedItem().toString()),
    											  Integer.parseInt(spinDoeCount.getSelectedItem().toString()),
    											  latitude, 
    											  longitude, "", this.entry.getImages());
    	// The entry is saved off the UI thread; the task closes pd and finishes the screen on
    	// success.
    	new AddDiaryEntryTask().execute(entry);
    }
    
    private void updateDiaryEntry(){
    	pd = ProgressDialog.show(this, null, getString(R.string.please_wait));
    	
    	// get ui components
    	EditText textSummary = (EditText)findViewById(R.id.textSummary);
        Spinner spinBuckCount = (Spinner)findViewById(R.id.spinBuckCount);
    	Spinner spinDoeCount = (Spinner)findViewById(R.id.spinDoeCount);

    	// Only the summary and the two counts change here; date, weather text and coordinates keep
    	// their stored values, while image changes are already on the entry from uploads and
    	// deletions.
    	entry.setSummary(textSummary.getText().toString());
    	// Position equals count, e.g. position 2 holds "2".
    	entry.setBuckCount(spinBuckCount.getSelectedItemPosition());
    	entry.setDoeCount(spinDoeCount.getSelectedItemPosition());

    	new UpdateDiaryEntryTask().execute(entry);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) { 
    	if (requestCode == ACTIVITY_PHOTO){
        	// Other result codes from the photo screen leave the entry and the photo strip
        	// unchanged.
        	if (DiaryEntryPhoto.RESULT_PHOTO_DELETED == resultCode){
        		String url = returnIntent.getExtras().getString("url");
        		entry.removeImage(url);
        		// Hides the view rather than removing it; the lookup relies on the same url string
        		// that addPhoto set as the tag.
        		layoutPhotos.findViewWithTag(url).setVisibility(View.GONE);
        	}
    	}else if (RESULT_CAMERA == requestCode){
        	if (resultCode == RESULT_OK) {
				try{    				    				    				
					// decode a downsampled preview of the image
					BitmapFactory.Options o = new BitmapFactory.Options();
					// Decodes at a quarter of each dimension, e.g. 2048x1536 becomes 512x384,
					// keeping preview memory low; the upload below still sends the full file.
					o.inSampleSize = 4;
					
					Bitmap bitmapOrg = BitmapFactory.decodeFile(cameraFile.toString(), o);
					
					Log.i("bitmap", Integer.toString(o.outHeight) + " " + Integer.toString(o.outWidth));
					if (imageCount < imageViews.length && imageViews[imageCount] != null){
						imageViews[imageCount].setImageBitmap(bitmapOrg);
					}

					// The upload reads the file the camera wrote, not the downsampled bitmap.
					new UploadImageTask().execute(cameraFile.toString());
					
				} catch (Exception e) {
					// Any failure to decode or start the upload is only logged, and no photo is
					// added.
					e.printStackTrace();
				}
        	}
        }else if (RESULT_IMAGE == requestCode){
        	if (resultCode == RESULT_OK) {
        		Uri imageUri = returnIntent.getData();
        		
        		try {
					// Gallery images are re-encoded as JPEG at quality 90 into a uniquely named
					// cache file, so the upload task can send a plain file path.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					File file = File.createTempFile("deer_diary_", ".jpg", getCacheDir());
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					
					new UploadImageTask().execute(file.toString());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
    	
	}
	

	private void startImageChooser() {

		// ACTION_PICK limited to images; the data URI of the result is read in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");

		startActivityForResult(intent, RESULT_IMAGE);
	}
	
	
	private void startCamera() {
		try{
			// The file must exist before the camera starts, since its URI is handed over as
			// EXTRA_OUTPUT and read back on RESULT_OK.
			cameraFile = File.createTempFile("deer_diary_", ".jpg", getCacheDir());
			Uri outputFileUri = Uri.fromFile(cameraFile);
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);		
			startActivityForResult(intent, RESULT_CAMERA);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops location updates for good when the screen is destroyed; does nothing when no
		// listener was created.
		super.onDestroy();
		if (locationListener != null){
			locationListener.stopListening();
		}
	}
	
	@Override
	protected void onPause() {
		// Stops location updates while the screen is hidden; onResume restarts them. Both do
		// nothing for existing entries, which have no listener.
		super.onPause();
		if (locationListener != null){
			locationListener.stopListening();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (locationListener != null){
			locationListener.restartListening();
		}
	}

	@Override
	public void setLocation(Location location) {
		// Each fix starts a weather download; the listener is stopped only after one succeeds, so
		// a failed lookup lets later fixes try again.
		new DownloadWeatherTask().execute(location);
	}
	
	private class AddDiaryEntryTask extends AsyncTask<DiaryListEntry, Void, Boolean>{

		@Override
		protected Boolean doInBackground(DiaryListEntry... entry) {			
			// The boolean from the web request decides the outcome; true finishes the screen.
			return entry[0].addViaWebRequest(DiaryEntryEditor.this);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is closed whatever the result.
			pd.cancel();
			if (success){
				finish();
			}else{
				Toast.makeText(DiaryEntryEditor.this, 
							   getString(R.string.diary_add_failed), 
							   Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class DownloadWeatherTask extends AsyncTask<Location, Void, WeatherInfo>{

		@Override
		protected WeatherInfo doInBackground(Location... location) {
			return WeatherInfo.getFromWebService(DiaryEntryEditor.this, location[0]);
		}
		
		@Override
		protected void onPostExecute(WeatherInfo weather) {
			
			// Null means the lookup failed; the listener keeps running and a toast reports the
			// failure.
			if (weather != null){
				locationListener.stopListening();
				weatherInfo = weather;
				
				// First line: temperature with the degrees label, then the condition.
				String degree = 
		    		new StringBuilder().append(Integer.toString(weather.getTemp()))
		    						   .append(getString(R.string.degrees))
		    						   .append(" ")
		    						   .append(weather.getCondition())
		    						   .toString();
		    	
				String wind = 
		    		new StringBuilder().append(getString(R.string.wind))
		    						   .append(" ")
		    						   .append(weather.getWindDescription(DiaryEntryEditor.this))
		    						   .toString();
		    	
				// Third line; a precipitation of 30 gives the label followed by ": 30%".
				String precipitation = 
		    		new StringBuilder().append(getString(R.string.precipitation))
		    						   .append(": ")
		    						   .append(Integer.toString(weather.getPrecipitation())).append("%")
		    						   .toString();
		    	
				// The views are looked up again and null-checked before their text is set.
				ImageView imageCondition = (ImageView) findViewById(R.id.imageCondition);
				TextView textDescription1 = (TextView)findViewById(R.id.textWeatherDescription1);
				TextView textDescription2 = (TextView)findViewById(R.id.textWeatherDescription2);
				TextView textDescription3 = (TextView)findViewById(R.id.textWeatherDescription3);
				
				if (textDescription1 != null){
					textDescription1.setText(degree);
				}
				
				if (textDescription2 != null){
					textDescription2.setText(wind);
				}

				if (textDescription3 != null){
					textDescription3.setText(precipitation);
				}
				try {
					// The condition icon is downloaded into imageCondition by a separate task; a
					// failure to start it is only logged.
					DownloadWeatherImageTask downloader = new DownloadWeatherImageTask();
					WeatherImageDetail detail = new WeatherImageDetail(weather.getConditionImageUrl(), 
																	   imageCondition);
					downloader.execute(detail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}else{
				Toast.makeText(DiaryEntryEditor.this, R.string.weather_request_failed, 
							   Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class UpdateDiaryEntryTask extends AsyncTask<DiaryListEntry, Void, Boolean>{

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(DiaryListEntry... entry) {			
			return entry[0].updateViaWebRequest(DiaryEntryEditor.this);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);			

			pd.cancel();
						
			if (success){
				finish();
			}else{
				Toast.makeText(DiaryEntryEditor.this, 
							   getString(R.string.diary_update_failed), 
							   Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Posts each image file as a multipart request and returns the stored image name from the
	 * server's reply, or "" on failure.
	 */
	private class UploadImageTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... filename) {
			
			// Stays "" if a request throws or ImageUrl is empty, which onPostExecute treats as
			// failure; with several files, the last non-empty name wins.
			String url = "";
						
		    HttpClient httpclient = null;
		    
		    try{			    
			    for (int i = 0; i < filename.length; i++){
				    URI uri;
				    // New entries (id 0) post to the plain image endpoint; saved ones post to the
				    // diary image endpoint and attach their id below.
				    if (entry.getEntryId() == 0){
					    uri = new URI(getString(R.string.uri_type),
								  	  getString(R.string.uri_root),
								  	  getString(R.string.save_image_uri), 
								  	  null, null);
				    }else{
				    	uri = new URI(getString(R.string.uri_type),
							  	  	  getString(R.string.uri_root),
							  	  	  getString(R.string.save_diary_image_uri), 
							  	  	  null, null);				    	
				    }
				    // One client is made per file; the finally block shuts down the last one
				    // created.
				    httpclient = new DefaultHttpClient();
			
			        HttpPost httppost = new HttpPost(uri.toASCIIString());
			        MultipartEntity entity = new MultipartEntity();
		
			        File file = new File(filename[i]);	        
					// The file part is named "userfile" and always sent as "androidfile.jpg",
					// whatever the local file is called.
					entity.addPart("userfile", new FileBody(file));
					entity.addPart("filename", new StringBody("androidfile.jpg"));
					
					// add diary id if not new
					if (entry.getEntryId() != 0){
						entity.addPart("diaryEntryId", new StringBody(Integer.toString(entry.getEntryId())));
					}
			
			        // Execute HTTP Post Request
					httppost.setEntity(entity);
			        HttpResponse response = httpclient.execute(httppost);			        
			        String result = EntityUtils.toString(response.getEntity());			        
			        // The reply is a JSON array, and only the ImageUrl of its first object is
			        // read; a parse error goes to the catch and leaves url as it was.
			        JSONArray json = new JSONArray(result);
			        JSONObject data = json.getJSONObject(0);
			        
			        if (!data.getString("ImageUrl").equalsIgnoreCase("")){
			        	url = data.getString("ImageUrl");
			        }
			        
					Log.i("JSON", data.toString());								
			    }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    } finally{
		    	if (httpclient != null){
					httpclient.getConnectionManager().shutdown();       
		    	}
		    }
		    
			return url;
		}

		@Override
		protected void onPostExecute(final String url) {
			// imageCount advances only after a successful upload, so it counts photos the server
			// accepted; a failed upload is told to the user.
			if (!url.equals("")){
				Log.i("URL", url);
				imageCount++;
		        // add image to UI
	        	try {
	        		// download the image
	        		URI uri = new URI(getString(R.string.uri_type),
								  	  getString(R.string.uri_root),
								  	  getString(R.string.diary_entry_images_uri) + url, 
								  	  null, null);
	        		
	        		Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(
	        				uri.toASCIIString(), new AsyncImageLoader.ImageCallback() {
	        		            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	        		            	// The tag and the photo screen get the full download URI, as
	        		            	// the entry's saved photos have, so the photo screen can load
	        		            	// it and a later deletion finds the view by the same string.
	        		            	addPhoto(imageDrawable, imageUrl);
	        		            }
	        		        });
	        		
					if (cachedImage != null){
						addPhoto(cachedImage, uri.toASCIIString());
					}

	        		// The entry records the stored name, which a new entry sends when it is added.
	        		entry.addImage(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	// end add image to UI
			}else{
				Toast.makeText(DiaryEntryEditor.this, 
							   getString(R.string.general_failure), 
							   Toast.LENGTH_LONG).show();
			}
		}
	}
}
