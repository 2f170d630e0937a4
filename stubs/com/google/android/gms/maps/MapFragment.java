/*
 * Stand-in (see GoogleMap): a framework fragment whose view draws the GoogleMap stand-in. A tap clicks a
 * marker or the map; a press on a draggable marker that moves and lifts drags it there.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

public class MapFragment extends Fragment {
    private GoogleMap map;

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(getActivity());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(getActivity(), map());
    }

    /** The map comes to the callback on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap m = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m));
    }

    private static final class MapSurface extends View {
        private final GoogleMap map;
        private float downX, downY;
        private Marker pressed;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            map.attach(this);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            map.sizeChanged(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
                pressed = map.markerAt(downX, downY);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                // A lift within 10 dp of the press on both axes is a tap; otherwise a press that
                // began on a marker is dragged to the lift point, with no long press first as the
                // real map needs.
                float slop = 10 * getResources().getDisplayMetrics().density;
                if (Math.abs(e.getX() - downX) < slop && Math.abs(e.getY() - downY) < slop) map.tap(e.getX(), e.getY());
                else if (pressed != null) map.drag(pressed, e.getX(), e.getY());
                pressed = null;
            }
            return true;
        }
    }
}
