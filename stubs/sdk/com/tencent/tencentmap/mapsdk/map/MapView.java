// Stand-in for Tencent's raster map SDK MapView (not served here): a plain frame that draws nothing; it owns one
// TencentMap for its whole life and passes its touches to it.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final TencentMap map = new TencentMap(this);

    public MapView(Context context) {
        super(context);
    }

    /**
     * The type picks the real SDK's map rendering; here nothing is rendered.
     */
    public MapView(Context context, int type) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TencentMap getMap() {
        return map;
    }

    public Projection getProjection() {
        return map.getProjection();
    }

    public UiSettings getUiSettings() {
        return map.uiSettings;
    }

    /**
     * These lifecycle calls do nothing in this stub; the real MapView needs them forwarded to
     * start, pause and release its map rendering.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouchEvent(event);
    }
}
