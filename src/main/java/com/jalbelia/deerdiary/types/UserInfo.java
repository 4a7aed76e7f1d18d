/*
 * Holds a user's profile and moves it to and from the web service. Each request builds a GET from
 * the service root and path in string resources plus an encoded query, reads a JSON array, and
 * turns its first object into a UserInfo through getFromJSON. Logging in, fetching by id, adding
 * and updating all share getFromWebService and read its result the same way. saveViaWebRequest
 * picks add or update by the current id, then copies the fields the service owns back onto this
 * object.
 */
package com.jalbelia.deerdiary.types;

import android.content.Context;
import android.net.Uri;

import com.jalbelia.deerdiary.R;

import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's profile as the web service keeps it. A request that fails gives an empty user, whose
 * id is 0.
 */
public class UserInfo {
	
	private int userId;
	private String userName;
	private String displayName;
	private String email;
	private String password;
	private String imageUrl;
	private Date dateCreated;
	private boolean isActive;
	
	public UserInfo() {
		// Id 0 marks a user the service has not stored; saveViaWebRequest and callers that check
		// the id treat it as failure. Strings start empty rather than null.
		this(0, "", "", "", "", "", new Date(), false);
	}
	
	public UserInfo(int userId,
			String userName,
			String displayName,
			String email,
			String password,
			String imageUrl,
			Date dateCreated,
			boolean isActive) {
		
		this.userId = userId;
		this.userName = userName;
		this.displayName = displayName;
		this.email = email;
		this.password = password;
		this.imageUrl = imageUrl;
		this.dateCreated = dateCreated;
		this.isActive = isActive;
	}
	
	public static UserInfo getFromJSON(JSONObject obj) {
		// This empty user is returned if any key is missing or has the wrong type. The constructor
		// call below throws before the assignment, so a half-read user never leaks out.
		UserInfo user = new UserInfo();
		
		try {
			// DateCreated goes through the Date(String) constructor, which parses the text form;
			// text it cannot parse throws and gives the empty user.
			user = new UserInfo(
					obj.getInt("UserId"),
					obj.getString("UserName"),
					obj.getString("DisplayName"),
					obj.getString("Email"),
					obj.getString("Password"),
					obj.getString("ImageUrl"),
					new Date(obj.getString("DateCreated")),
					obj.getBoolean("IsActive"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return user;
	}
	
	public static UserInfo getFromWebRequest(Context c, int userId) {
		// For example, id 7 gives the query "userId=7".
		String query = "userId=" + Integer.toString( userId );
		return getFromWebService(c, R.string.profile_get_user_uri, query);
	}
	
	public static UserInfo getFromWebRequest(Context c, String email, String password) {
		// Uri.encode turns reserved characters into %XX, so an '&' or '=' in the email or password
		// cannot split the query; "a&b" is sent as "a%26b".
		String query = "email=" + Uri.encode( email );
		query += "&password=" + Uri.encode( password );
		return getFromWebService(c, R.string.profile_validate_login, query);
	}
	
	/**
	 * Adds the user when its id is 0, taking the new id from the answer, and updates it otherwise.
	 */
	public boolean saveViaWebRequest(Context c) {
		String query = "userName=" + Uri.encode( userName );
		query += "&displayName=" + Uri.encode( displayName );
		query += "&email=" + Uri.encode( email );
		query += "&password=" + Uri.encode( password );
		query += "&imageUrl=" + Uri.encode( imageUrl );
		
		UserInfo saved;
		// Id 0 means this user was never stored, so it is added rather than updated.
		if( userId == 0 ) {
			saved = getFromWebService(c, R.string.profile_add_user_uri, query);
		} else {
			saved = getFromWebService(c, R.string.profile_update_user_uri, "userId=" + Integer.toString( userId ) + "&" + query);
		}
		
		// getFromWebService gives id 0 on any error or empty answer, so a failed save returns
		// false and leaves this object unchanged.
		if( saved.userId == 0 ) {
			return false;
		}
		// Only the values the service assigns are copied. The names, email, password and image URL
		// that were sent are kept as they are.
		this.userId = saved.userId;
		this.dateCreated = saved.dateCreated;
		this.isActive = saved.isActive;
		return true;
	}
	
	private static UserInfo getFromWebService(Context c, int uriId, String query) {
		UserInfo user = new UserInfo();
		
		HttpClient httpclient = null;
		
		try {
			// The query joins the URI once it is built, which would quote the encoded text's '%' again.
			URI uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(uriId), null, null);
			
			// The client is created inside the try block so the finally block shuts down only a
			// client that exists.
			httpclient = new DefaultHttpClient();
			
			HttpGet httpget = new HttpGet(uri.toASCIIString() + "?" + query);
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());
			
			// The answer must be a JSON array: an object or empty text throws and is caught below.
			// Only element 0 is read, and an empty array leaves the empty user.
			JSONArray arr = new JSONArray(results);
			if( arr.length() > 0 ) {
				user = getFromJSON(arr.getJSONObject(0));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpclient != null) {				
				// Shutting down the connection manager releases the connection even when the
				// request or the parsing threw.
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		return user;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public Date getDateCreated() {
		return dateCreated;
	}
	
	public boolean getIsActive() {
		return isActive;
	}
}
