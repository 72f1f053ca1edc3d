/*
 * Sits between the window and a map view. dispatchTouchEvent feeds each event to a scale detector
 * and a double-tap detector, turns the event's action into touch-listener calls, then hands the
 * event to the map unchanged. Pinch start and end go to the zoom listeners. A flag set between
 * them keeps a pinch from being reported as a two-finger tap.
 */
package com.mivitra.taxi.library.map;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a map view and reports its touches and zoom gestures to listeners. It only watches:
 * every event still goes to the map, which handles its own gestures.
 */
public class MapViewExtension extends FrameLayout {

	public interface Listener {
		void onZoomStart();

		void onZoomEnd();
	}

	private final List<MapTouchEventListener> touchEventListeners = new ArrayList<>();
	private final List<Listener> zoomListeners = new ArrayList<>();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private boolean scaling;
	/**
	 * Event time of the second finger's down, or 0 when no two-finger tap is pending.
	 */
	private long twoFingerDownTime;
	/**
	 * The screen point the map keeps its centre pin on.
	 */
	private Point centerCoordinates;

	public MapViewExtension(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				boolean handled = false;
				for (MapTouchEventListener listener : touchEventListeners) {
					// Every listener is asked even after one returns true; the detector gets true
					// if any did.
					handled |= listener.onDoubleTap();
				}
				return handled;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				scaling = true;
				for (Listener listener : zoomListeners) {
					listener.onZoomStart();
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				scaling = false;
				for (Listener listener : zoomListeners) {
					listener.onZoomEnd();
				}
			}
		});
	}

	public void addTouchEventListener(MapTouchEventListener listener) {
		touchEventListeners.add(listener);
	}

	public void addZoomListener(Listener listener) {
		zoomListeners.add(listener);
	}

	public void setCenterCoordinates(Point centerCoordinates) {
		this.centerCoordinates = centerCoordinates;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				for (MapTouchEventListener listener : touchEventListeners) {
					listener.onMapTouchDown();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				for (MapTouchEventListener listener : touchEventListeners) {
					listener.onMapTouchMove(event);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only a second finger starts the timer; a third finger resets it to 0, so a
				// three-finger touch never counts as a tap.
				twoFingerDownTime = event.getPointerCount() == 2 ? event.getEventTime() : 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Two fingers put down and lifted quickly, without a pinch.
				if (twoFingerDownTime > 0 && !scaling
						&& event.getEventTime() - twoFingerDownTime < ViewConfiguration.getTapTimeout()) {
					// With the second finger down at 1000 ms and lifted at 1080 ms, the tap fires
					// when the tap timeout exceeds 80 ms and no pinch is under way.
					for (MapTouchEventListener listener : touchEventListeners) {
						listener.onTwoFingerTap();
					}
				}
				// Cleared after any finger lift, so one two-finger touch reports at most one tap.
				twoFingerDownTime = 0;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				for (MapTouchEventListener listener : touchEventListeners) {
					listener.onMapTouchUp();
				}
				break;
		}
		// The map always receives the event, and its result is returned whatever the listeners
		// did.
		return super.dispatchTouchEvent(event);
	}
}
