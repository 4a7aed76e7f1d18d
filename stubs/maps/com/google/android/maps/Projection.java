/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no package registry serves.
 * It holds only the members the app calls, so that its map screens run; it shows no map tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns points on the map into screen pixels. */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
