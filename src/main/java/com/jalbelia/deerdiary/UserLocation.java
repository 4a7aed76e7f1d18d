/*
 * Shows a satellite map that follows the device's location, with a weather panel for that place.
 * onCreate hides the three weather panels, sets the map to zoom 16 and adds a location overlay. On
 * each fix the overlay recentres the map and may start a background weather download. When the
 * download finishes, the result is stored in weatherInfo, condition images are fetched, and the
 * current-conditions panel appears. Tapping the changer panel then switches between the current
 * and forecast panels.
 */
package com.jalbelia.deerdiary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.deerdiary.types.DownloadWeatherImageTask;
import com.jalbelia.deerdiary.types.LatLonPoint;
import com.jalbelia.deerdiary.types.WeatherImageDetail;
import com.jalbelia.deerdiary.types.WeatherInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public class UserLocation extends MapActivity {
	private MapView mapView;
	private MyLocationOverlay myLocation;
	private WeatherInfo weatherInfo;
	
	/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.location);
	
    LinearLayout llCurrent = (LinearLayout)findViewById(R.id.linearLayoutCurrentWeather);
    LinearLayout llForecast = (LinearLayout)findViewById(R.id.linearLayoutForecastWeather);
    LinearLayout llChanger = (LinearLayout)findViewById(R.id.linearLayoutWeatherChanger);
    
    // The weather panels stay hidden until the first download succeeds, so the changer cannot be
    // tapped while weatherInfo is still null.
    llCurrent.setVisibility(View.GONE);
    llForecast.setVisibility(View.GONE);
    llChanger.setVisibility(View.GONE);
    
    llChanger.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View view) 
		{
			TextView textChanger = (TextView)findViewById(R.id.textWeatherChanger);
			// The changer's own label records which panel is showing. showCurrentWeather sets it
			// to the forecast string and showForecastedWeather sets it to the current-condition
			// string, so a tap opens the other panel.
			if(textChanger.getText().toString().equals(UserLocation.this.getString(R.string.weather_forecast)))
			{
				showForecastedWeather(weatherInfo);
			}
			else
			{
				showCurrentWeather(weatherInfo);
			}
			
		}
	});
    
    mapView = (MapView) findViewById(R.id.mapview);

	mapView.setBuiltInZoomControls(true);
	mapView.setSatellite(true);

	final MapController mapViewController = mapView.getController();
	mapViewController.setZoom(16);

	// The overlay must exist before enableMyLocation and runOnFirstFix are called on it below.
	myLocation = new FixedMyLocationOverlay(this, mapView);
	
	
	
	myLocation.enableMyLocation();
	// The map is centred once when the first fix arrives. Later fixes are followed by
	// onLocationChanged in the overlay.
	myLocation.runOnFirstFix(new Runnable() {
	public void run() {
		mapViewController.animateTo(myLocation.getMyLocation());
	}
	});
	
	
	mapView.getOverlays().add(myLocation);
}

@Override
protected void onDestroy() {
	super.onDestroy();
	// Stops location updates so they do not run after the activity is gone. The same happens in
	// onPause, and onResume turns them back on.
	myLocation.disableMyLocation();
}

@Override
protected void onPause() {
	super.onPause();
	myLocation.disableMyLocation();
}

@Override
protected void onResume() {
	super.onResume();
	myLocation.enableMyLocation();
}

@Override
protected boolean isRouteDisplayed() {
	return false;
}

/*
 * Private method for displaying the current weather conditions
 */
private void showCurrentWeather(WeatherInfo currentWeather)
{
	LinearLayout llCurrent = (LinearLayout)findViewById(R.id.linearLayoutCurrentWeather);
	LinearLayout llForecast = (LinearLayout)findViewById(R.id.linearLayoutForecastWeather);
	LinearLayout llChanger = (LinearLayout)findViewById(R.id.linearLayoutWeatherChanger);
	
	llForecast.setVisibility(View.GONE);
	
	llChanger.setVisibility(View.VISIBLE);
	TextView textChanger = (TextView)findViewById(R.id.textWeatherChanger);
	textChanger.setText(getString(R.string.weather_forecast));
	
	TextView textTemp = (TextView)findViewById(R.id.textTemp);
	TextView textHighTemp = (TextView)findViewById(R.id.textHigh);
	TextView textLowTemp = (TextView)findViewById(R.id.textLow);
	TextView textCondition = (TextView)findViewById(R.id.textCondition);
	TextView textWind = (TextView)findViewById(R.id.textWind);
	TextView textHumidity = (TextView)findViewById(R.id.textHumidity);
	TextView textPrecipitation = (TextView)findViewById(R.id.textPrecipitation);
	TextView textDewPoint = (TextView)findViewById(R.id.textDewPoint);
	
	String degrees = getString(R.string.degrees);
	String percent = "%";
	
	String separator = ": ";
	
	// Temperatures are shown as whole numbers followed by the localized degrees string, and high
	// and low get "H: " and "L: " prefixes.
	textTemp.setText(Integer.toString(currentWeather.getTemp()) + degrees);
	textHighTemp.setText("H: " + Integer.toString(currentWeather.getHighTemp()) + degrees);
	textLowTemp.setText("L: " + Integer.toString(currentWeather.getLowTemp()) + degrees);
	textCondition.setText(currentWeather.getCondition());
	
	
	textWind.setText(getString(R.string.wind) + " " + currentWeather.getWindDescription(this));
	// Humidity, precipitation and dew point each appear as a localized label, ": ", then the
	// integer value and its unit.
	textHumidity.setText(getString(R.string.humidity) + separator + Integer.toString(currentWeather.getHumidity()) + percent);
	textPrecipitation.setText(getString(R.string.precipitation) + separator + Integer.toString(currentWeather.getPrecipitation()) + percent);
	textDewPoint.setText(getString(R.string.dew_point) + separator + Integer.toString(currentWeather.getDewPoint()) + degrees);
	
	llCurrent.setVisibility(View.VISIBLE);
}

/**
 * Mirrors showCurrentWeather: it hides the current panel, relabels the changer, fills the 3-hour
 * and 6-hour fields, then shows the forecast panel.
 */
private void showForecastedWeather(WeatherInfo currentWeather)
{
	LinearLayout llCurrent = (LinearLayout)findViewById(R.id.linearLayoutCurrentWeather);
	LinearLayout llForecast = (LinearLayout)findViewById(R.id.linearLayoutForecastWeather);
	LinearLayout llChanger = (LinearLayout)findViewById(R.id.linearLayoutWeatherChanger);
	
	llCurrent.setVisibility(View.GONE);
	
	llChanger.setVisibility(View.VISIBLE);
	TextView textChanger = (TextView)findViewById(R.id.textWeatherChanger);
	textChanger.setText(getString(R.string.current_condition));
	
	TextView textTempIn3Hours = (TextView)findViewById(R.id.textTemperatureIn3Hours);
	TextView textTempIn6Hours = (TextView)findViewById(R.id.textTemperatureIn6Hours);
	TextView textWindIn3Hours = (TextView)findViewById(R.id.textWindIn3Hours);
	TextView textWindIn6Hours = (TextView)findViewById(R.id.textWindIn6Hours);
	TextView textCondIn3Hours = (TextView)findViewById(R.id.textConditionIn3Hours);
	TextView textCondIn6Hours = (TextView)findViewById(R.id.textConditionIn6Hours);
	
	String degrees = getString(R.string.degrees);
	
	textTempIn3Hours.setText(Integer.toString(currentWeather.getTempIn3Hours()) + degrees);
	textTempIn6Hours.setText(Integer.toString(currentWeather.getTempIn6Hours()) + degrees);
	textWindIn3Hours.setText(currentWeather.getWindDescriptionIn3Hours(this));
	textWindIn6Hours.setText(currentWeather.getWindDescriptionIn6Hours(this));
	textCondIn3Hours.setText(currentWeather.getConditionIn3Hours());
	textCondIn6Hours.setText(currentWeather.getConditionIn6Hours());
	
	llForecast.setVisibility(View.VISIBLE);
}

@SuppressWarnings("unused")
private class FixedMyLocationOverlay extends MyLocationOverlay 
{
	private Drawable drawable;
	private int width;
	private int height;
	private Point center;
	private Point left;
	private Paint accuracyPaint;
	/**
	 * Set the first time the base drawing throws. From then on only the fallback drawing below is
	 * used, and the base method is never tried again.
	 */
	private boolean bugged = false;
	
	/**
	 * The location of the last weather request, not of the last fix. It is null until the first
	 * request starts.
	 */
	private Location lastLocation = null;

	@SuppressWarnings("deprecation")
	public FixedMyLocationOverlay(Context context, MapView mapView) 
	{
		super(context, mapView);
	}

	@Override
	public synchronized void onLocationChanged(Location location)
	{
		super.onLocationChanged(location);
		
		// Refresh the weather only after moving more than a degree from where it was last asked for
		if(lastLocation == null || 
		   Math.abs(lastLocation.getLatitude() - location.getLatitude()) > 1 || 
		   Math.abs(lastLocation.getLongitude() - location.getLongitude()) > 1)
		{
			new DownloadWeatherTask().execute(location);
			// This is updated only when a download starts, so the one-degree threshold is measured
			// from the last requested point. Several small moves in a row therefore add up until
			// one crosses it.
			lastLocation = location;
		}
		
		// Uses the activity's mapView field and recentres on every fix, whether or not weather was
		// requested.
		mapView.getController().animateTo(new LatLonPoint(location.getLatitude(), location.getLongitude()));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLoc, long when) 
	{
		if (!bugged) 
		{
			try 
			{
				super.drawMyLocation(canvas, mapView, lastFix, myLoc, when);
			} catch (Exception e) 
			{
				bugged = true;
			}
		}

		if (bugged) 
		{
			// The paint, icon and reusable points are built once, on the first fallback draw, and
			// then reused on every later frame.
			if (drawable == null) {
				accuracyPaint = new Paint();
				accuracyPaint.setAntiAlias(true);
				accuracyPaint.setStrokeWidth(2.0f);

				drawable = mapView.getContext().getResources().getDrawable(R.drawable.mylocation);
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				center = new Point();
				left = new Point();
			}
			
			Projection projection = mapView.getProjection();
			double latitude = lastFix.getLatitude();
			double longitude = lastFix.getLongitude();
			float accuracy = lastFix.getAccuracy();
			float[] result = new float[1];

			// Finds the length in metres of one degree of longitude at this latitude. Dividing the
			// accuracy by it turns metres into degrees. For example, if a degree measures 111,000
			// m and the accuracy is 50 m, the offset is about 0.00045 degrees, or 450 in the
			// microdegree units GeoPoint uses.
			Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
			float longitudeLineDistance = result[0];
			GeoPoint leftGeo = new GeoPoint(
					(int) (latitude * 1e6),
					(int) ((longitude - accuracy / longitudeLineDistance) * 1e6));
			projection.toPixels(leftGeo, left);
			projection.toPixels(myLoc, center);
			// The accuracy radius in pixels is the horizontal gap between the fix and a point one
			// accuracy distance to its west.
			int radius = center.x - left.x;

			// The circle is drawn twice at the same radius: first as an opaque outline, then as a
			// faint fill.
			accuracyPaint.setColor(0xff6666ff);
			accuracyPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

			accuracyPaint.setColor(0x186666ff);
			accuracyPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

			// Centres the icon on the fix. Halves use integer division, so an odd width or height
			// loses a pixel.
			drawable.setBounds(
					center.x - width / 2,
					center.y - height / 2,
					center.x + width / 2,
					center.y + height / 2);
			drawable.draw(canvas);
		}
	}
}

private class DownloadWeatherTask extends AsyncTask<Location, Void, WeatherInfo>
{
	@Override
	protected WeatherInfo doInBackground(Location... value) 
	{
		
		// Only the first location passed in is used, and the network call runs off the UI thread.
		return WeatherInfo.getFromWebService(UserLocation.this, value[0]);
	}

	@Override
    protected void onPostExecute(WeatherInfo result) 
	{
		if(result == null)
		{
			// On failure only a toast appears. The panels keep whatever they showed before.
			Toast.makeText(UserLocation.this, R.string.weather_request_failed, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Any exception while building the image requests is printed and skipped, so the text
			// weather below is still stored and shown.
			try
			{
				DownloadWeatherImageTask weatherImageTask = new DownloadWeatherImageTask();
				// Each detail pairs an image URL with the view it fills: the current condition,
				// then the 3-hour and 6-hour forecasts.
				WeatherImageDetail[] params = new WeatherImageDetail[] {
						new WeatherImageDetail(result.getConditionImageUrl(), 
							(ImageView)findViewById(R.id.imageCondition)),
						
						new WeatherImageDetail(result.getConditionImageUrlIn3Hours(), 
							(ImageView)findViewById(R.id.imageConditionIn3Hours)),
	
						new WeatherImageDetail(result.getConditionImageUrlIn6Hours(), 
							(ImageView)findViewById(R.id.imageConditionIn6Hours)) };
				
				weatherImageTask.execute(params);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			// The result is stored before being shown so that later changer taps can redraw either
			// panel from it.
			weatherInfo = result;
			showCurrentWeather(result);
		}
    }
	
}

}
