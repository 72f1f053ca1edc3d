// Stand-in for Google Play services' SupportMapFragment (not served here): its view is a plain frame that draws nothing
// and passes touches to the map; getMapAsync hands over the map on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame draws no map, unlike Google's fragment, which renders the map itself; it only
        // hands touches on to the map.
        View view = new MapFrame(inflater.getContext(), map);
        map.view = view;
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private static final class MapFrame extends FrameLayout {

        private final GoogleMap map;

        MapFrame(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return map.onTouchEvent(event);
        }
    }
}
