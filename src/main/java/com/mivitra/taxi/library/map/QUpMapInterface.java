/*
 * One map contract, so QUpMap can drive either map fragment through the same calls and receive
 * events through setListener.
 */
package com.mivitra.taxi.library.map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The map operations QUpMap needs, implemented by the Google map fragment and the Tencent map
 * fragment. Positions are in the Google model types on both.
 */
public interface QUpMapInterface {
	void setListener(QUpMap.Listener listener);

	void setFocus(Point point);

	void setGestureEnable(boolean enable);

	LatLng target();

	Point toScreenLocation(LatLng latLng);

	LatLng fromScreenLocation(Point point);

	void scrollBy(float x, float y);

	void zoomTo(float zoom);

	void newLatLngZoom(LatLng latLng);

	void newLatLngBounds(LatLngBounds latLngBounds);

	void clear();

	/**
	 * Returns Object, so a caller gets the implementation's own marker type and must know which
	 * map backs it to use it; addPolyline works the same way.
	 */
	Object addMarker(QUpMarker marker);

	void setMyLocationEnabled(boolean enable);

	void setOnMarkerClickListener();

	void setRotateGesturesEnabled(boolean enable);

	Object addPolyline(PolylineOptions polylineOptions);

	int getMapId();
}
