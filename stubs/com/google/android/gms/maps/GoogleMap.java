/*
 * Stand-in for the Google map of play-services-maps, which needs Google Play services (not installed here).
 * Replaces the real com.google.android.gms.maps.GoogleMap, MapFragment, UiSettings, Projection, CameraUpdate,
 * CameraUpdateFactory and model.Marker, Circle, Polyline, Polygon, TileOverlay, BitmapDescriptorFactory (the
 * build unpacks the real jar into target/classes first, then compiles stubs/ over it). The jar's model
 * classes (LatLng, LatLngBounds, CameraPosition, VisibleRegion, *Options, Tile, TileProvider,
 * UrlTileProvider, BitmapDescriptor) stay the real ones.
 *
 * Keeps the camera, map type, listeners and everything added, so a run or a test can read what is on the
 * map (getMarkers, getPolylines, ...); projects Web Mercator (256 dp tiles) on the size of MapFragment's
 * view; draws a plain background per map type, the tile overlays (tiles fetched from their providers on a
 * worker thread), polygons, polylines, circles and markers; a tap on the view clicks a marker or the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private int width, height;
    private View view;
    private boolean idlePosted;
    private OnMapClickListener onMapClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnMapClickListener(OnMapClickListener l) { onMapClickListener = l; }

    public void setOnCameraIdleListener(OnCameraIdleListener l) { onCameraIdleListener = l; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClickListener = l; }

    public void setOnMarkerDragListener(OnMarkerDragListener l) { onMarkerDragListener = l; }

    public CameraPosition getCameraPosition() { return CameraPosition.fromLatLngZoom(target, zoom); }

    public void setMapType(int type) { mapType = type; invalidate(); }

    /** Moves at once; the camera-idle listener is called afterwards on the main looper, as on a device. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = Math.max(0f, Math.min(22f, update.zoom));
        invalidate();
        postCameraIdle();
    }

    public Projection getProjection() { return new Projection(target, zoom, viewWidth(), viewHeight(), density()); }

    public Marker addMarker(MarkerOptions options) { Marker m = new Marker(this, options); markers.add(m); invalidate(); return m; }

    public Circle addCircle(CircleOptions options) { Circle c = new Circle(this, options); circles.add(c); invalidate(); return c; }

    public Polyline addPolyline(PolylineOptions options) { Polyline p = new Polyline(options); polylines.add(p); invalidate(); return p; }

    public Polygon addPolygon(PolygonOptions options) { Polygon p = new Polygon(options); polygons.add(p); invalidate(); return p; }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(this, options);
        tileOverlays.add(t);
        invalidate();
        return t;
    }

    // ---- what is on the map (stand-in only) ----------------------------------------------------------------

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    /** Removal by the marker's or overlay's own remove(). */
    public void removed(Object shape) {
        markers.remove(shape);
        tileOverlays.remove(shape);
        invalidate();
    }

    /** Redraws the view (called by the shapes and overlays when they change or a tile arrives). */
    public void invalidate() {
        if (view != null) main.post(view::invalidate);
    }

    // ---- the view ------------------------------------------------------------------------------------------

    void attach(View v) { view = v; }

    void sizeChanged(int w, int h) {
        width = w;
        height = h;
        postCameraIdle();
    }

    private void postCameraIdle() {
        if (idlePosted) return;
        idlePosted = true;
        main.post(() -> {
            idlePosted = false;
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    private int viewWidth() { return width > 0 ? width : context.getResources().getDisplayMetrics().widthPixels; }

    private int viewHeight() { return height > 0 ? height : context.getResources().getDisplayMetrics().heightPixels; }

    private float density() { return context.getResources().getDisplayMetrics().density; }

    /** A tap at view pixel (x, y): the topmost marker under it gets the marker click, else the map click. */
    void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (iconRect(m).contains((int) x, (int) y)) {
                // The listener's return value is ignored. On the real map, returning false centres
                // the camera on the marker and opens its info window; this stub does nothing after
                // the call.
                if (onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(m);
                return;
            }
        }
        if (onMapClickListener != null) onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
    }

    /** A marker dragged to view pixel (x, y) and dropped there: the drag listener's three calls. */
    void drag(Marker m, float x, float y) {
        // Without a drag listener, the marker is not moved at all here, whereas the real map lets
        // a draggable marker be dragged with no listener set. The real map also calls onMarkerDrag
        // repeatedly during a drag, not once.
        if (onMarkerDragListener == null || !m.isDraggable()) return;
        onMarkerDragListener.onMarkerDragStart(m);
        m.setPosition(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        onMarkerDragListener.onMarkerDrag(m);
        onMarkerDragListener.onMarkerDragEnd(m);
    }

    Marker markerAt(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) if (iconRect(markers.get(i)).contains((int) x, (int) y)) return markers.get(i);
        return null;
    }

    void draw(Canvas canvas) {
        Projection p = getProjection();
        canvas.drawColor(mapType == MAP_TYPE_NONE ? 0xFFE0E0E0 : mapType == MAP_TYPE_NORMAL ? 0xFFF2EFE9 : 0xFF3B5E3B);
        List<TileOverlay> overlays = new ArrayList<>(tileOverlays);
        overlays.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        // All tile overlays are drawn below all polygons, polylines and circles whatever their
        // z-index, while the real map orders these overlays together by z-index.
        for (TileOverlay t : overlays) drawTiles(canvas, p, t);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Polygon g : polygons) {
            Path path = path(p, g.getPoints(), true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(g.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(g.getStrokeWidth());
            paint.setColor(g.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline l : polylines) {
            paint.setStrokeWidth(l.getWidth());
            paint.setColor(l.getColor());
            canvas.drawPath(path(p, l.getPoints(), false), paint);
        }
        for (Circle c : circles) {
            Point centre = p.toScreenLocation(c.getCenter());
            float r = (float) (c.getRadius() / p.metresPerPixel(c.getCenter().latitude));
            // Circles get only a fill here; the real map also strokes their outline, black by
            // default.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(centre.x, centre.y, r, paint);
        }
        for (Marker m : markers) {
            Drawable d = icon(m);
            Rect r = iconRect(m);
            if (d != null) {
                d.setBounds(r);
                d.draw(canvas);
            } else {
                // A marker without a usable icon becomes a red oval here, whereas the real map's
                // default marker is a red pin.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawOval(new RectF(r), paint);
            }
        }
    }

    private Path path(Projection p, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point s = p.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(s.x, s.y); else path.lineTo(s.x, s.y);
        }
        if (close) path.close();
        return path;
    }

    private void drawTiles(Canvas canvas, Projection p, TileOverlay t) {
        int z = Math.max(0, Math.round(zoom));
        int n = 1 << z;
        double size = 256 * density() * Math.pow(2, zoom - z);
        double[] origin = p.worldPixels(new LatLng(target.latitude, target.longitude));
        double left = origin[0] - viewWidth() / 2.0, top = origin[1] - viewHeight() / 2.0;
        double scale = Math.pow(2, zoom - z);
        int x0 = (int) Math.floor(left / scale / (256 * density())), y0 = (int) Math.floor(top / scale / (256 * density()));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int x = x0; x * size - left < viewWidth(); x++) {
            for (int y = Math.max(0, y0); y < n && y * size - top < viewHeight(); y++) {
                Bitmap b = t.tile(((x % n) + n) % n, y, z);
                if (b == null) continue;
                RectF dst = new RectF((float) (x * size - left), (float) (y * size - top), (float) ((x + 1) * size - left), (float) ((y + 1) * size - top));
                canvas.drawBitmap(b, null, dst, paint);
            }
        }
    }

    private Drawable icon(Marker m) {
        Object source = BitmapDescriptorFactory.sourceOf(m.getIcon());
        try {
            if (source instanceof Integer) return context.getResources().getDrawable((Integer) source, null);
            Bitmap b = source instanceof Bitmap ? (Bitmap) source : source instanceof String ? BitmapFactory.decodeFile((String) source) : null;
            return b == null ? null : new android.graphics.drawable.BitmapDrawable(context.getResources(), b);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Rect iconRect(Marker m) {
        Drawable d = icon(m);
        int w = d == null || d.getIntrinsicWidth() <= 0 ? (int) (24 * density()) : d.getIntrinsicWidth();
        int h = d == null || d.getIntrinsicHeight() <= 0 ? (int) (24 * density()) : d.getIntrinsicHeight();
        Point s = getProjection().toScreenLocation(m.getPosition());
        int l = (int) (s.x - m.getAnchorU() * w), t = (int) (s.y - m.getAnchorV() * h);
        return new Rect(l, t, l + w, t + h);
    }
}
