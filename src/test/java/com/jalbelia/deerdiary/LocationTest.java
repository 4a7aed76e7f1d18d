/*
 * Drives the location screen and the weather lookup with fixes simulated through Robolectric's
 * shadow LocationManager. Forecasts come from CSV files the tests write into the app's cache
 * directory and hand to the test service. The tests check several things: map centring, current
 * and forecast text, the rule for when weather is asked for again after moving, failure handling,
 * and the cloud-cover and wind-direction boundaries in WeatherInfo.
 */
package com.jalbelia.deerdiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.MapView;
import com.jalbelia.deerdiary.types.WeatherInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends AppTestCase {

	/**
	 * Header row of every forecast file. Each data row must give these thirteen columns in this
	 * order, with hours being 0, 3 or 6 ahead.
	 */
	private static final String COLUMNS = "lat,lon,hours,temp,dew,maxt,mint,pop12,rh,wspd,wdir,sky,icon\n";

	/**
	 * Delivers one fix to the screen's own LocationManager, so whatever listener the screen
	 * registered receives it.
	 */
	private void fix(UserLocation screen, double latitude, double longitude) {
		shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(location(latitude, longitude));
	}

	/**
	 * Overwrites the same cache file on each call, so only the rows of the latest call are served
	 * once service.setForecast points at it.
	 */
	private File forecast(String rows) throws Exception {
		File file = new File(app.getCacheDir(), "forecast.csv");
		Files.writeString(file.toPath(), COLUMNS + rows);
		return file;
	}

	private static int visibility(UserLocation screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	/** The map follows the fix, the weather there shows, and the changer flips to the forecast and back. */
	@Test
	public void fixBringsWeatherAndForecast() {
		UserLocation screen = Robolectric.buildActivity(UserLocation.class).setup().get();
		// Before any fix the current-weather panel is hidden.
		assertEquals(View.GONE, visibility(screen, R.id.linearLayoutCurrentWeather));
		fix(screen, 44.45, -89.55);
		waitFor("the weather", () -> text(screen, R.id.textTemp).equals("41°"));
		MapView map = screen.findViewById(R.id.mapview);
		// Degrees become microdegrees: 44.45 × 10^6 = 44450000, and −89.55 gives −89550000.
		assertEquals(44450000, map.getMapCenter().getLatitudeE6());
		assertEquals(-89550000, map.getMapCenter().getLongitudeE6());
		assertEquals("H: 48°", text(screen, R.id.textHigh));
		assertEquals("L: 29°", text(screen, R.id.textLow));
		assertEquals("Mostly Sunny", text(screen, R.id.textCondition));
		assertEquals("Wind 8 mph NW", text(screen, R.id.textWind));
		assertEquals("Humidity: 65%", text(screen, R.id.textHumidity));
		assertEquals("Precipitation: 20%", text(screen, R.id.textPrecipitation));
		assertEquals("Dew Point: 30°", text(screen, R.id.textDewPoint));
		// Each icon is fetched separately, so each needs its own wait before its drawable is set.
		for (int icon : new int[] { R.id.imageCondition, R.id.imageConditionIn3Hours, R.id.imageConditionIn6Hours }) {
			waitFor("the icons", () -> ((ImageView) screen.findViewById(icon)).getDrawable() != null);
		}

		// The changer toggles between panels. Its label names the panel a further click would
		// show, so it reads "Current Conditions" while the forecast is up.
		screen.findViewById(R.id.linearLayoutWeatherChanger).performClick();
		assertEquals(View.GONE, visibility(screen, R.id.linearLayoutCurrentWeather));
		assertEquals(View.VISIBLE, visibility(screen, R.id.linearLayoutForecastWeather));
		assertEquals("Current Conditions", text(screen, R.id.textWeatherChanger));
		assertEquals("45°", text(screen, R.id.textTemperatureIn3Hours));
		assertEquals("39°", text(screen, R.id.textTemperatureIn6Hours));
		assertEquals("11 mph NW", text(screen, R.id.textWindIn3Hours));
		assertEquals("6 mph N", text(screen, R.id.textWindIn6Hours));
		assertEquals("Partly Sunny", text(screen, R.id.textConditionIn3Hours));
		assertEquals("Cloudy", text(screen, R.id.textConditionIn6Hours));

		screen.findViewById(R.id.linearLayoutWeatherChanger).performClick();
		assertEquals(View.VISIBLE, visibility(screen, R.id.linearLayoutCurrentWeather));
		assertEquals(View.GONE, visibility(screen, R.id.linearLayoutForecastWeather));
		assertEquals("Forecast", text(screen, R.id.textWeatherChanger));
	}

	/** A fix that leaves the weather as it was, once the map has followed it. */
	private void stillShows(UserLocation screen, double latitude, String temperature) throws Exception {
		fix(screen, latitude, -89.5);
		MapView map = screen.findViewById(R.id.mapview);
		waitFor("the map to follow", () -> Math.abs(map.getMapCenter().getLatitudeE6() - latitude * 1e6) < 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(temperature, text(screen, R.id.textTemp));
	}

	/** A drive in half-degree steps gets new weather once it is more than a degree from where it was last asked for. */
	@Test
	public void weatherIsAskedAgainOnlyAfterMovingMoreThanADegree() throws Exception {
		// The first fix at 44.5 gets the service's default weather, 41°. Only after that is the
		// forecast replaced, so later changes show up as 60°.
		UserLocation screen = Robolectric.buildActivity(UserLocation.class).setup().get();
		fix(screen, 44.5, -89.5);
		waitFor("the weather", () -> text(screen, R.id.textTemp).equals("41°"));
		StringBuilder rows = new StringBuilder();
		// Rows at latitudes 46.0 and 47.0 for hours 0, 3 and 6 carry different temperatures, 60
		// and 70, so a changed reading can be told apart.
		for (int hours = 0; hours <= 6; hours += 3) {
			rows.append("46.0,-89.5,").append(hours).append(",60,0,0,0,0,0,0,0,0,skc\n");
			rows.append("47.0,-89.5,").append(hours).append(",70,0,0,0,0,0,0,0,0,skc\n");
		}
		service.setForecast(forecast(rows.toString()));

		// Fixes at 45.0 and 45.5 are 0.5 and 1.0 degrees from 44.5. Neither is more than a degree
		// away, so the old 41° must stay.
		stillShows(screen, 45.0, "41°");
		stillShows(screen, 45.5, "41°");
		// 46.0 is 1.5 degrees from 44.5, so new weather is asked for and shows 60°. A later fix at
		// 46.9 is only 0.9 from 46.0 and keeps 60°.
		fix(screen, 46.0, -89.5);
		waitFor("new weather", () -> text(screen, R.id.textTemp).equals("60°"));
		stillShows(screen, 46.9, "60°");
	}

	@Test
	public void failedWeatherShowsWeatherRequestFailed() {
		UserLocation screen = Robolectric.buildActivity(UserLocation.class).setup().get();
		// The service goes down before the fix, so the first weather request already fails. The
		// current panel must stay hidden, and the toast is the only feedback.
		serviceDown();
		fix(screen, 44.5, -89.5);
		waitForToast(R.string.weather_request_failed);
		assertEquals(View.GONE, visibility(screen, R.id.linearLayoutCurrentWeather));
	}

	/** The cloud cover names the condition and the degrees the compass point, at each bound. */
	@Test
	public void cloudCoverAndWindDirectionBounds() throws Exception {
		// Each sky value sits just on either side of a condition boundary. The condition names
		// match it by position: 88 is Cloudy, while 87 and 51 are Mostly Cloudy.
		int[] sky = { 88, 87, 51, 50, 26, 25, 6, 5, 0 };
		String[] conditions = { "Cloudy", "Mostly Cloudy", "Mostly Cloudy", "Partly Sunny", "Partly Sunny",
				"Mostly Sunny", "Mostly Sunny", "Sunny", "Sunny" };
		// Degrees in pairs around each compass boundary. For example, 336 still reads N while 335
		// reads NW.
		int[] degrees = { 359, 336, 335, 296, 295, 246, 245, 206, 205, 156, 155, 116, 115, 66, 65, 26, 25, 0 };
		String[] directions = { "N", "N", "NW", "NW", "W", "W", "SW", "SW", "S", "S", "SE", "SE", "E", "E", "NE", "NE", "N", "N" };
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < degrees.length; i++) {
			// Row i goes to latitude i/3×10 and hours i%3×3, giving six points with three rows
			// each. For example, i=4 is latitude 10 at 3 hours, with 295° and sky 26. Sky repeats
			// after its nine values.
			rows.append(i / 3 * 10).append(",0,").append(i % 3 * 3).append(",50,40,55,35,10,60,5,")
					.append(degrees[i]).append(',').append(sky[i % sky.length]).append(",sct\n");
		}
		service.setForecast(forecast(rows.toString()));

		String[] gotConditions = new String[degrees.length];
		String[] gotDirections = new String[degrees.length];
		for (int point = 0; point < degrees.length / 3; point++) {
			// The service is queried directly at each point, with no screen involved. The now,
			// 3-hour and 6-hour readings are laid back out in row order.
			WeatherInfo weather = WeatherInfo.getFromWebService(app, location(point * 10, 0));
			String[] c = { weather.getCondition(), weather.getConditionIn3Hours(), weather.getConditionIn6Hours() };
			String[] d = { weather.getWindDirection(), weather.getWindDirectionIn3Hours(), weather.getWindDirectionIn6Hours() };
			System.arraycopy(c, 0, gotConditions, point * 3, 3);
			System.arraycopy(d, 0, gotDirections, point * 3, 3);
		}
		for (int i = 0; i < degrees.length; i++) {
			assertEquals("sky " + sky[i % sky.length], conditions[i % sky.length], gotConditions[i]);
		}
		assertArrayEquals(directions, gotDirections);
	}
}
