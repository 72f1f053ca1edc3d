/*
 * Tencent MapView that replaces the map's own pinch and double-tap zoom with zoom about a focus
 * point. Each touch goes to a scale detector and a gesture detector first. While a pinch is in
 * progress, or when a double tap was handled, the event is not passed to the map; otherwise it is.
 * The focus comes from setFocus, which QUpMapBoxFragment calls with the same point it tracks.
 */
package com.mivitra.taxi.library.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class QUpMapView extends MapView {

    /**
     * Point that every zoom here is centred on; set through setFocus.
     */
    private Point focus;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean scaling;
    private TencentMap map;

    public void setFocus(Point focus) {
        this.focus = focus;
    }

    public QUpMapView(Context context) {
        super(context);
        initGestureDetectors(context);
    }

    public QUpMapView(Context context, int type) {
        super(context, type);
        initGestureDetectors(context);
    }

    public QUpMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetectors(context);
    }

    private void initGestureDetectors(Context context) {
        gestureDetector = new GestureDetectorCompat(context, doubleTapListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        // Cached here because both gesture listeners move the camera through it.
        map = getMap();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The scale detector sees every event, even ones the gesture detector then consumes, so it
        // can track the start and end of a pinch.
        scaleDetector.onTouchEvent(event);
        if (gestureDetector.onTouchEvent(event) || scaling) {
         return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener doubleTapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zooms in one level about the focus point, animated.
            map.animateCamera(CameraUpdateFactory.zoomBy(1, focus));
            return true;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private float lastSpan;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            lastSpan = getCurrentSpanX(detector);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = getCurrentSpanX(detector);
            // Zoom follows the change in horizontal finger span since the last step: a span going
            // from 200 to 220 px gives scale 1.1 and zoomBy 0.2, and a zero starting span gives no
            // zoom.
            float scale = lastSpan > 0 ? span / lastSpan : 1.0f;
            map.moveCamera(CameraUpdateFactory.zoomBy((scale - 1) * 2, focus));
            // Storing the span makes each step relative to the previous one, not to the start of
            // the pinch.
            lastSpan = span;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            super.onScaleEnd(detector);
        }
    };

    /**
     * Get the current pinch gesture span in pixels.
     *
     * @param detector the current detector for the gesture
     * @return the current span in pixels
     */
    @TargetApi(11)
    public static float getCurrentSpanX(ScaleGestureDetector detector) {
        // From API 11 only the horizontal span is used; older versions fall back to the full span.
        if (Build.VERSION.SDK_INT >= 11) {
            return detector.getCurrentSpanX();
        } else {
            return detector.getCurrentSpan();
        }
    }

}
