/*
 * Callbacks for a map's raw touch phases and two tap gestures, which MapViewExtension calls while
 * passing each event on.
 */
package com.mivitra.taxi.library.map;

import android.view.MotionEvent;

/**
 * Touches on a map wrapped in a MapViewExtension. The events still reach the map.
 */
public interface MapTouchEventListener {
	void onMapTouchDown();

	void onMapTouchMove(MotionEvent e);

	void onMapTouchUp();

	void onTwoFingerTap();

	/**
	 * True when the listener handled the double tap itself.
	 */
	boolean onDoubleTap();
}
