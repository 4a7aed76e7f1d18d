/*
 * Models one comment on a diary entry and exchanges comments with the web service. Each call sends
 * a GET request with the response asked for as JSON and closes its client when done. The fetch
 * method turns each element of the returned JSON array into a comment through getFromJSON, and
 * InflateToView turns a comment into a view. Network and parse errors are printed and never
 * thrown, so callers see only false or a shorter list.
 */
package com.jalbelia.deerdiary.types;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalbelia.deerdiary.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryEntryComment {

	/**
	 * All fields start at zero or empty text, and the date at the moment of construction, so a
	 * comment that fails to parse still returns usable values.
	 */
	private int commentId = 0;
	private int entryId = 0;
	private int userId = 0;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String text = "";
	private String profileImage = "";
	private Date date = new Date();
	
	/**
	 * The object is created before any key is read, so a missing key or an unparsable date stops
	 * filling but still returns a non-null comment. Fields not yet reached keep their defaults.
	 * Text fields are trimmed, and the date goes through Date's string constructor.
	 */
	public static DiaryEntryComment getFromJSON(Context c, JSONObject obj) {
		DiaryEntryComment entry = null;
		
		try {
			entry = new DiaryEntryComment();
			entry.entryId = obj.getInt("DiaryEntryId");
			entry.commentId = obj.getInt("DiaryEntryCommentID");
			entry.date = new Date(obj.getString("DateCreated"));
			entry.userId = obj.getInt("UserId");
			entry.text = obj.getString("Text").trim();
			entry.profileImage = obj.getString("ImageUrl").trim();
			entry.firstName = obj.getString("FirstName").trim();
			entry.lastName = obj.getString("LastName").trim();
			entry.email = obj.getString("Email").trim();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return entry;
	}
	
	/**
	 * Asks the service to delete the comment with this commentId. The result is the reply's
	 * "success" boolean, and it is false if that key is missing, the reply is not a JSON object,
	 * or the request fails.
	 */
	public boolean deleteViaWebService(Context c) {
		boolean success = false;

		HttpClient httpclient = null;

		try {
			URI uri = null;

			String query = "comment-id=" + Integer.toString(commentId);

			// The multi-argument URI constructor quotes any characters that are illegal in the
			// query. That is harmless here because the query holds only digits.
			uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(R.string.delete_comment_uri), query, null);

			httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(uri.toASCIIString());
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());

			JSONObject obj = new JSONObject(results);
			success = obj.optBoolean("success",false);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases the client's connections whether the
			// call succeeded or threw.
			if (httpclient != null) {				
				httpclient.getConnectionManager().shutdown();
			}
		}

		return success;
	}
	
	/**
	 * Posts a new comment for the given entry and user. It reports success the same way the delete
	 * does.
	 */
	public static boolean addCommentViaWebService(Context c, int entryId, int userId, String comment) {
		boolean success = false;

		HttpClient httpclient = null;

		try {
			URI uri = null;

			String query = "entry-id=" + Integer.toString(entryId);
			query += "&user-id=" + Integer.toString(userId);
			// Uri.encode escapes everything except unreserved characters, so a comment of "a b&c"
			// is sent as "a%20b%26c" and cannot break the query into extra parameters.
			query += "&comment=" + Uri.encode(comment);

			// The query joins the URI once it is built, which would quote the encoded text's '%' again.
			uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(R.string.diary_entry_add_comment_uri), null, null);

			httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(uri.toASCIIString() + "?" + query);
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());

			JSONObject obj = new JSONObject(results);
			success = obj.optBoolean("success",false);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpclient != null) {				
				httpclient.getConnectionManager().shutdown();
			}
		}

		return success;
	}
	
	public static ArrayList<DiaryEntryComment> getEntryCommentsFromWebService(
			Context c, int entryId) {

		ArrayList<DiaryEntryComment> entries = new ArrayList<DiaryEntryComment>();

		// An entryId of 0 returns an empty list without contacting the service.
		if (entryId != 0) {
			
			HttpClient httpclient = null;
	
			try {
				URI uri = null;
				JSONArray arr = new JSONArray();
	
				String query = "diaryEntryId=" + Integer.toString( entryId );
	
				uri = new URI(c.getString(R.string.uri_type),
						c.getString(R.string.uri_root),
						c.getString(R.string.diary_entry_comments_uri), query, null);
	
				httpclient = new DefaultHttpClient();			
	
				HttpGet httpget = new HttpGet(uri.toASCIIString());
				httpget.addHeader("Accept", "application/json");
				HttpResponse response = httpclient.execute(httpget);
				String results = EntityUtils.toString(response.getEntity());
	
				arr = new JSONArray(results);
							
				// Comments parsed before an error stay in the returned list, because the list
				// lives outside the try block.
				for( int idx=0; idx<arr.length(); idx++ ) {
					JSONObject obj = arr.getJSONObject(idx);
					entries.add(DiaryEntryComment.getFromJSON(c, obj));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpclient != null) {				
					httpclient.getConnectionManager().shutdown();
				}
			}
		}

		return entries;
	}
	
	/**
	 * The layout is inflated with no parent, so the caller must attach the returned view itself.
	 * The name line reads "says First Last".
	 */
	public View InflateToView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View v = inflater.inflate( R.layout.diary_entry_comment, null );
        TextView textComment = (TextView) v.findViewById( R.id.textComment );
        TextView textName = (TextView) v.findViewById( R.id.textName );
        
        textComment.setText( this.text );
        textName.setText( "says " + this.firstName + " " + this.lastName );
        
        return v;
	}
	
	public int getID() {
		return commentId;
	}
	public int getEntryID() {
		return entryId;
	}
	public int getUserID() {
		return userId;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getEmail() {
		return email;
	}
	public String getText() {
		return text;
	}
	public Date getDateCreated() {
		return date;
	}
	public String getProfileImage() {
		return profileImage;
	}

}
