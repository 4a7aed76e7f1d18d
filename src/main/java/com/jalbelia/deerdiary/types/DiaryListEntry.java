/*
 * Holds one diary entry (text, deer counts, weather, position, public flag and image list) and
 * moves it to and from the web service with GET requests. Entries are built from the service's
 * JSON by getFromJSON, which turns stored image names into full image URIs. The two list fetchers
 * call it once per array element and skip elements that come back null. addViaWebRequest stores
 * the id the service assigns, and makePublicViaWebRequest sets isPublic once the service confirms.
 * Every network method catches all exceptions and reports failure only through false or a shorter
 * list.
 */
package com.jalbelia.deerdiary.types;

import android.content.Context;
import android.net.Uri;

import com.jalbelia.deerdiary.R;

import java.io.Serializable;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable, so an entry can be passed whole between components, with its images held as a list
 * of strings.
 */
public class DiaryListEntry implements Serializable {
	
	private static final long serialVersionUID = 1L;
		
	private int entryId;
	private int userId;
	private int locationId;
	private String summary;
	private String temperatureDescription;
	private Date date;
	private boolean isPublic;
	private int buckCount;
	private int doeCount;
	private double longitude;
	private double latitude;
	private String locationDescription;
	/**
	 * Holds full image URIs for entries read from the service, but addViaWebRequest sends these
	 * strings as given, joined by commas.
	 */
	private ArrayList<String> images;
	
	/**
	 * Any exception, including a network failure, is swallowed and yields false.
	 */
	public boolean makePublicViaWebRequest(Context c) {
		boolean success = false;

		HttpClient httpclient = null;
		URI uri = null;

		try {			
			String query = "diaryEntryId=" + Integer.toString( entryId );
			query += "&isPublic=1";			
			
			uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(R.string.diary_make_public_uri), query, null);

			httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(uri.toASCIIString());
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());
			
			// Success needs the whole reply body to equal this text, with case ignored. Any other
			// body, even one that means the same, counts as failure.
			if( results.compareToIgnoreCase("[\"Success\":\"1\"]") == 0 ) {
				success = true;
			}
			else {
				success = false;
			}
			
			// The local flag changes only after the service confirms, so a failed call leaves the
			// entry private.
			if( success == true ) {
				this.isPublic = true;
			}
			
		} catch (Exception e) {

			
		} finally {
			if (httpclient != null) {				
				httpclient.getConnectionManager().shutdown();
			}
		}

		return success;
	}
	
	/**
	 * Sends the current summary and counts for this entryId, so setSummary, setBuckCount and
	 * setDoeCount must be called first. No local field changes.
	 */
	public boolean updateViaWebRequest(Context c) {
		boolean success = false;

		HttpClient httpclient = null;
		URI uri = null;

		try {			
			String query = "diaryEntryId=" + Integer.toString( entryId );
			query += "&entry=" + Uri.encode( this.summary );
			query += "&buckCount=" + Integer.toString( this.buckCount );
			query += "&doeCount=" + Integer.toString( this.doeCount );
			
			// The query joins the URI once it is built, which would quote the encoded text's '%' again.
			uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(R.string.diary_update_entry_uri), null, null);

			httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(uri.toASCIIString() + "?" + query);
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());
			
			// This match is case-sensitive, unlike the one in makePublicViaWebRequest.
			if( results.equals("[\"Success\":\"1\"]") ) {
				success = true;
			}			
			
		} catch (Exception e) {

			
		} finally {
			if (httpclient != null) {				
				httpclient.getConnectionManager().shutdown();
			}
		}

		return success;
	}
	
	/**
	 * Creates the entry on the service and, on success, stores the id the service assigns. The
	 * entry is always sent as private, with an empty location name and description.
	 */
	public boolean addViaWebRequest(Context c) {
		boolean success = false;

		HttpClient httpclient = null;
		URI uri = null;

		try {			
			// The date is formatted in the device's default time zone and includes milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			
			String imageList = "";
			// Joins the trimmed, non-null image strings with commas. A comma comes before each
			// non-blank item except the one at index 0. For example, ["a.jpg", null, " b.jpg "]
			// becomes "a.jpg,b.jpg".
			for( int i=0; i<this.images.size(); i++ ) {
				if( this.images.get(i) != null ) {
					if( i != 0 && !this.images.get(i).trim().equals("")) {
						imageList += ",";
					}				
					imageList += this.images.get(i).trim();
				}
			}
			
			String query = "locationLatitude=" + Double.toString( latitude );
			query += "&locationLongitude=" + Double.toString( longitude );
			query += "&locationName=";
			query += "&locationDescription=";
			query += "&userId=" + Integer.toString( userId );
			query += "&entry=" + Uri.encode( summary );
			query += "&temperatureDescription=" + Uri.encode( getTemperatureDescription() );
			query += "&isPublic=0";
			query += "&buckCount=" + Integer.toString( buckCount );
			query += "&doeCount=" + Integer.toString( doeCount );
			query += "&dateCreated=" + Uri.encode( sdf.format( date ) );
			query += "&images=" + Uri.encode( imageList );		
			
			// The query joins the URI once it is built, which would quote the encoded text's '%' again.
			uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(R.string.diary_add_entry_uri), null, null);

			httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(uri.toASCIIString() + "?" + query);
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());

			// The reply must be a JSON array whose first object carries DiaryEntryId. An empty
			// array throws, and the call then returns false.
			JSONArray arr = new JSONArray(results);
			JSONObject obj = arr.getJSONObject(0);
			int newEntryId = obj.getInt("DiaryEntryId");			
			// A returned id of 0 is treated as failure and keeps the current entryId.
			if( newEntryId != 0 ) {
				success = true;
				this.entryId = newEntryId;
			}			
			
		} catch (Exception e) {

			
		} finally {
			if (httpclient != null) {				
				httpclient.getConnectionManager().shutdown();
			}
		}

		return success;
	}
	
	public DiaryListEntry() {
		entryId = 0;
		userId = 0;
		locationId = 0;
		summary = "";
		temperatureDescription = "";
		date = new Date();
		isPublic = false;
		buckCount = 0;
		doeCount = 0;
		longitude = 0;
		latitude = 0;
		locationDescription = "";
		images = new ArrayList<String>();		
	}
	
	/**
	 * Parameters run latitude before longitude. The images array is copied into a fresh list, so
	 * later changes to the caller's array do not reach the entry, and a null array throws.
	 */
	public DiaryListEntry(int entryId,
			int userId,
			int locationId,
			String summary,
			String temperatureDescription,
			Date date,
			boolean isPublic,
			int buckCount,
			int doeCount,
			double latitude,
			double longitude,
			String locationDescription,
			String[] images) {
		
		this.entryId = entryId;
		this.userId = userId;
		this.locationId = locationId;
		this.summary = summary;
		this.temperatureDescription = temperatureDescription;
		this.date = date;
		this.isPublic = isPublic;
		this.buckCount = buckCount;
		this.doeCount = doeCount;
		this.longitude = longitude;
		this.latitude = latitude;
		this.locationDescription = locationDescription;
		this.images = new ArrayList<String>();
		
		for( int i=0; i<images.length; i++ ) {
			this.images.add(images[i]);
		}		
	}
	
	/**
	 * Returns null if any key is missing or of the wrong type, or if a date or URI cannot be
	 * parsed. The list fetchers rely on that null to skip the element.
	 */
	public static DiaryListEntry getFromJSON(Context c, JSONObject obj) {	
		DiaryListEntry entry = null;
		
		try {
			// Splitting "a.jpg,,b.jpg" gives three parts. The blank middle part is skipped, so two
			// image URIs result. An empty string splits into one blank part, which gives no
			// images.
			String[] tmpImages = obj.getString("Images").split( "," );			
			URI[] imgURIs = new URI[tmpImages.length];
			ArrayList<String> images = new ArrayList<String>();
			int strCount = 0;
			
			for( int i=0; i<imgURIs.length; i++ ) {
				if( !tmpImages[i].trim().equals("") ) {
					imgURIs[i] = new URI(c.getString(R.string.uri_type),
							c.getString(R.string.uri_root),
							c.getString(R.string.diary_entry_images_uri) + tmpImages[i], null, null);
					images.add(imgURIs[i].toASCIIString());
					strCount++;
				}
			}
			
			// imgURIs keeps gaps where parts were blank, so the compact images list is copied
			// instead. Its size equals strCount.
			String[] imageStrings = new String[strCount];
			for( int i=0; i<images.size(); i++ ) {					
				imageStrings[i] = images.get(i);
			}
			
			entry = new DiaryListEntry(
					obj.getInt("DiaryEntryId"),
					obj.getInt("UserId"),
					obj.getInt("LocationId"),
					obj.getString("Entry"),
					obj.getString("TemperatureDescription"),
					new Date(obj.getString("DateCreated")),
					obj.getBoolean("IsPublic"),
					obj.getInt("BuckCount"),
					obj.getInt("DoeCount"),
					obj.getDouble("LocationLatitude"),
					obj.getDouble("LocationLongitude"),
					obj.getString("LocationDescription"),
					imageStrings
					);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return entry;
	}
	
	public static ArrayList<DiaryListEntry> getUserEntriesFromWebService(Context c, int userId) {

		ArrayList<DiaryListEntry> entries = new ArrayList<DiaryListEntry>();

		// A userId of 0 returns an empty list without a request.
		if( userId != 0 ) {
		
			HttpClient httpclient = null;
	
			try {
				URI uri = null;
				JSONArray arr = new JSONArray();
	
				String query = "userId=" + Integer.toString( userId );
	
				uri = new URI(c.getString(R.string.uri_type),
						c.getString(R.string.uri_root),
						c.getString(R.string.diary_my_entries_uri), query, null);
	
				httpclient = new DefaultHttpClient();			
	
				HttpGet httpget = new HttpGet(uri.toASCIIString());
				httpget.addHeader("Accept", "application/json");
				HttpResponse response = httpclient.execute(httpget);
				String results = EntityUtils.toString(response.getEntity());
	
				arr = new JSONArray(results);
							
				for( int idx=0; idx<arr.length(); idx++ ) {
					JSONObject obj = arr.getJSONObject(idx);				
					DiaryListEntry e = DiaryListEntry.getFromJSON(c, obj);
					// An entry that could not be read is left out.
					if( e != null ) {
						entries.add(e);
					}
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
	
	public static ArrayList<DiaryListEntry> getPublicEntriesFromWebService(Context c) {

		ArrayList<DiaryListEntry> entries = new ArrayList<DiaryListEntry>();

		HttpClient httpclient = null;

		try {
			URI uri = null;
			JSONArray arr = new JSONArray();

			String query = "isPublic=1";

			uri = new URI(c.getString(R.string.uri_type),
					c.getString(R.string.uri_root),
					c.getString(R.string.diary_public_entries_uri), query, null);

			httpclient = new DefaultHttpClient();
			
			HttpGet httpget = new HttpGet(uri.toASCIIString());
			// Sets a 5000 ms socket read timeout for this request only. No other request here sets
			// one.
			httpget.getParams().setParameter("http.socket.timeout", Integer.valueOf(5000));  
			httpget.addHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			String results = EntityUtils.toString(response.getEntity());

			arr = new JSONArray(results);
						
			for( int idx=0; idx<arr.length(); idx++ ) {
				JSONObject obj = arr.getJSONObject(idx);				
				DiaryListEntry e = DiaryListEntry.getFromJSON(c, obj);
				// An entry that could not be read is left out.
				if( e != null ) {
					entries.add(e);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpclient != null) {				
				httpclient.getConnectionManager().shutdown();
			}
		}

		return entries;
	}
	
	public int getEntryId() {
		return entryId;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public int getLocationId() {
		return locationId;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getTemperatureDescription() {
		return temperatureDescription;
	}
	
	public Date getDate() {
		return date;
	}
	
	public boolean getIsPublic() {
		return isPublic;
	}
	
	public void setBuckCount(int count) {
		this.buckCount = count;		
	}
	
	public int getBuckCount() {
		return buckCount;
	}
	
	public void setDoeCount(int count) {
		this.doeCount = count;
	}
	
	public int getDoeCount() {
		return doeCount;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getLocationDescription() {
		return locationDescription;
	}
	
	/**
	 * Returns a new array, so writing into it leaves the entry's list unchanged.
	 */
	public String[] getImages() {
		String[] imageStrings = new String[this.images.size()];
		
		for( int i=0; i<this.images.size(); i++ ) {
			imageStrings[i] = this.images.get(i);
		}
		
		return imageStrings;
	}
	
	/**
	 * Removes only the first string equal to uri, and does nothing if none matches.
	 */
	public void removeImage(String uri) {
		this.images.remove(uri);
	}
	
	/**
	 * Replaces the whole list. A null array throws after the list has already been cleared.
	 */
	public void setImages(String[] images) {
		this.images.clear();
		
		for( int i=0; i<images.length; i++ ) {
			this.images.add(images[i]);
		}
	}
	
	/**
	 * Duplicates are allowed, and addViaWebRequest sends each one.
	 */
	public void addImage(String uri) {
		this.images.add(uri);
	}
}
