package com.jalbelia.deerdiary.types;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

/**
 * Listens for GPS and network location changes and passes them to the
 * given LocationReceiver for a certain length of time.
 *
 */
public class TimedLocationListener implements LocationListener {

  private static final String TAG = "TimedLocationListener";
	
	// interval in milliseconds
	private int interval;
	// how long to keep listening after the first location update,
	// in milliseconds
	private int duration;
	private LocationManager manager;
	private LocationReceiver receiver;
	private InternalLocationListener networkListener;
	private long firstTime;
	private long recentTime;
	private boolean isListening = false;
	
	/**
	 * Creates a TimedLocationListener whose duration defaults to 
	 * two minutes and time interval defaults to 10 seconds.
	 * @param context Context used to get the location service.
	 * @param receiver The receiver that needs to receive the location
	 * updates.
	 */
	public TimedLocationListener(
	  Context context, 
	  LocationReceiver receiver) 
	{
    this.receiver = receiver;
	  manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	  // 10 seconds
	  this.interval = 10000;
    // two minutes
    this.duration = 120000;
    this.networkListener = new InternalLocationListener();
	  startListening();
	}
	
	/**
	 * Creates the TimedLocationListener whose interval and duration are
	 * set by passing arguments to the constructor.
	 * @param context Context used to get the location service.
	 * @param receiver The receiver that needs to receive the location
	 * updates.
	 * @param interval Minimum time interval between location updates
	 * in milliseconds.
	 * @param duration How long after the first update the listener keeps
	 * passing location updates to the receiver, in milliseconds.
	 */
	public TimedLocationListener(
	  Context context, 
	  LocationReceiver receiver, 
	  int interval, 
	  int duration) 
	{
	  this.receiver = receiver;
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.interval = interval;
    this.duration = duration;
    this.networkListener = new InternalLocationListener();
    startListening();
	}

  public void restartListening() {
    firstTime = 0;
    isListening = false;
    startListening();
  }
	
	public void startListening() {
	  if (!isListening) {
	    // Get the last coordinates if there are any.
      Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (null == last) {
        last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      if (null != last) {
        receiver.setLocation(last);
      }
      
      manager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, 
          interval, 0, this);
	    manager.requestLocationUpdates(
	        LocationManager.NETWORK_PROVIDER, 
          interval, 0, networkListener);
      isListening = true;
	  }
	}
	
	public void stopListening() {
	  if (isListening) {
      manager.removeUpdates(this);
      manager.removeUpdates(networkListener);
      isListening = false;
	  }
	}

	@Override
	public void onLocationChanged(Location location) {
	  // true for the first update, which only starts the timer
	  boolean isFirstUpdate = false;
    
	  Date currentTime = new Date();

	  if (0 == firstTime) {
	    isFirstUpdate = true;
	    firstTime = currentTime.getTime();
	  }

	  recentTime = currentTime.getTime();
	  if (null != location) {
	    Log.i(TAG, location.getProvider());
	    // Send the location back to where it is needed
	    this.receiver.setLocation(location);
	  }
	  
	  if (!isFirstUpdate && recentTime - firstTime > this.duration) {
	    stopListening();
	  }
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  public interface LocationReceiver {
	  public void setLocation(Location location);
	}
	
  private class InternalLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      TimedLocationListener.this.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
      TimedLocationListener.this.onProviderDisabled(provider);
      
    }

    @Override
    public void onProviderEnabled(String provider) {
      TimedLocationListener.this.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      TimedLocationListener.this.onStatusChanged(provider, status, extras);
    }
    
  }
}
