/*
 * Stand-in for Google's Maps add-on (com.google.android.maps), which no package registry serves.
 * It holds only the members the app calls, so that its map screens run; it shows no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view in place of the map: it keeps the centre and zoom that its controller sets and
 * draws its overlays, with a flat projection, over a single colour.
 */
public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private int zoomLevel = 1;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			// 256 pixels span the world at zoom 0, twice as many at each level above.
			double pixelsPerMicrodegree = 256 * Math.pow(2, zoomLevel) / 360e6;
			if (out == null) {
				out = new Point();
			}
			out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - mapCenter.getLongitudeE6()) * pixelsPerMicrodegree);
			out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - mapCenter.getLatitudeE6()) * pixelsPerMicrodegree);
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	int setZoom(int zoomLevel) {
		this.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
		invalidate();
		return this.zoomLevel;
	}

	void setMapCenter(GeoPoint point) {
		mapCenter = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xC8, 0xD8, 0xB0));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
