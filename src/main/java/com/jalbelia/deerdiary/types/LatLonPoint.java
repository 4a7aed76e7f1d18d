/*
 * Converts decimal-degree latitude and longitude into GeoPoint's integer microdegrees, dropping
 * any fraction toward zero.
 */
package com.jalbelia.deerdiary.types;

import com.google.android.maps.GeoPoint;

public final class LatLonPoint extends GeoPoint {

	public LatLonPoint(double lat, double lon) {
		super((int) (lat * 1E6), (int) (lon * 1E6));
	}
}
