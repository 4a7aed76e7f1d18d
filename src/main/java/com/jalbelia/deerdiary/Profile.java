/*
 * Runs the account screen: it logs a user in, shows and edits their profile, and lets them set a
 * profile picture from the camera or the gallery. The current user lives in the static userInfo
 * and userId, so it outlives any one instance of this activity and can be read by other classes
 * through the static methods. Only the id is written to the default preferences. Screens are
 * switched with setContentView, so each showUserInfo variant must follow the show method that
 * loads its layout. Server work runs in AsyncTasks whose onPostExecute cancels pd, updates the
 * shared user and redraws. An upload's returned image URL feeds DownloadUserImageTask, which saves
 * a private cached copy for later displays.
 */
package com.jalbelia.deerdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.deerdiary.types.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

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

public class Profile extends Activity {

	/**
	 * One name serves two files: the private cached copy read through openFileInput and
	 * getFileStreamPath, and the camera's output file in the root of external storage.
	 */
	private static final String PROFILE_IMAGE = "cached_profile_image.jpg";
	/**
	 * Preference key that holds the logged-in user id; 0 there or in userId means no user.
	 */
	private static final String LOGGED_IN_USER_ID = "LoggedInUserId";
	/**
	 * Static, so the id lasts for the process rather than one activity instance; setUserInfo and
	 * saveUserInfo keep it in step with userInfo.
	 */
	private static int userId = 0;
	private static UserInfo userInfo = new UserInfo();
	/**
	 * Shown before each server request and cancelled in that task's onPostExecute; each new
	 * request replaces it.
	 */
	private ProgressDialog pd;
	
	/**
	 * Logged in means the shared user has a nonzero id. readSavedUserInfo restores only userId, so
	 * this stays false until a user object with an id has been set.
	 */
	public static boolean isUserLoggedIn() {
		if ((Profile.userInfo != null) && (Profile.userInfo.getUserId() != 0)) 
			return true;
		else 
			return false;
	}
	
	public static UserInfo getUserInfo() {
		return userInfo;
	}
	
	/**
	 * Replaces the shared user without touching preferences. A user with id 0 acts as a logout and
	 * also deletes the private cached image, so the next user is not shown the previous picture.
	 */
	public static void setUserInfo(Context context, UserInfo userInfo) {
		Profile.userInfo = userInfo;
		Profile.userId = Profile.userInfo.getUserId();
		if (Profile.userId == 0) {
			// delete any cached profile image
			File f = context.getFileStreamPath(PROFILE_IMAGE);
			if (f.exists())
				f.delete();
		}
	}
		
	/**
	 * Returns the in-memory id when nonzero, otherwise loads it from preferences. Any failure
	 * while reading gives 0. Only the id is restored; a full user still has to be fetched, e.g. by
	 * DownloadUserInfoTask.
	 */
	public static int readSavedUserInfo(Context context) {
		if (userId == 0) {
			try {
				SharedPreferences values =
						 	PreferenceManager.getDefaultSharedPreferences(context);			
				userId = values.getInt(LOGGED_IN_USER_ID, 0);
			} catch (Exception e) {
				e.printStackTrace();
				userId = 0;
			}
		}
		return userId;
	}

	/**
	 * Store the user info and save its user id to the application's preferences. 
	 * @param userInfo
	 */
	private void saveUserInfo(UserInfo userInfo) {
		// A null user changes nothing, either in memory or in preferences.
		if (userInfo != null) {
			try {
				Profile.userInfo = userInfo;
				Profile.userId = Profile.userInfo.getUserId();
				SharedPreferences values =
					 	PreferenceManager.getDefaultSharedPreferences(this);			
				SharedPreferences.Editor editor = values.edit();
				// On logout this writes 0, so a later readSavedUserInfo finds no user.
				editor.putInt(LOGGED_IN_USER_ID, Profile.userId);
			    // commit writes synchronously, so the id is stored before this method returns.
			    editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// The choice depends only on the in-memory user, not on the saved preference.
    	if (Profile.userInfo.getUserId() != 0) { // user has been previously loaded
    		// if the user looks ok we can just display it
    		this.pd = ProgressDialog.show(this, null, this.getString(R.string.please_wait));
    		// The profile layout must be in place before the task finishes, because its
    		// onPostExecute calls showUserInfo, which looks up the profile views.
    		showProfile();
    		new DownloadUserInfoTask().execute(Profile.userInfo.getUserId());	
    	} else {
    		// otherwise start with an empty user and ask for a login
    		Profile.userInfo = new UserInfo();
    		showLogin();
    	}
    }
    
    /*
     * takes the results from the camera/gallery and converts the image for display
     * and uploading to the server on another thread
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	// Cancelled or failed pickers are ignored; the request code tells a camera result from a
    	// gallery result.
    	if (resultCode == RESULT_OK) {
    		if (RESULT_CAMERA == requestCode) {
    			try { 
    	    		// This is the same path startCamera passed as EXTRA_OUTPUT, so the full-size
    	    		// photo is already written there.
    	    		String file = Environment.getExternalStorageDirectory() + File.separator + PROFILE_IMAGE;
    	    		File fi = new File(file);
    				ImageView image = (ImageView)this.findViewById(R.id.imageProfile);  				
    				BitmapFactory.Options options = new BitmapFactory.Options();   
    				// A sample size of 4 decodes at a quarter of the width and the height; for
    				// example, a 2048x1536 photo becomes 512x384, which is 1/16 of the pixels.
    				options.inSampleSize = 4;
    				Bitmap bitmap = BitmapFactory.decodeFile(fi.toString(), options);
    				// save a cached copy of the raw image
    		    	FileOutputStream out = this.openFileOutput(PROFILE_IMAGE, Context.MODE_PRIVATE);
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
    				out.close();
    				// now bind it to the UI
    				image.setImageBitmap(bitmap);
    				// upload it to the server
    				new UploadImageTask().execute(file);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}    			
    		} else if (RESULT_IMAGE == requestCode) {
    			// The gallery returns a content Uri in the result Intent rather than a file path.
    			Uri uri = data.getData();
    			try { 
    				Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
    				// upload it to the server
    				File fi = File.createTempFile("deer_diary_", ".jpg", this.getCacheDir());
    				FileOutputStream fo = new FileOutputStream(fi);
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fo);
    				fo.close();
    				new UploadImageTask().execute(fi.toString());    				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}    			
    		}
    	}
	}

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int RESULT_CAMERA = 1;
	private static final int RESULT_IMAGE = 2;
		
    private void startCamera() {
    	// Giving the camera an output Uri makes it write a full-size photo to this file, and
    	// onActivityResult reads it back from the same path.
    	File file = new File(Environment.getExternalStorageDirectory() + File.separator + PROFILE_IMAGE);  
    	Uri outputFileUri = Uri.fromFile(file);  
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);                
    	intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);  
    	startActivityForResult(intent, RESULT_CAMERA);   
    }
    
    private void startImageChooser() {    	
    	// ACTION_PICK with an image MIME type lets the user choose an image in any app that
    	// handles the pick; the result arrives under RESULT_IMAGE.
    	Intent intent = new Intent(Intent.ACTION_PICK);
    	intent.setType("image/*");
    	startActivityForResult(intent, RESULT_IMAGE);
    }
    
    /**
     * Both fields are cleared on each entry, so credentials do not carry over after a logout. Both
     * login triggers run the same progress-then-LoginUserTask path.
     */
    private void showLogin() {
    	setContentView(R.layout.profile_login);
    	Button buttonLogin = (Button)findViewById(R.id.buttonDone);
    	ImageButton buttonCreate = (ImageButton)findViewById(R.id.buttonCreate);
    	EditText textEmail = (EditText)findViewById(R.id.textEmail);
    	EditText textPassword = (EditText)findViewById(R.id.textPassword);
    	textEmail.setText("");
    	textPassword.setText("");
    	
    	// login if the user hits the enter key from the password field
    	textPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
		          // Only the IME done action logs in. Returning false leaves the default handling
		          // of the key to the system.
		          if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	  // The dialog has to exist before the task starts, because
		        	  // LoginUserTask.onPostExecute cancels it without a null check.
		        	  pd = ProgressDialog.show(Profile.this, null, getString(R.string.please_wait));
		        	  new LoginUserTask().execute();
		          }
		          return false;
			}
    	});
    	
    	buttonLogin.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
				// check username/password first
				pd = ProgressDialog.show(Profile.this, null, getString(R.string.please_wait));
				new LoginUserTask().execute();		
			}
    	});
    	
    	// Account creation reuses the editor with the current empty user, whose id is 0.
    	// UpdateUserInfoTask therefore sends id 0, and a failure shows the create-failed message.
    	buttonCreate.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// create an empty user profile
				showProfileEditor();
				showUserInfoForEditing();
			}
		});	
    }
    
    /**
     * Loads the profile layout and wires its buttons, but does not fill in the fields; callers
     * follow with showUserInfo.
     */
    private void showProfile() {
    	setContentView(R.layout.profile);
    	Button buttonEdit = (Button)findViewById(R.id.buttonEdit);
    	Button buttonLogout = (Button)findViewById(R.id.buttonLogout); 	
    	
    	buttonEdit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// edit profile details
				showProfileEditor();
				showUserInfoForEditing();
			}
		});	
    	    	
    	buttonLogout.setOnClickListener(new OnClickListener() {
    		
    		public void onClick(View v) {
    			// remove our saved copy
    			setUserInfo(Profile.this, new UserInfo());
    			// Writes id 0 to preferences, so a later readSavedUserInfo finds no login.
    			saveUserInfo(userInfo);
    			// clear our UI
    	    	ImageView image = (ImageView)findViewById(R.id.imageProfile);
    	    	image.setBackgroundResource(R.drawable.no_image);
    	    	// show the login screen
    	    	showLogin();
			}
		});	
    }
    
    /**
     * Loads the editor layout and wires its buttons; showUserInfoForEditing fills in the fields
     * afterwards.
     */
    private void showProfileEditor() {
    	setContentView(R.layout.profile_editor);
    	ImageButton upload = (ImageButton)findViewById(R.id.buttonUploadProfilePic);
    	Button buttonDone = (Button)findViewById(R.id.buttonDone);
    	Button buttonBack = (Button)findViewById(R.id.buttonBack);
    	
    	upload.setOnClickListener(new OnClickListener() {
    		
			public void onClick(View v) {
				// The array order must match the switch below: index 0 is the camera and 1 is the
				// gallery.
				String[] options = {"Camera", "Gallery"};
				AlertDialog.Builder dialog = new AlertDialog.Builder(Profile.this);
				dialog.setTitle("Image from...");
				dialog.setItems(options, new DialogInterface.OnClickListener() {
                    
		             public void onClick(DialogInterface dialog, int id)  {
		                 switch (id) {
		                 case 0:
		                	 // camera
		                	 startCamera();		                	 
		                	 break;
		                 case 1:
		                	 // gallery
		                	 startImageChooser();
		                	 break;
		                 }
		               
		            }
		        });
				dialog.setNeutralButton("cancel", new DialogInterface.OnClickListener() {
		            
		             public void onClick(DialogInterface dialog, int which) {
		                  dialog.dismiss();
		             }
		        });
				dialog.show();
			}
		});		
    	
    	buttonBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// revert to last displayed UI
				if (userInfo.getUserId() != 0) {
		    		showProfile();
		    		showUserInfo();
				} else { 
					showLogin();
				}
			}
		});	
    	
    	buttonDone.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
 				pd = ProgressDialog.show(Profile.this, null, getString(R.string.please_wait));
				// get the updated details from the user
				EditText textName = (EditText)Profile.this.findViewById(R.id.textUserName);
				EditText textDisplayName = (EditText)Profile.this.findViewById(R.id.textDisplayName);
				EditText textEmail = (EditText)Profile.this.findViewById(R.id.textEmail);
				EditText textPassword = (EditText)Profile.this.findViewById(R.id.textPassword);
				// Copies the id, image URL, creation date and active flag from the current user
				// and takes only the four text fields from the form. The shared user is replaced
				// only after the server save succeeds.
				UserInfo newUserInfo = new UserInfo(Profile.userInfo.getUserId(),
						textName.getText().toString(),
						textDisplayName.getText().toString(),
						textEmail.getText().toString(),
						textPassword.getText().toString(),
						Profile.userInfo.getImageUrl(),
						Profile.userInfo.getDateCreated(),
						Profile.userInfo.getIsActive());
				// and save it to the server
				new UpdateUserInfoTask().execute(newUserInfo);
			}
		});					    	
    }
    
    /**
     * Expects the profile layout to be active and fills it from the shared user.
     */
    private void showUserInfo() {
    	TextView textName = (TextView)findViewById(R.id.textUserName);
    	TextView textDisplayName = (TextView)findViewById(R.id.textDisplayName);
    	TextView textEmail = (TextView)findViewById(R.id.textEmail);
    	
    	// hide the soft keyboard if active
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides any keyboard left open by the editor or the login screen; the token comes from a
    	// view in the current window.
    	imm.hideSoftInputFromWindow(textName.getWindowToken(), 0);
    	// display it
    	textName.setText(Profile.userInfo.getUserName());
    	textDisplayName.setText(Profile.userInfo.getDisplayName()); 
    	textEmail.setText(Profile.userInfo.getEmail());
    	
    	// read the cached image if it exists
    	File f = this.getFileStreamPath(PROFILE_IMAGE);
    	if (f.exists()) {
	    	try {
	        	ImageView image = (ImageView)this.findViewById(R.id.imageProfile);    
	        	InputStream in = this.openFileInput(PROFILE_IMAGE);
	    		Bitmap bitmap = BitmapFactory.decodeStream(in);
	    		in.close();
	    		image.setImageBitmap(bitmap);
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
    	}
    }

    /**
     * Same as showUserInfo but for the editor layout, and it also fills in the password. It leaves
     * the keyboard alone.
     */
    private void showUserInfoForEditing() {
    	EditText textName = (EditText)findViewById(R.id.textUserName);
    	EditText textDisplayName = (EditText)findViewById(R.id.textDisplayName);
    	EditText textEmail = (EditText)findViewById(R.id.textEmail);
    	EditText textPassword = (EditText)findViewById(R.id.textPassword);
    	
    	textName.setText(Profile.userInfo.getUserName());
    	textDisplayName.setText(Profile.userInfo.getDisplayName()); 
    	textEmail.setText(Profile.userInfo.getEmail());
    	textPassword.setText(Profile.userInfo.getPassword());
    	
    	// read the cached image if it exists
    	File f = this.getFileStreamPath(PROFILE_IMAGE);
    	if (f.exists()) {
	    	try {
	        	ImageView image = (ImageView)this.findViewById(R.id.imageProfile);    
	        	InputStream in = this.openFileInput(PROFILE_IMAGE);
	    		Bitmap bitmap = BitmapFactory.decodeStream(in);
	    		in.close();
	    		image.setImageBitmap(bitmap);
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
    	}
    }

    /**
     * Fetches the shared user's picture from the server, downsampling it to about thumbnail size,
     * then caches and displays it.
     */
    private class DownloadUserImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try {
				// The multi-argument URI constructor quotes illegal characters in the path, and
				// toASCIIString also encodes non-ASCII characters, so the image URL is appended
				// unescaped.
				URI uri = new URI(
						Profile.this.getString(R.string.uri_type), 
						Profile.this.getString(R.string.uri_root), 
						Profile.this.getString(R.string.diary_entry_images_uri) + Profile.userInfo.getImageUrl(),
						null, null);									
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// first calculate the best size to retrieve the original image
		        // determine the best image size to fetch based on scale factor
		        opts.inJustDecodeBounds = true;
		        InputStream in = (InputStream) new URL(uri.toASCIIString()).getContent();
		        BitmapFactory.decodeStream(in, null, opts);
		        in.close();
		        int width_tmp = opts.outWidth;
		        int height_tmp = opts.outHeight;
		        int scale = 1;
		        // Halves both sides while each halved side stays at least 70, which gives the
		        // largest power-of-two sample size. For example, 640x480 goes to 320x240 (scale
		        // 2), then 160x120 (scale 4); 80x60 fails, so it decodes at 160x120. Unknown sizes
		        // (-1) give scale 1.
		        while (true){
		            if (width_tmp / 2 < 70 
		                    || height_tmp / 2 < 70){
		                break;
		            }
		            width_tmp /= 2;
		            height_tmp /= 2;
		            scale *= 2;
		        }
		        // decode with the sample size
		        BitmapFactory.Options opts1 = new BitmapFactory.Options();
		        opts1.inSampleSize = scale;
		        in = (InputStream) new URL(uri.toASCIIString()).getContent();
		        bitmap = BitmapFactory.decodeStream(in, null, opts1);
		        in.close();
		        // save a cached copy of the raw image
		    	FileOutputStream out = Profile.this.openFileOutput(PROFILE_IMAGE, Context.MODE_PRIVATE);
				// PNG is lossless, so the quality value is ignored. This overwrites the cached
				// file that the show methods read.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
			} catch (Exception e) {
				// A failure before decoding returns null. A failure while writing the cache still
				// returns the decoded bitmap.
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The view is missing if the screen has switched to a layout without it; a null view
			// or bitmap simply skips the update.
			ImageView image = (ImageView)Profile.this.findViewById(R.id.imageProfile);
			if ((result != null) && (image != null)) {
				image.setImageBitmap(result);
			}
		}
    }
    
    private class DownloadUserInfoTask extends AsyncTask<Integer, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Integer... userId) {
			// Only the first id passed is used; the request blocks on this background thread.
			return UserInfo.getFromWebRequest(Profile.this, userId[0]);
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			Profile.this.pd.cancel();			
			// save a copy to pref's, before the image download reads it; a failed request gives an
			// empty user, and the user shown stays logged in
			if (result.getUserId() != 0) {
				saveUserInfo(result);
			}
			// check for an image
			if (!result.getImageUrl().equals("")) {
				new DownloadUserImageTask().execute(PROFILE_IMAGE);
			}							
			// and display it
			showUserInfo();
		}
    }
    
    private class LoginUserTask extends AsyncTask<Void, Void, UserInfo> {
    	/**
    	 * Filled in onPreExecute so doInBackground never touches views from the background thread.
    	 */
    	private String email, password;

		@Override
		protected void onPreExecute() {
			// The views are read here, on the UI thread that owns them.
			EditText textEmail = (EditText)Profile.this.findViewById(R.id.textEmail);
	    	EditText textPassword = (EditText)Profile.this.findViewById(R.id.textPassword);
	    	email = textEmail.getText().toString();
	    	password = textPassword.getText().toString();
		}

		@Override
		protected UserInfo doInBackground(Void... args) {
			return UserInfo.getFromWebRequest(Profile.this, email, password);			
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			Profile.this.pd.cancel();			
			// check that we have read a valid user id
			if (result.getUserId() != 0) { // then we are logged in as that user
				// save a copy to pref's
				saveUserInfo(result);
				// show the profile
				showProfile();
				// now display it
				showUserInfo();
				// Runs after saveUserInfo, so the shared user already holds the image URL that the
				// download reads.
				new DownloadUserImageTask().execute(PROFILE_IMAGE);
			} else { // display a toast message about failed login
				Toast.makeText(Profile.this, R.string.login_failed, Toast.LENGTH_LONG).show();
			}
		}
    }
    
    /**
     * Saves the edited user to the server; a null result tells onPostExecute that the save failed.
     */
    private class UpdateUserInfoTask extends AsyncTask<UserInfo, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(UserInfo... userInfos) {
			UserInfo userInfo = userInfos[0];
			// Blocking server call, run here on the background thread.
			Boolean result = userInfo.saveViaWebRequest(Profile.this);
			if (!result) {
				userInfo = null; // mark the save as failed
			}
			return userInfo;			
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			if (Profile.this.pd != null)
				Profile.this.pd.cancel();			
			// check that the save succeeded
			if (result != null) {
				// The edited object becomes the shared user; preferences are not written here.
				Profile.userInfo = result;
				// now display it
				showProfile();
				showUserInfo();
			} else { // display a toast message about the failed save
				// The message depends on the user still shown: a nonzero id means an edit failed,
				// and 0 means account creation failed.
				Toast.makeText(Profile.this, 
						(Profile.userInfo.getUserId() != 0) ? 
						R.string.profile_update_failed : 
						R.string.profile_create_failed, 
						Toast.LENGTH_LONG).show();
			}
		}
    }

    /**
     * Uploads each path as a multipart POST and returns the image URL that the server reports, or
     * an empty string if there is none.
     */
    private class UploadImageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... files) {
			String url = "";
			HttpClient httpclient = null;
            try {
            	// Each file gets its own request. url keeps the last nonempty ImageUrl, and an
            	// exception ends the loop with whatever url already held.
            	for (int i = 0; i < files.length; i++) {
	            	URI uri = new URI(
	            			Profile.this.getString(R.string.uri_type),
	            			Profile.this.getString(R.string.uri_root),
							Profile.this.getString(R.string.save_image_uri),
							null, null);				
			        httpclient = new DefaultHttpClient();
			        HttpPost httppost = new HttpPost(uri.toASCIIString());

			        // add the file to our post
			        MultipartEntity mpEntity = new MultipartEntity();
			        File file = new File(files[i]);
			        // The form has a "userfile" file part and a "filename" part with a fixed name.
			        mpEntity.addPart("userfile", new FileBody(file));
			        mpEntity.addPart("filename", new StringBody("androidfile.jpg"));
			        httppost.setEntity(mpEntity);
			        // issue the request				        
		            HttpResponse response = httpclient.execute(httppost);
		            String json = EntityUtils.toString(response.getEntity());
		            // The reply must be a JSON array whose first object has ImageUrl. Anything
		            // else throws, the exception is caught below, and url is left unchanged.
		            JSONArray list = new JSONArray(json);
		            JSONObject item = list.getJSONObject(0);
		            if (!item.getString("ImageUrl").equalsIgnoreCase("")) {
		            	url = item.getString("ImageUrl");
		            }
            	}
            	
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // When HttpClient instance is no longer needed,
                // shut down the connection manager to ensure
                // immediate deallocation of all system resources
            	if (httpclient != null)
            		httpclient.getConnectionManager().shutdown();            	
            }
			// An empty string signals failure to onPostExecute.
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			// An empty url means the upload failed or the server returned no image URL.
			if (!url.equals("")) {
				// Set on the UI thread before the download starts, because DownloadUserImageTask
				// reads the URL from Profile.userInfo, not from its argument.
				Profile.userInfo.setImageUrl(url);
				new DownloadUserImageTask().execute(url);
			} else {
				// The previously displayed image stays on screen; only a toast reports the
				// failure.
				Toast.makeText(Profile.this, R.string.general_failure, Toast.LENGTH_LONG).show();
			}
		}
    }
}
