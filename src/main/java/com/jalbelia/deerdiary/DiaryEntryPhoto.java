/*
 * Shows one diary photo at full size and lets the user who posted the entry delete it. onCreate
 * reads the "url" and "entry" extras, wires the back and delete buttons, and keeps a progress
 * spinner up until a drawable from AsyncImageLoader is available. The drawable comes either
 * straight back from loadDrawable or later through its callback. Delete runs DeleteImageTask off
 * the UI thread, which sends a GET with the entry id and the image file name and reads a JSON
 * "success" flag. On success the activity finishes with RESULT_PHOTO_DELETED and the url; on
 * failure it shows a toast and stays open.
 */
package com.jalbelia.deerdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalbelia.deerdiary.types.AsyncImageLoader;
import com.jalbelia.deerdiary.types.DiaryListEntry;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DiaryEntryPhoto extends Activity {

	/**
	 * Comes from the "url" extra; it is used to load the photo, to build the delete request, and
	 * as the extra returned to the caller after a delete.
	 */
	private String imageUrl;
	private DiaryListEntry entry;
	/**
	 * Result codes for the starting activity: back gives RESULT_NORMAL, and a successful delete
	 * gives RESULT_PHOTO_DELETED with a "url" extra.
	 */
	public static int RESULT_NORMAL = 0;
	public static int RESULT_PHOTO_DELETED = 69;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.diary_entry_photo); 
    	
    	Bundle bundle = this.getIntent().getExtras();
    	imageUrl = bundle.getString("url");
    	// The entry must be present in the extras: its user id decides whether delete is offered,
    	// and its entry id goes into the delete request.
    	entry = (DiaryListEntry)bundle.get("entry");
		final ProgressBar progress = (ProgressBar)this.findViewById(R.id.progressBar);		
		Button backButton = (Button)this.findViewById(R.id.buttonBack);    	
    	Button deleteButton = (Button)this.findViewById(R.id.buttonDelete);
    	
    	backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_NORMAL);
				finish();
			}    		
    	});
    	
    	// only show the delete button if the user logged in matches the user who posted the entry
    	if (Profile.isUserLoggedIn() && entry.getUserId() == Profile.getUserInfo().getUserId()) {
    		deleteButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Both values are packed into one object because the task takes a single
    				// DeletableImage parameter.
    				DeletableImage d = new DeletableImage();
    				d.entryId = entry.getEntryId();
    				d.imageUrl = imageUrl;
    				new DeleteImageTask().execute(d);
    			}    		
        	});
    		deleteButton.setVisibility(View.VISIBLE);
    	} else {
    		deleteButton.setVisibility(View.GONE);
    	}

		// only start by displaying the progress spinner
    	// we use the nested classes to do neat tricks with the 'final' scope thing
		final ImageView image = (ImageView)this.findViewById(R.id.imagePhoto);
		// Hidden at first so only the spinner shows until a drawable is set.
		image.setVisibility(View.GONE);		
		
		// start downloading a larger version of the image url - this cache is in the asyncimageloader
		Drawable d = AsyncImageLoader.getInstance().loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				image.setImageDrawable(imageDrawable);
                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
			}			
		});
		
		// if the drawable was already cached, display it
		if (d != null) {
			image.setImageDrawable(d);
			image.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	private class DeleteImageTask extends AsyncTask<DeletableImage, Void, Boolean> {
		@Override
	    protected void onCancelled() {
	        super.onCancelled();           
	    }
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();           
	    }
		
	    protected Boolean doInBackground(DeletableImage... deletable) {
	    	boolean success = false;
	    	DeletableImage d = deletable[0];
	    	// Only the text after the last '/' is sent, so "a/b/abc.jpg" becomes "abc.jpg"; with
	    	// no '/', lastIndexOf gives -1 and the whole string is kept.
	    	String imgUrl = d.imageUrl.substring(d.imageUrl.lastIndexOf('/') + 1);
	    	
	    	HttpClient client = null;
     		
			Context appContext = getApplicationContext();
	    	String queryString = "entry-id=" + Integer.toString(d.entryId) + "&image-url=" + imgUrl;
			
			try {
				// The multi-argument URI constructor quotes illegal characters in the query, and
				// toASCIIString encodes any non-ASCII characters for HttpGet.
				URI uri = new URI(appContext.getString(R.string.uri_type),
						appContext.getString(R.string.uri_root), 
						appContext.getString(R.string.delete_image_uri), 
						queryString, null);
	
				client = new DefaultHttpClient();
			 	HttpGet request = new HttpGet(uri.toASCIIString());
			 	request.addHeader("Accept", "application/json"); 
			 	
			 	HttpResponse response = client.execute(request);
			 
			    String responseText = EntityUtils.toString(response.getEntity());
			    JSONObject jsonReply = new JSONObject(responseText);
			    // A missing "success" key counts as failure, and any exception in the block also
			    // leaves success false.
			    success = jsonReply.optBoolean("success", false);			    
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (client != null) {
					// Runs whether or not the request threw, releasing the client's connections.
					client.getConnectionManager().shutdown(); //can release connection afterwards
				}				
			}
			
	        return success;
	    }
	    
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	super.onPostExecute(success);
	    	
	    	// Runs on the UI thread, so it may call finish and show a toast.
	    	if (success) {
	    		Intent i = new Intent();
	    		i.putExtra("url", imageUrl);
	    		setResult(RESULT_PHOTO_DELETED, i);
	    		finish();
	    	} else {
	    		Toast.makeText(DiaryEntryPhoto.this, getString(R.string.delete_image_error), Toast.LENGTH_LONG).show();
		    }
	    }
	}
	
	/**
	 * Holds the task's input; the defaults are replaced in the delete click handler before
	 * execute.
	 */
	private class DeletableImage {
		public int entryId = 0;
		public String imageUrl = "";
	}
}
