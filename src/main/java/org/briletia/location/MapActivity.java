/*
 * Shows a Google map with a selectable base layer (a Google map type, or a tile overlay from a
 * local file or an online tile source) and draws the user's observations, nests, environment
 * observations, GeoJSON geometries, recorded tracks, a route and POIs over it. Three launch flags
 * from the bundle choose the mode: pick a location, add an observation, or show environment
 * observations. These flags decide which buttons appear and what the save, set-position and back
 * actions return. Outside onMapReady the GoogleMap is always reached through
 * mapFragment.getMapAsync, and onMapReady must run setMapView first because it fixes the zoomMin
 * and zoomMax that every later zoom change is clamped to. Markers come in two kinds: transient
 * ones recorded in markerMap and cleared on every refresh, and the chosen-position pin and
 * current-position dot, which live in their own fields and persist.
 */
package org.briletia.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.BoundingBox;
import org.briletia.classes.Coordinate;
import org.briletia.classes.EnvironmentObservation;
import org.briletia.classes.InternetClass;
import org.briletia.classes.BrileTiaMap;
import org.briletia.classes.Observation;
import org.briletia.classes.RD;
import org.briletia.classes.Species;
import org.briletia.environment.EnvironmentObservations;
import org.briletia.observationoverview.ShowObservationInfoActivity;
import org.briletia.settings.Settings;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.GpsActivity;

/**
 * Relies on members inherited from its superclass chain (bundle, ctx, act, settings, useGps,
 * lockOrientation, observationDB, trackDB and poiDB) and overrides handleGpsChanged and
 * handleTrackChanged to react to new GPS fixes and track points. It also implements onMapReady for
 * the asynchronous map and onConfirmDialog for the close-map confirmation.
 */
public class MapActivity extends GpsActivity implements OnMapReadyCallback, DialogReturner {

    /**
     * Request codes for startActivityForResult: POIS, KAARTTYPE and MOSTRECENTSPECIES are matched
     * in onActivityResult, and CLOSE_MAP is the confirmation dialog code matched in
     * onConfirmDialog.
     */
    private static final int POIS = 92;
    private static final int KAARTTYPE = 93;
    private static final int MOSTRECENTSPECIES = 94;
    private static final int CLOSE_MAP = 95;
    /**
     * Menu ids carried by the drawer items and dispatched in handleMenuClick; MENU_HOME is also
     * reached from the action-bar home button.
     */
    private static final int MENU_VOLGGPS = 96;
    private static final int MENU_GPSPOSITIE = 97;
    private static final int MENU_SHOW = 98;
    private static final int MENU_KAARTTYPE = 99;
    private static final int MENU_HOME = 100;

    /**
     * Encoded route read from the "route_points" extra; it may be null when the extra is absent,
     * so every reader checks for null and empty before decoding.
     */
    private String encodedRoutePoints = "";
    /**
     * Toggled from the drawer; when true, each GPS update recenters the map, unless the linked
     * observation already has a valid location.
     */
    private boolean followGPS = false;
    /**
     * Re-entrancy guards: while a track or POI pass is running, a nested call to the same drawing
     * routine returns without drawing.
     */
    private boolean isTrackDrawing = false;
    private boolean isPoiDrawing = false;
    /**
     * Starts true; setTrackTimer clears it, and setting it back stops the one-second runnable from
     * rescheduling itself.
     */
    private boolean stopTrackRecording = true;
    /**
     * Set only after observation.save reports success; onBackPressed then closes add mode without
     * asking for confirmation.
     */
    private boolean observationAdded = false;
    // onderstaande variabelen worden ingevuld vanuit externe aanroep MapActivity
    private boolean mapChooseLocation = false;
    /**
     * Launch flags: add mode shows the save and species buttons, and environment mode draws the
     * shared environment list instead of own observations and nests.
     */
    private boolean mapAddObservation = false;
    private boolean mapShowEnvironment = false;

    /**
     * Found in onCreate; every later map access goes through its getMapAsync, so callbacks run
     * only once the GoogleMap exists.
     */
    protected MapFragment mapFragment;

    /**
     * Allowed zoom range of the current base layer, written only by setMap; zoomCurrent is clamped
     * into it on every setZoom.
     */
    private float zoomMin;
    private float zoomMax;
    /**
     * May hold a fractional zoom; getAccuracy rounds it to choose the accuracy radius given to a
     * chosen location.
     */
    private float zoomCurrent;
    private String mapName;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Main-thread handler that drives the once-per-second point-count timer.
     */
    private final Handler taskHandler = new Handler();
    private Observation observation = null;
    private ImageButton ibZoomIn;
    private ImageButton ibZoomOut;
    protected TextView tvCopyright;
    protected ImageView ivLogo;
    private RelativeLayout rlObservation;
    private TextView tvObservation;
    /**
     * The overlay added for a tile-based layer; it is removed before a new layer is set up so
     * overlays do not pile up.
     */
    private TileOverlay tileOverlay = null;
    /**
     * Map centre saved and restored together with the zoom across instance-state changes.
     */
    private double currentLat;
    private double currentLon;
    private ArrayList<NavDrawerItem> navDrawerItems;

    /**
     * The blue current-position dot and its accuracy circle are created once and afterwards only
     * moved or resized.
     */
    private Marker currentPositionMarker = null;
    private Circle currentPositionAccuracyCircle = null;
    /**
     * The yellow pin for a chosen location; null until the user picks one, and getChosenPosition
     * reports null while it is absent.
     */
    private Marker chosenPositionMarker = null;
    /**
     * Corner points of a 5 by 5 grid of 1 km blocks (6 by 6 corners), filled by placeGoldenGrid
     * and read by drawGoldenGridBlock.
     */
    private final Coordinate[][] locationMatrix = new Coordinate[6][6];
    /**
     * Every marker that removeAllIcons must delete on a refresh; the pin and the dot are
     * deliberately never put in here.
     */
    private final HashMap<Marker, LatLng> markerMap = new HashMap<>();
    private boolean onCameraIdleListenerIsSet = false;
    /**
     * Extended with each coordinate read from a GeoJSON polygon, line or point.
     */
    private final BoundingBox bb = new BoundingBox();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so they are already set when the superclass onCreate
        // runs.
        useGps = true;
        lockOrientation = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        settings = new Settings(this);
        // Missing extras default to false, so a plain launch is a view-only map.
        mapChooseLocation = bundle.getBoolean("MAP_CHOOSE_LOCATION", false);
        mapAddObservation = bundle.getBoolean("MAP_ADD_OBSERVATION", false);
        mapShowEnvironment = bundle.getBoolean("MAP_SHOW_ENVIRONMENT", false);
        // An observation passed in gets the context set on it, which its later calls such as save
        // and the location checks use.
        observation = bundle.getParcelable("observation");
        encodedRoutePoints = bundle.getString("route_points");
        if (observation != null) {
            observation.setCtx(ctx);
        }

        ibZoomIn = findViewById(R.id.ibZoomIn);
        ibZoomOut = findViewById(R.id.ibZoomOut);
        tvCopyright = findViewById(R.id.tvCopyright);
        ivLogo = findViewById(R.id.ivLogo);
        rlObservation = findViewById(R.id.rlObservation);
        tvObservation = findViewById(R.id.tvObservation);

        // The stored map name picks the base layer in setMapView; the stored zoom is clamped only
        // once the map is ready and the range is known.
        mapName = settings.getMapName();
        zoomCurrent = settings.getInitialMapZoom();
        // Without Play Services or the map fragment the activity closes at once and the drawer is
        // never built.
        if (!findMap()) {
            finish();
        } else {
            setSlidermenu();
        }
    }

    public boolean findMap() {
        try {
            // A missing Play Services install is turned into an exception so that it, and any
            // failure to find or cast the fragment, ends in the same catch with a toast and false.
            if (!F.checkPlayServices(this)) {
                throw new Exception("not found");
            }
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            // Only schedules onMapReady; true means the request was made, not that the map is
            // ready yet.
            mapFragment.getMapAsync(this);
            return true;
        } catch (Exception e) {
            F.debugLog(ctx, "" + getString(R.string.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE), e);
            ToastCompat.makeText(ctx, getString(R.string.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE) + ": " + e, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // setMapView must come first because it sets zoomMin and zoomMax. For example, a stored
        // zoom of 22 on a Google layer (3..21) becomes 21, while on the OpenTopo layer (6..17) it
        // becomes 17.
        setMapView(map);
        map.getUiSettings().setZoomControlsEnabled(false); // wij gebruiken onze eigen knoppen
        zoomCurrent = F.boundedFloat(zoomCurrent, zoomMin, zoomMax);
        setZoom(map, Math.round(zoomCurrent));
        // The camera first moves to the fixed location from settings; the observation or GPS
        // position below then replaces it.
        setPosition(map, settings.getFixedLocation());
    
        // A tap on empty map sets or moves the chosen pin only in choose-location mode; in other
        // modes taps are ignored.
        map.setOnMapClickListener(point -> {
            if (mapChooseLocation) {
                Coordinate c = new Coordinate(point.latitude, point.longitude);
                placeChosenPositionIcon(map, c);
            }
        });

        // change zoom
        map.setOnCameraIdleListener(() -> {
            if (!onCameraIdleListenerIsSet) {
                // slechts eenmaal uitvoeren
                onCameraIdleListenerIsSet = true;
                F.debugLog(ctx, "setOnCameraIdleListener");
                currentLat = getCurrentMapCenter(map).getLatitude();
                currentLon = getCurrentMapCenter(map).getLongitude();
                zoomCurrent = map.getCameraPosition().zoom;
                if (zoomCurrent < zoomMin) {
                    zoomCurrent = zoomMin;
                }
                if (zoomCurrent > zoomMax) {
                    zoomCurrent = zoomMax;
                }
                setZoom(map, zoomCurrent);
                setImages(map);
                refreshDrawingsOnMap(map);
            }
        });

        // A titled marker shows its title as a toast. A marker whose tag holds an observation id
        // also opens the details panel, and the tag is kept on rlObservation for onClick to read.
        map.setOnMarkerClickListener(clickedMarker -> {
            F.debugLog(ctx, "Marker click", clickedMarker.getTitle());
            if (clickedMarker.getTitle() != null && clickedMarker.getTitle().length() > 0) {
                // markers krijgen een titel; die tekst moeten we vertonen.
                ToastCompat.makeText(ctx, clickedMarker.getTitle(), Toast.LENGTH_SHORT).show();
                // POI markers carry an empty-string tag. The details panel therefore opens only for
                // markers whose tag holds an observation id.
                if (clickedMarker.getTag() != null && !clickedMarker.getTag().toString().isEmpty()) {
                    // melding over observatie, kunnen we meer info ophalen
                    rlObservation.setVisibility(View.VISIBLE);
                    tvObservation.setText(clickedMarker.getTitle());
                    rlObservation.setTag(clickedMarker.getTag()); // deze tag wordt nog even teruggegeven via het onClick event
                }
            }

            // In choose-location mode, tapping any marker, such as a POI or an observation pin,
            // moves the chosen pin onto that marker's position.
            if (mapChooseLocation) {
                // deze locatie gebruiken als nieuwe gekozen locatie
                Coordinate c = new Coordinate(clickedMarker.getPosition());
                placeChosenPositionIcon(map, c);
            }
            return true; // niet het default gedrag laten zien
        });

        // After each camera move settles, the zoom buttons, the scale bar and all drawings are
        // refreshed for the new visible area.
        map.setOnCameraIdleListener(() -> setImages(map));

        // The camera centres on a passed-in observation that has a valid location and marks it
        // with the pin; otherwise it centres on the last GPS location.
        if (observation != null && observation.getLocation().isValid(ctx)) {
            placeChosenPositionIcon(map, observation.getLocation());
            setPosition(map, observation.getLocation());
        } else {
            setPosition(map, getGpsLocation());
        }

        // The timer only runs when a transect or point count is active in settings.
        if (settings.getDoTransect() || settings.getDoPointCount()) {
            setTrackTimer();
        }

        // Shows the location text and dot, draws everything once for the initial view, and sets
        // which action buttons are visible.
        showLocation();
        setImages(map);
        setButtons();
    }

    // alle informatie over kaarten staat in de setMapView routine
    private void setMapView(GoogleMap map) {
        F.debugLog(ctx, "setMapView mapName", mapName);
        // Removing the old overlay first keeps a layer switch from leaving the previous tiles
        // underneath.
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        try {
            // ons eigen map-format eindigt op .map; een sqlitedb bestand op .sqlitedb
            if (mapName.endsWith(".map")) {
                String copyright = " " + getString(R.string.COPYRIGHT_OSM).replace("2014", Constants.dateFormatDate.format(F.today()).substring(0, 4)) + " ";
                // MAP_TYPE_NONE hides Google's own tiles so only the overlay shows; the overlay
                // gets z-index -1 so markers and lines are drawn above it.
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(7, 20, View.VISIBLE, copyright, View.VISIBLE, R.drawable.logo_osm);
                final TileOverlayOptions options = new TileOverlayOptions();
                TileProviderOSM tileProviderOSM = new TileProviderOSM(ctx);
                options.tileProvider(tileProviderOSM);
                tileOverlay = map.addTileOverlay(options);
                // teken alle waarnemingen en tracks boven deze layer met ZIndex >= 0
                if (tileOverlay != null) {
                    tileOverlay.setZIndex(-1);
                }
            } else if (mapName.endsWith(".sqlitedb")) {
                final TileProviderLocus tileProviderLocus = new TileProviderLocus(ctx);
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(tileProviderLocus.getMinZoom(), tileProviderLocus.getMaxZoom(),
                        (tileProviderLocus.getCopyright().length() > 0 ? View.VISIBLE : View.GONE),
                        tileProviderLocus.getCopyright(), View.VISIBLE, R.drawable.logo_kadaster);
                final TileOverlayOptions options = new TileOverlayOptions();
                options.tileProvider(tileProviderLocus);
                tileOverlay = map.addTileOverlay(options);
                if (tileOverlay != null){
                    tileOverlay.setZIndex(-1);
                }
            } else if (mapName.equals(getString(R.string.GOOGLE_HYBRID_MAPS))) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                setMap(3, 21, View.GONE, "", View.GONE, 0); // eventuele copyright staat zelf al op het scherm
            } else if (mapName.equals(getString(R.string.GOOGLE_ROAD_MAPS))) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                setMap(3, 21, View.GONE, "", View.GONE, 0); // eventuele copyright staat zelf al op het scherm
            } else if (mapName.equals(getString(R.string.BING_ROAD_MAPS))) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(6, 20, View.VISIBLE, " " + getString(R.string.COPYRIGHT_BING) + " ", View.VISIBLE, R.drawable.logo_bing);
                final TileOverlayOptions options = new TileOverlayOptions();
                // Bing road and Bing hybrid differ only in the argument passed to
                // TileProviderBing.
                options.tileProvider(new TileProviderBing(5));
                tileOverlay = map.addTileOverlay(options);
                // teken alle waarnemingen en tracks boven deze layer met ZIndex >= 0
                if (tileOverlay != null){
                    tileOverlay.setZIndex(-1);
                }
            } else if (mapName.equals(getString(R.string.BING_HYBRID_MAPS))) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(6, 20, View.VISIBLE, " " + getString(R.string.COPYRIGHT_BING) + " ", View.VISIBLE, R.drawable.logo_bing);
                final TileOverlayOptions options = new TileOverlayOptions();
                options.tileProvider(new TileProviderBing(6));
                tileOverlay = map.addTileOverlay(options);
                // teken alle waarnemingen en tracks boven deze layer met ZIndex >= 0
                if (tileOverlay != null){
                    tileOverlay.setZIndex(-1);
                }
            } else if (mapName.equals(getString(R.string.OPEN_TOPO_MAPS))) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(6, 17, View.VISIBLE, " " + getString(R.string.COPYRIGHT_OPEN_TOPO) + " ", View.VISIBLE, R.drawable.logo_osm);
                final TileOverlayOptions options = new TileOverlayOptions();
                options.tileProvider(new TileProviderOpenTopoMap());
                tileOverlay = map.addTileOverlay(options);
                // teken alle waarnemingen en tracks boven deze layer met ZIndex >= 0
                if (tileOverlay != null){
                    tileOverlay.setZIndex(-1);
                }
            } else if (mapName.equals(getString(R.string.KADASTER_MAPS))) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                setMap(6, 19, View.VISIBLE, " " + getString(R.string.COPYRIGHT_KADASTER) + " ", View.VISIBLE, R.drawable.logo_kadaster);
                final TileOverlayOptions options = new TileOverlayOptions();
                options.tileProvider(new TileProviderPDOK(ctx));
                tileOverlay = map.addTileOverlay(options);
                // teken alle waarnemingen en tracks boven deze layer met ZIndex >= 0
                if (tileOverlay != null){
                    tileOverlay.setZIndex(-1);
                }
            } else {
                // google sat als default
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                setMap(3, 21, View.GONE, "", View.GONE, 0); // eventuele copyright staat zelf al op het scherm
            }
        } catch (Exception e) {
            // als het ophalen van de map niet lukt, dan terugkeren naar een standaard default
            F.debugLog(ctx, "Map (" + mapName + ") init error: " + e.getMessage(), true);
            // Any setup error falls back to Google satellite and stores that name, so the next
            // start does not try the failing layer again.
            ToastCompat.makeText(ctx, "Map (" + mapName + ") init error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            mapName = getString(R.string.GOOGLE_SAT_MAPS);
            settings.setMapName(mapName);
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            setMap(3, 21, View.GONE, "", View.GONE, 0);
        }

        // Drawings are redrawn after a layer change, since the map type and the overlay have been
        // replaced.
        refreshDrawingsOnMap(map);
        // A name without a dot is an online layer (file layers end in .map or .sqlitedb), so the
        // data-usage warning shows only for those, only when away from Wi-Fi, and only if the
        // setting asks for it.
        if (settings.getAskInternet() && !mapName.contains(".") && !InternetClass.isConnectedToWifi(ctx)) {
            ToastCompat.makeText(ctx, R.string.MAPS_USE_DATA_WARNING, Toast.LENGTH_LONG).show();
        }

    }

    private void setMap(float zoomInMin, float zoomInMax, int copyrightVisibility, String copyright, int logoVisibility, int logo) {
        // Only the range is stored here; zoomCurrent is clamped into it by the next setZoom.
        zoomMin = zoomInMin;
        zoomMax = zoomInMax;

        tvCopyright.setVisibility(copyrightVisibility);
        tvCopyright.setText(copyright);

        ivLogo.setVisibility(logoVisibility);
        // A logo of 0 leaves the previous image in place; every call that passes 0 also hides the
        // logo view.
        if (logo > 0) {
            ivLogo.setImageResource(logo);
        }
    }

    public void setZoom(GoogleMap map, float factor) {
        F.debugLog(ctx, "setZoom", factor);
        // Example: on a 3..21 layer, a zoom of 22 is stored and applied as 21, and 2 becomes 3;
        // moveCamera jumps without animation.
        zoomCurrent = F.boundedFloat(factor, zoomMin, zoomMax);
        map.moveCamera(CameraUpdateFactory.zoomTo(zoomCurrent));
        setImages(map);
    }

    private void setImages(GoogleMap map) {
        // Zoom buttons, scale bar and drawings all depend on the zoom and the visible area, so
        // they are updated together.
        setZoomButtons();
        setScaleBar(map);
        refreshDrawingsOnMap(map);
    }

    private void setSlidermenu() {
        F.debugLog(ctx, "setSlidermenu");
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

        navDrawerItems = new ArrayList<>();

        // Rebuilt from scratch on each call, so toggling follow-GPS rebuilds the list to show the
        // new state of that item.
        navDrawerItems.add(new NavDrawerItem(MENU_KAARTTYPE, R.string.MAP_MODUS, R.drawable.layer_group, true));
        navDrawerItems.add(new NavDrawerItem(MENU_SHOW, R.string.POI, R.drawable.vogelkijkhut, true));
        navDrawerItems.add(new NavDrawerItem(MENU_GPSPOSITIE, R.string.GPS_POSITION, R.drawable.location_crosshairs, true));
        // The fourth argument switches with followGPS, so the item's state reflects the current
        // toggle.
        navDrawerItems.add(new NavDrawerItem(MENU_VOLGGPS, R.string.FOLLOW_GPS, R.drawable.gps_search_2, followGPS ? 2 : 3, true));
        NavDrawer.setSlidermenu(ctx, navDrawerItems, R.string.MAP);

        // Item positions map onto navDrawerItems by index in displayView.
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    private void displayView(int position) {
        // Dispatches the clicked item's menu id and then closes the drawer whatever the id was.
        NavDrawerItem item = navDrawerItems.get(position);
        handleMenuClick(item.getMenuId());
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    public void setPosition(GoogleMap map, Coordinate position) {
        F.debugLog(ctx, "setPosition", position.toString(ctx, false));
        // Moves only the centre; the current zoom is kept.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(position.getLatitude(), position.getLongitude())));
    }

    /**
     * Click handler for the buttons and the observation panel, matched by view id; each id is
     * tested separately, and at most one matches a given view.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.ibZoomIn) {
            mapFragment.getMapAsync(this::zoomIn);
        }
        if (v.getId() == R.id.ibZoomOut) {
            mapFragment.getMapAsync(this::zoomOut);
        }
        // Saving needs a valid chosen pin, a linked observation and a selected species (id not 0).
        if ((v.getId() == R.id.ivSave) && (getChosenPosition() != null) && getChosenPosition().isValid(ctx) && (observation != null) && (observation.getSpeciesId() != 0)) {
            // Saving from the map is refused for counts above 1; the save button is only shown
            // when the count is exactly 1.
            if (observation.getNumber() > 1) {
                ToastCompat.makeText(ctx, R.string.ONLY_ONE_ALLOWED, Toast.LENGTH_LONG).show();
            } else {
                int saved;
                Date today = F.today();
                observation.setDate(Constants.dateFormatDate.format(today));
                observation.setTime(Constants.dateFormatTimeWithSeconds.format(today));
                // The observer's own GPS position is stored apart from the observation's location,
                // which is the chosen pin with an accuracy taken from the zoom.
                observation.setObserverLocation(settings.getGpsLocation());

                Coordinate selectedLocation = getChosenPosition();
                if (selectedLocation != null) {
                    selectedLocation.setAccuracy(getAccuracy());
                }
                observation.setLocation(selectedLocation);
                observation.setUuid(F.getUUID());
                // save returns a number, and a value above 0 counts as success; only success marks
                // the observation as added and gives a positive alert.
                saved = observation.save(true);
                boolean OK = (saved > 0);
                if (!OK) {
                    F.debugLog(ctx, "Save failed", saved);
                }
                if (OK) {
                    observationAdded = true;
                }

                // A fresh UUID after saving means the next save from this same object carries a
                // different id from the record just stored.
                observation.setUuid(F.getUUID());

                // op dit moment is er een soort geselecteerd en een observatie opgeslagen
                switch (F.toIntSafe(settings.getInputAlert())) {
                    // The alert setting picks the feedback: 1 shows a toast (also on failure), 2
                    // plays a sound and 3 vibrates for 200 ms, both only on success; any other
                    // value gives no feedback.
                    case 1: // melding
                        if (OK) {
                            ToastCompat.makeText(this, getString(R.string.OBSERVATION_SAVED), Toast.LENGTH_SHORT).show();
                        } else {
                            ToastCompat.makeText(this, getString(R.string.NOT_SAVED), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2: // geluid
                        if (OK) {
                            // The player releases itself when playback completes, so it is not
                            // kept after the sound ends.
                            final MediaPlayer mp = MediaPlayer.create(this, R.raw.ok);
                            if (mp != null) {
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                            }
                        }
                        break;
                    case 3: // trillingen
                        if (OK) {
                            Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (v2 != null) {
                                v2.vibrate(200);
                            }
                        }
                        break;
                }
                // The map is redrawn so the newly saved observation appears.
                mapFragment.getMapAsync(this::refreshDrawingsOnMap);
            }
        }

        // Returns the chosen location to the caller; without a valid pin nothing happens and the
        // map stays open.
        if (v.getId() == R.id.ivSetPosition) {
            Coordinate selectedLocation = getChosenPosition();
            if ((selectedLocation == null) || !selectedLocation.isValid(ctx)) {
                return;
            }
            // The launching intent is reused as the result data, so its original extras travel
            // back together with the new ones.
            Intent data = getIntent();
            if (observation == null) {
                data.putExtra("latitude", selectedLocation.getLatitude());
                data.putExtra("longitude", selectedLocation.getLongitude());
                data.putExtra("accuracy", getAccuracy());
                // Result code 1 carries the bare latitude, longitude and zoom-based accuracy; code
                // 3 returns the linked observation with its location replaced.
                setResult(1, data);
            } else {
                // nu is er een observatie gekoppeld; pas die observatie gelijk aan
                observation.setLocation(selectedLocation);
                data.putExtra("observation", observation);
                setResult(3, data);
            }
            finish();
        }

        if (v.getId() == R.id.ivSelectSpecies) {
            Intent i = new Intent(ctx, MostRecentSpeciesActivity.class);
            startActivityForResult(i, MOSTRECENTSPECIES);
        }
        if (v.getId() == R.id.ivSwipeMenu) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
        if (v.getId() == R.id.ibClose) {
            rlObservation.setVisibility(View.GONE);
        }
        if (v.getId() == R.id.rlObservation) {
            // verwijzen naar de waarneminginfo; we hebben het observatie id via de tag
            Intent i = new Intent(ctx, ShowObservationInfoActivity.class);
            // The panel's tag was set from the clicked marker's observation id and is parsed back
            // to an int for the details screen.
            i.putExtra("observation_id", F.toIntSafe(rlObservation.getTag().toString()));
            startActivity(i);
        }
    }

    private int getAccuracy() {
        // Maps the rounded zoom to an accuracy in metres. Example: 13.4 rounds to 13 and gives 50;
        // 16.4 gives 10; 16.5 rounds to 17 and, being above 16, gives 5; 10.2 gives 500.
        int correctedZoomLevel = Math.round(zoomCurrent);
        switch (correctedZoomLevel) {
            case 11:
                return 200;
            case 12:
                return 100;
            case 13:
                return 50;
            case 14:
                return 25;
            case 15:
                return 15;
            case 16:
                return 10;
            default:
                if (zoomCurrent > 16) {
                    return 5;
                } else {
                    return 500;
                }
        }
    }

    /**
     * Only the home button is handled, and it toggles the drawer; any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return handleMenuClick(MENU_HOME);
        }
        return false;
    }

    /**
     * Returns true for a handled menu id and false for an unknown one.
     */
    private boolean handleMenuClick(int menuId) {
        switch (menuId) {
            case MENU_HOME:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)){
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            case MENU_KAARTTYPE:
                // The option list shows display names. The current map is preselected by matching
                // its filename against settings, and onActivityResult maps the chosen display name
                // back to a filename.
                ArrayList<BrileTiaMap> availableMaps = BrileTiaMap.getMaps(this);
                String selectedOption = "";
                ArrayList<String> options = new ArrayList<>();
                for (BrileTiaMap map : availableMaps) {
                    if (map.filename.equals(settings.getMapName())) {
                        selectedOption = map.displayname;
                    }
                    options.add(map.displayname);
                }
                Intent select = new Intent(ctx, SelectOptionActivity.class);
                select.putExtra("title", getString(R.string.MAP_MODUS));
                select.putExtra("options", options);
                select.putExtra("selected", selectedOption);
                startActivityForResult(select, KAARTTYPE);
                break;
            case MENU_SHOW:
                Intent pois = new Intent(this, PoiSettingsActivity.class);
                startActivityForResult(pois, POIS);
                break;
            case MENU_GPSPOSITIE:
                // Centres on the GPS fix and also moves the chosen pin there, so the pin and the
                // dot coincide; nothing happens without a valid fix.
                mapFragment.getMapAsync(map -> {
                    Coordinate gpsLatLon = getGpsLocation();
                    if ((gpsLatLon != null) && gpsLatLon.isValid(ctx)) {
                        setPosition(map, gpsLatLon);
                        placeChosenPositionIcon(map, gpsLatLon);
                        placeCurrentPositionIcon(map, gpsLatLon);
                        showLocationText(gpsLatLon);
                    }
                });
                break;
            case MENU_VOLGGPS:
                // The drawer is rebuilt so the follow item shows the new state.
                followGPS = !followGPS;
                setSlidermenu();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        F.debugLog(ctx, "onActivityResult", requestCode);

        // Every result is handled inside the map callback, so it runs only once the map exists;
        // the POI case redraws without checking resultCode.
        mapFragment.getMapAsync(map -> {
            switch (requestCode) {
                case POIS:
                    // er kunnen nieuwe/ verwijderde poi's zijn
                    refreshDrawingsOnMap(map);
                    break;
                case KAARTTYPE:
                    // gebruiker heeft een nieuwe kaart geselecteerd; daarom ook setMapView aanroepen
                    if (resultCode == RESULT_OK && data != null) {
                        // The first map whose display name equals the selection wins; with no
                        // match the settings stay as they were but the view is still rebuilt.
                        String selectedMap = data.getStringExtra("selected");
                        if (selectedMap != null && selectedMap.length() > 0) {
                            ArrayList<BrileTiaMap> availableMaps = BrileTiaMap.getMaps(ctx);
                            for (BrileTiaMap newMap : availableMaps) {
                                if (newMap.displayname.equals(selectedMap)) {
                                    settings.setMapName(newMap.filename);
                                    settings.setMapUri(newMap.uri);
                                    break;
                                }
                            }
                            // mapOnStop and mapOnDestroy run before the stored name is reread and
                            // the layer is rebuilt.
                            mapOnStop();
                            mapOnDestroy();
                            mapName = settings.getMapName();
                            setMapView(map);
                            refreshDrawingsOnMap(map);
                            setButtons();
                            setSlidermenu(); // ivm aanpassen checkbox
                        }
                    }
                    break;
                case MOSTRECENTSPECIES:
                    // The species pick fills the linked observation; the scientific name is looked
                    // up by the returned species id.
                    if (resultCode == RESULT_OK && data != null && observation != null) {
                        observation.setSpeciesId(data.getIntExtra("species_id", 0));
                        observation.setSpeciesNameLocal(data.getStringExtra("species_name_local"));
                        observation.setActivityId(data.getIntExtra("activity_id", 0));
                        observation.setSpeciesNameSci(Species.getSingleSpecies(ctx, null, observation.getSpeciesId()).getNameScientific());
                        observation.setRegionSetHash(data.getStringExtra("region_set_hash"));
                    }
                    // The location text is refreshed so it now includes the chosen species name.
                    showLocationText(getGpsLocation()); // voor nieuwe tekst bij afbeelding lokatie
                    refreshDrawingsOnMap(map);
                    setButtons();
                    break;
            }
        });
    }

    private void refreshDrawingsOnMap(GoogleMap map) {
        // The visible bounds are read before clearing, because own observations and POIs are
        // filtered by them.
        LatLngBounds llb = map.getProjection().getVisibleRegion().latLngBounds;
        // Only markers in markerMap are removed, so the chosen pin and the position dot survive
        // the refresh.
        removeAllIcons();
        if (new Coordinate(llb.northeast).distanceInKilometers(new Coordinate(llb.southwest)) < 100) { // alleen tekenen als het zichtbare gebied kleiner is dan 100 km
            // If the visible diagonal is 100 km or more, this whole block is skipped and the view
            // is left without the transient markers. In environment mode the shared environment
            // list replaces own observations and nests.
            if (mapShowEnvironment) {
                toonOmgevingsWaarnemingen(map);
            } else {
                if (settings.getShowObservationsOnMap()) {
                    toonEigenWaarnemingen(map, llb, 0);
                }
                if (settings.getShowSpeciesObservationsOnMap()) {
                    if (observation != null) {
                        toonEigenWaarnemingen(map, llb, observation.getSpeciesId());
                    }
                }
                if (settings.getShowNestsOnMap()) {
                    toonNesten(map);
                }
            }
            if (settings.getShowGeometriesOnMap()) {
                toonGeometrieen(map);
            }
            if (settings.getShowTrackOnMap()) {
                toonTracks(map);
            }
            // teken de gekozen route
            if (encodedRoutePoints != null && encodedRoutePoints.length() > 0) {
                // The route and its destination pin are drawn when a route string was passed in.
                toonRoute(map);
            }

            // teken POI's
            toonPOIs(map, llb);
            // Zoom buttons are updated only inside the distance check, that is, only when the view
            // is small enough to draw.
            setZoomButtons();
        }
    }

    protected void showLocationText(Coordinate l) {
        TextView tv = (TextView) findViewById(R.id.tvLocation);

        // With no coordinate given it falls back to the chosen pin and then to an empty
        // Coordinate, so the text is never built from null.
        if (l == null) {
            l = getChosenPosition();
        }
        if (l == null) l = new Coordinate();
        // Colours: unreliable gives red with white text, reliable without a pin gives blue with
        // white text, and reliable with a pin gives yellow with black text.
        tv.setBackgroundColor(l.isReliable(ctx) ? (getChosenPosition() == null ? Color.BLUE : Color.YELLOW) : Color.RED);
        tv.setTextColor(!l.isReliable(ctx) || getChosenPosition() == null ? Color.WHITE : Color.BLACK);


        // Once a species is chosen, the text has a second line with the species' local name.
        if (!l.isReliable(ctx)) {
            tv.setText(R.string.LOCATION_UNCERTAIN);
        } else if (observation != null && observation.getSpeciesId() > 0) {
            // hier laten we nu de informatie zien die al ingetoetst is
            tv.setText(" " + l.toString(this, false) + " \n " + observation.getSpeciesNameLocal() + " ");
        } else {
            tv.setText(" " + l.toString(this, false) + " ");
        }
    }

    @Override
    public void handleGpsChanged() {
        showLocation();
    }

    private void showLocation() {
        // The GPS text is shown only while no pin exists, so a chosen location's text is not
        // overwritten by each new fix.
        if (getChosenPosition() == null) {
            showLocationText(getGpsLocation());
        }
        if (getGpsLocation().isValid(ctx)) {
            mapFragment.getMapAsync(map -> {
                // Following GPS recentres only when no observation location is fixed; the dot
                // itself moves on every valid fix.
                if (followGPS && (observation == null || !observation.getLocation().isValid(ctx))) {
                    // als je de GPS locatie wilt volgen en er is geen gekozen locatie aan een observatie
                    setPosition(map, getGpsLocation());
                }
                placeCurrentPositionIcon(map, getGpsLocation());
            });
        }
    }

    private void toonEigenWaarnemingen(GoogleMap map, LatLngBounds llb, int speciesId) {

        // Species id 0 means all observations and needs the general setting; a positive id needs
        // the species setting, so each caller is checked against its own flag.
        if ((settings.getShowObservationsOnMap() && speciesId == 0) || settings.getShowSpeciesObservationsOnMap() && speciesId > 0) {
            Coordinate southwest = new Coordinate(llb.southwest);
            Coordinate noordoost = new Coordinate(llb.northeast);
            List<Observation> observations = observationDB.getObservationsForMap(speciesId);
            for (Observation observation1 : observations) {
                // Observations outside the visible bounds are skipped, so each refresh places
                // markers only for what can be seen.
                if (observation1.getLocation().isWithinBoundingBox(southwest, noordoost)) {
                    int icon;
                    float anchorX, anchorY;
                    // The bmp style uses a centred icon; pins are anchored at their bottom tip.
                    // The current observation, matched by UUID, is green and the others are red.
                    if (settings.useBmp()) {
                        icon = R.drawable.bmp_nest;
                        anchorX = 0.5f;
                        anchorY = 0.5f;
                    } else {
                        anchorX = 0.5f;
                        anchorY = 1.0f;
                        // de huidige observatie groen, de overige rood
                        icon = (observation != null && observation.getUuid().equals(observation1.getUuid()) ? R.drawable.map_pin_green
                                : R.drawable.map_pin_red);
                    }
                    // Placed by id, so putIcon reloads each observation and tags its marker with
                    // the id for the details panel.
                    placeIcon(map, icon, anchorX, anchorY, observation1.getId());
                }
            }
        }
    }

    private void toonNesten(GoogleMap map) {
        int speciesId = (observation == null ? 0 : observation.getSpeciesId());
        boolean found = false;
        // Only nest activities get a blue circle; the toast below is shown only when the query
        // returns no observations at all.
        List<Observation> observations = observationDB.getObservationsForMap(0); // alle observaties, niet alleen die van de huidige soort
        for (Observation observation1 : observations) {
            if (F.isNestWaarnemingBMP(observation1.getActivityId())) {
                // laat alleen de nestgegevens zien
                placeIcon(map, R.drawable.circle_blue, 0.5f, 0.5f, observation1.getId());
            }
            found = true;
        }
        if (!found) {
            ToastCompat.makeText(this, (speciesId == 0 ? getString(R.string.NO_OBSERVATIONS_IN_PERIOD) : getString(R.string.NO_OBSERVATIONS_FOR_SPECIES_IN_PERIOD).replace("@1", Species.getSingleSpecies(ctx, speciesId).getNameLocal())), Toast.LENGTH_SHORT).show();
        }
    }

    private void toonGeometrieen(GoogleMap map) {

        String line;
        String cvsSplitBy = " ";
        String pad;

        try {
            // stel het gebruik van RD in op false
            settings.setShowRD(false);
            // Reads geoms.txt from the app's "geoms" directory. A missing file or any read error
            // ends the loop and is only logged, so lines after the failing one are not drawn.
            pad = F.getDir(ctx, "geoms");
            File dir = new File(pad);
            File f = new File(dir, "geoms.txt");
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            while ((line = br.readLine()) != null) {
                // Bij gg x y wordt op de RD-coordinaten een grid van 1 km getekend
                if (line.startsWith("gg ")) {
                    String[] xy = line.split(cvsSplitBy);
                    // Exactly three space-separated tokens are needed, as in "gg 155000 463000"; a
                    // doubled space gives empty tokens and the line is skipped.
                    if (xy.length == 3) {
                        RD rd = new RD(F.toIntSafe(xy[1]), F.toIntSafe(xy[2]));
                        placeGoldenGrid(map, rd);
                    }
                }
                // de geom regel heeft de json representatie van het object
                if (line.startsWith("geom ")) {
                    // The five characters of "geom " are stripped and the rest is parsed as one
                    // GeoJSON object; bad JSON is logged and the loop goes on.
                    String geomString = line.substring(5);
                    try {
                        placeGeom(map, new JSONObject(geomString));
                    } catch (JSONException e) {
                        F.debugLog(ctx, "geom JSON error", e);
                    }
                }
                if (line.startsWith("file ")) {
                    // A file line names a GeoJSON file in the same directory; its lines are joined
                    // without separators and then parsed as one object.
                    String fileName = line.substring(5);
                    // dit is een file; maak een jsonobject van de inhoud en ga de geom's langs
                    File file = new File(dir, fileName);
                    FileReader fileReader = new FileReader(file);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String inputString;
                    while ((inputString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(inputString);
                    }
                    String fileString = stringBuilder.toString();
                    bufferedReader.close();
                    fileReader.close();
                    try {
                        placeGeom(map, new JSONObject(fileString));
                    } catch (JSONException e) {
                        F.debugLog(ctx, "file JSON error", e);
                    }
                }
            }
            br.close();
            fr.close();
        } catch (IOException ioe) {
            F.debugLog(ctx, "toonGeometrieen", ioe);
        }
    }

    private void toonOmgevingsWaarnemingen(GoogleMap map) {
        // Uses the shared static list filled elsewhere; a null or empty list only shows a "no
        // observations" toast.
        ArrayList<EnvironmentObservation> ambiente = EnvironmentObservations.environmentObservationList;
        int speciesId = (observation == null ? 0 : observation.getSpeciesId());

        ArrayList<Coordinate> coordinates = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        if (ambiente == null || ambiente.isEmpty()) {
            ToastCompat.makeText(this, (speciesId == 0 ? getString(R.string.NO_OBSERVATIONS_IN_PERIOD) : getString(R.string.NO_OBSERVATIONS_FOR_SPECIES_IN_PERIOD).replace("@1", Species.getSingleSpecies(ctx, speciesId).getNameLocal())), Toast.LENGTH_SHORT).show();
        } else {
            for (EnvironmentObservation obsEnv : ambiente) {
                // Each title reads as count and species name, with the date on a second line,
                // shown in the marker-click toast.
                String aanduiding = obsEnv.getNumber() + " " + obsEnv.getSpeciesName();
                String datum = obsEnv.getDate();
                coordinates.add(new Coordinate(obsEnv.getLat(), obsEnv.getLon()));
                titles.add(aanduiding + "\n" + datum);
            }
            placeIcons(map, coordinates, titles, R.drawable.map_pin_red, 0.5f, 1.0f);
        }
    }

    private void toonRoute(GoogleMap map) {
        if (encodedRoutePoints != null && encodedRoutePoints.length() > 0) {
            // The encoded string is decoded by F.decode into the route's points, drawn as a red
            // line.
            ArrayList<Coordinate> fixes = F.decode(encodedRoutePoints);
            placeTrack(map, fixes);
            // toon de bestemming
            Coordinate startKaart = new Coordinate(bundle.getDouble("latitude_dest"), bundle.getDouble("longitude_dest"));
            // The destination comes from the latitude_dest and longitude_dest extras;
            // Bundle.getDouble returns 0.0 for a missing key.
            placeIcon(map, R.drawable.map_pin_purple, 0.5f, 1f, startKaart, "");
        }
    }

    private void placeGeom(GoogleMap map, JSONObject geom) {
        // ondersteunde types: Point, LineString, Polygon, MultiPoint, MultiLineString, MultiPolygon en FeatureCollection

        String type;
        // Dispatches on the GeoJSON "type"; a FeatureCollection recurses into each feature's
        // "geometry", and unlisted types are ignored without error.
        try {
            type = geom.getString("type");
            JSONArray coor, dingen;
            switch (type) {
                case "Polygon":
                    coor = geom.getJSONArray("coordinates");
                    addPolygon(map, coor);
                    break;
                case "MultiPolygon":
                    coor = geom.getJSONArray("coordinates");
                    for (int i = 0; i < coor.length(); i++) {
                        JSONArray p = coor.getJSONArray(i);
                        addPolygon(map, p);
                    }
                    break;
                case "MultiLineString":
                    coor = geom.getJSONArray("coordinates");
                    for (int i = 0; i < coor.length(); i++) {
                        addLinestring(map, coor.getJSONArray(i));
                    }
                    break;
                case "FeatureCollection":
                    dingen = geom.getJSONArray("features");
                    for (int i = 0; i < dingen.length(); i++) {
                        JSONObject p = dingen.getJSONObject(i);
                        p = p.getJSONObject("geometry");
                        placeGeom(map, p);
                    }
                    break;
                case "LineString":
                    coor = geom.getJSONArray("coordinates");
                    addLinestring(map, coor);
                    break;
                case "Point":
                    coor = geom.getJSONArray("coordinates");
                    addPoint(map, coor);
                    break;
                case "MultiPoint":
                    dingen = geom.getJSONArray("coordinates");
                    for (int i = 0; i < dingen.length(); i++) {
                        JSONArray p = dingen.getJSONArray(i);
                        addPoint(map, p);
                    }
                    break;
            }
        } catch (JSONException e) {
            F.debugLog(ctx, "placeGeom", e);
        }
    }

    private void addPolygon(GoogleMap map, JSONArray coor) {
        try {
            ArrayList<Coordinate> polygon = new ArrayList<>();
            // Only the first ring (the outer boundary) is read; further rings, the holes, are not
            // drawn.
            JSONArray jsonarray = coor.getJSONArray(0);
            for (int j = 0; j < jsonarray.length(); j++) {
                JSONArray llp;
                llp = jsonarray.getJSONArray(j);
                // GeoJSON positions are longitude first, so index 0 is the longitude and index 1
                // the latitude.
                double lon = llp.getDouble(0);
                double lat = llp.getDouble(1);
                bb.tryExtend(lat, lon);
                Coordinate l = new Coordinate(lat, lon);
                polygon.add(l);
            }
            // Drawn as a closed red polyline rather than a filled area.
            placePolygon(map, polygon);
        } catch (JSONException e) {
            F.debugLog(ctx, "addPolygon", e);
        }
    }

    private void addLinestring(GoogleMap map, JSONArray coor) {
        try {
            ArrayList<Coordinate> line = new ArrayList<>();
            // A LineString's coordinates are the positions themselves, without a ring level.
            for (int j = 0; j < coor.length(); j++) {
                JSONArray llp;
                llp = coor.getJSONArray(j);
                double lon = llp.getDouble(0);
                double lat = llp.getDouble(1);
                bb.tryExtend(lat, lon);
                Coordinate l = new Coordinate(lat, lon);
                line.add(l);
            }
            placeTrack(map, line);
        } catch (JSONException e) {
            F.debugLog(ctx, "addLinestring", e);
        }
    }

    private void addPoint(GoogleMap map, JSONArray coor) {
        try {
            Coordinate l;
            // Uses the yellow chosen-position drawable, so putIcon makes the point draggable and
            // keeps it out of markerMap; its empty title means a tap shows no toast.
            double lon = coor.getDouble(0);
            double lat = coor.getDouble(1);
            bb.tryExtend(lat, lon);
            l = new Coordinate(lat, lon);
            placeIcon(map, R.drawable.map_pin_yellow, 0.5f, 1f, l, "");

        } catch (JSONException e) {
            F.debugLog(ctx, "addPoint", e);
        }
    }

    private void toonTracks(GoogleMap map) {
        // laad alle trackpunten opnieuw
        F.debugLog(ctx, "toonTracks");
        // Loads every recorded track within the POI date range in settings and draws each one as
        // its own red polyline.
        if (!isTrackDrawing) {
            F.debugLog(ctx, "isTrackDrawing");
            isTrackDrawing = true;
            ArrayList<ArrayList<Coordinate>> trackList = trackDB.trackList(settings.getMapPoiDateFrom(), settings.getMapPoiDateUntil());
            for (int i = 0; i < trackList.size(); i++) {
                placeTrack(map, trackList.get(i));
            }
            isTrackDrawing = false;
        }
    }

    protected void setTrackTimer() {
        stopTrackRecording = false;
        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                // is de tijd van de puntentelling verstreken?
                if ((settings.getDoPointCountMinutes() > 0) && ((new Date()).getTime() - (settings.getDoPointCountMinutes() * 60000L) > settings.getDoPointCountStarttime())) {
                    // Elapsed test example: 10 minutes started at time T fires once the clock
                    // passes T + 600000 ms. Negating the minutes keeps the number while making the
                    // test false, so the alert shows only once.
                    settings.setDoPointCountMinutes(settings.getDoPointCountMinutes() * -1); // onthoud wel hoeveel minuten er getriggerd zijn
                    F.showTransectTimeReady(act);
                }
                if (!stopTrackRecording){
                    // Reschedules itself every second until stopTrackTimer sets the flag; the run
                    // already queued still executes once more after that.
                    taskHandler.postDelayed(this, 1000L);
                }
            }
        };
        // The first check runs one second after the timer starts.
        taskHandler.postDelayed(runnableCode, 1000L);
    }

    protected void stopTrackTimer() {
        // Takes effect at the next tick, when the runnable sees the flag and no longer reposts.
        stopTrackRecording = true;
    }

    @Override
    public void onStop() {
        // The timer is stopped before the activity stops, so no ticks run in the background.
        stopTrackTimer();
        super.onStop();
        mapOnStop();
    }

    public void mapOnDestroy() {
    }

    public void mapOnStop() {
    }

    private void setButtons() {
        int speciesId = (observation == null ? 0 : observation.getSpeciesId());
        ImageView iv = findViewById(R.id.ivSave);
        ImageView ivMarker = findViewById(R.id.ivSetPosition);
        ImageView ivSpecies = findViewById(R.id.ivSelectSpecies);

        // Save shows only in add mode with a species chosen and a count of exactly 1; the species
        // test is false when observation is null, so getNumber is never reached on null.
        iv.setVisibility(mapAddObservation && speciesId > 0 && observation.getNumber() == 1 ? View.VISIBLE : View.GONE); // alleen bij aantal 1
        ivMarker.setVisibility(mapChooseLocation ? View.VISIBLE : View.GONE);
        // The species button needs add mode, a linked observation and at least one entry in
        // today's species and activity list.
        ivSpecies.setVisibility(!mapAddObservation || observation == null || observationDB.todaysSpeciesActivitiesObservations(1).isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();

        // bij het kiezen van een locatie of een nog niet toegevoegde observatie eerst bevestiging vragen
        if (mapChooseLocation || (mapAddObservation && !observationAdded)) {
            // Leaving while choosing a location, or before an observation was saved, first asks
            // for confirmation; the answer arrives in onConfirmDialog.
            Dialogs.confirmDialog(this, CLOSE_MAP, R.string.CLOSE_MAP, R.string.CLOSE_MAP_WARNING_LOCATION);
        } else {
            // After a successful add, result 2 returns the observation's region set hash; a plain
            // view closes as cancelled.
            if (mapAddObservation) {
                intent.putExtra("region_set_hash", observation.getRegionSet().getHash());
                setResult(2, intent);
                finish();
            } else {
                stopTrackTimer();
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        }
    }


    @Override
    public void onConfirmDialog(int requestCode, int buttonPressed) {
        switch (requestCode) {
            case CLOSE_MAP:
                // Only the positive button closes the map, as cancelled; any other answer keeps it
                // open.
                if (buttonPressed == DialogInterface.BUTTON_POSITIVE) {
                    stopTrackTimer();
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                break;
        }
    }

    /**
     * Loads the observation by id for its location and extended title. Resources are used as they
     * are for the yellow pin, the blue circle or a resize factor of 100; otherwise a resized
     * bitmap is used. The observation id becomes the marker tag, which the click handler needs to
     * open details.
     */
    public void putIcon(GoogleMap map, int i, float x, float y, int observation_id) {
        if (map == null) {
            return;
        }
        Observation observation = observationDB.getObservation(observation_id);
        Marker marker;
        if ((i == R.drawable.map_pin_yellow) || (i == R.drawable.circle_blue) || (settings.getResizeFactor() == 100)) {
            marker = map.addMarker(new MarkerOptions()
                    .position(F.mylocation2LatLng(observation.getLocation()))
                    .title(observation.toStringExtended(ctx, true))
                    .icon(BitmapDescriptorFactory.fromResource(i))
                    .anchor(x, y)
            );
        } else {
            // maak een bitmap en resize die
            Bitmap bitmap = F.resize(ctx, ctx.getResources().getDrawable(i));
            marker = map.addMarker(new MarkerOptions()
                    .position(F.mylocation2LatLng(observation.getLocation()))
                    .title(observation.toStringExtended(ctx, true))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(x, y)
            );
        }

        if (marker != null) {
            // Only the yellow pin is draggable; its drag-end handler moves the chosen pin to the
            // dropped position and shows that coordinate in the location text.
            if (i == R.drawable.map_pin_yellow) {
                // dit is de gekozen marker; nu kunnen we het draggen
                marker.setDraggable(true);
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // dit coordinaat is dus het gekozen coordinaat
                        chosenPositionMarker.setPosition(marker.getPosition());
                        // vertel het aan het tv-element
                        Coordinate gekozenLocatie = new Coordinate(marker.getPosition());
                        TextView tv = (TextView) ((Activity) ctx).findViewById(R.id.tvLocation);
                        tv.setBackgroundColor(Color.YELLOW);
                        tv.setTextColor(Color.BLACK);
                        tv.setText(" " + gekozenLocatie.toString(ctx, false) + " ");
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }
                });
            }

            marker.setTag(observation.getId()); // bewaar deze voor het vinden bij onMarkerClick

            if ((i != R.drawable.map_pin_yellow) && (i != R.drawable.circle_blue)) {
                // de gekozen en de huidige positie worden niet in de buffer opgenomen en dus niet verwijderd bij removeAllIcons
                markerMap.put(marker, marker.getPosition());
            }
        }
    }

    /**
     * Same icon choice and drag rule as the id version, but no tag is set, so a click opens no
     * details panel; the marker is returned so callers can keep it.
     */
    public Marker putIcon(GoogleMap map, int i, float x, float y, Coordinate location, String title) {
        if (map == null) {
            return null;
        }
        Marker marker;
        if ((i == R.drawable.map_pin_yellow) || (i == R.drawable.circle_blue) || (settings.getResizeFactor() == 100)) {
            marker = map.addMarker(new MarkerOptions()
                    .position(F.mylocation2LatLng(location))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromResource(i))
                    .anchor(x, y)
            );
        } else {
            // maak een bitmap en resize die
            Bitmap bitmap = F.resize(ctx, ctx.getResources().getDrawable(i));
            marker = map.addMarker(new MarkerOptions()
                    .position(F.mylocation2LatLng(location))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(x, y)
            );
        }
        if (marker != null) {
            if (i == R.drawable.map_pin_yellow) {
                // dit is de gekozen marker; nu kunnen we het draggen
                marker.setDraggable(true);
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // dit coordinaat is dus het gekozen coordinaat
                        chosenPositionMarker.setPosition(marker.getPosition());
                        // vertel het aan het tv-element
                        Coordinate gekozenLocatie = new Coordinate(marker.getPosition());
                        TextView tv = (TextView) ((Activity) ctx).findViewById(R.id.tvLocation);
                        tv.setBackgroundColor(Color.YELLOW);
                        tv.setTextColor(Color.BLACK);
                        tv.setText(" " + gekozenLocatie.toString(ctx, false) + " ");
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }
                });
            }

            if ((i != R.drawable.map_pin_yellow) && (i != R.drawable.circle_blue)) {
                // de gekozen en de huidige positie worden niet in de buffer opgenomen en dus niet verwijderd bij removeAllIcons
                markerMap.put(marker, marker.getPosition());
            }
        }
        return marker;
    }

    public void placeIcon(GoogleMap map, int i, float x, float y, int observation_id) {
        putIcon(map, i, x, y, observation_id);
    }

    public void placeIcon(GoogleMap map, int i, float x, float y, Coordinate location, String title) {
        putIcon(map, i, x, y, location, title);
    }

    /**
     * Parallel lists: title must have at least as many entries as location, since each index is
     * read from both.
     */
    public void placeIcons(GoogleMap map, ArrayList<Coordinate> location, ArrayList<String> title, int icon, float x, float y) {
        for (int i = 0; i < location.size(); i++) {
            placeIcon(map, icon, x, y, location.get(i), title.get(i));
        }
    }

    // plaatst markers met een icoon uit een bestand, gebruikt voor de POI's
    public void placeIcons(GoogleMap map, ArrayList<Coordinate> location, ArrayList<String> title, ArrayList<String> big_icon_file, float x, float y) {
        // Loops over the titles with icons loaded from file paths; callers fill all three lists
        // together, so they have equal lengths.
        if (map == null) {
            return;
        }
        for (int i = 0; i < title.size(); i++) {
            Coordinate c = location.get(i);
            String t = title.get(i);
            String big = big_icon_file.get(i);

            Marker m = map.addMarker(new MarkerOptions()
                    .position(new LatLng(c.getLatitude(), c.getLongitude()))
                    .title(t)
                    .icon(BitmapDescriptorFactory.fromPath(big))
                    .anchor(x, y)
                    .draggable(true)
            );

            if (m != null) {
                m.setTag(""); // a POI is no observation: onMarkerClick opens no details panel for it
                markerMap.put(m, m.getPosition());
            }
        }

    }

    /**
     * Clears the map of every tracked marker and empties the map, so the next refresh starts from
     * nothing.
     */
    public void removeAllIcons() {
        for (Marker m : markerMap.keySet()) {
            m.remove();
        }
        markerMap.clear();
    }

    public void placeCurrentPositionIcon(GoogleMap map, Coordinate location) {

        LatLng liedje = new LatLng(location.getLatitude(), location.getLongitude());

        // The first call creates the dot and the circle; later calls only move them, and the
        // circle is resized when the accuracy changes.
        if (currentPositionMarker == null) {
            currentPositionMarker = putIcon(map, R.drawable.circle_blue, 0.5f, 0.5f, location, "");
        } else {
            if (!liedje.equals(currentPositionAccuracyCircle.getCenter())) {
                currentPositionMarker.setPosition(liedje);
            }
        }
        if (currentPositionAccuracyCircle == null) {
            // Translucent fill with no stroke, centred on the fix, with a radius equal to the
            // location's accuracy in metres.
            currentPositionAccuracyCircle = putCircle(map, location, 0x400C9CCD);
        } else {
            if (!liedje.equals(currentPositionAccuracyCircle.getCenter()) || (currentPositionAccuracyCircle.getRadius() != location.getAccuracy())) {
                currentPositionAccuracyCircle.setCenter(liedje);
                currentPositionAccuracyCircle.setRadius(location.getAccuracy());
            }
        }
    }

    public Circle putCircle(GoogleMap map, Coordinate location, int color) {
        LatLng liedje = F.mylocation2LatLng(location);
        return map.addCircle(new CircleOptions()
                .center(liedje)
                .radius(Math.max(1, location.getAccuracy()))
                .strokeColor(Color.TRANSPARENT)
                .fillColor(color)
        );
    }

    public void placeChosenPositionIcon(GoogleMap map, Coordinate location) {
        // The pin is created once and moved afterwards, so only one chosen location exists at a
        // time.
        if (chosenPositionMarker == null) {
            chosenPositionMarker = putIcon(map, R.drawable.map_pin_yellow, 0.5f, 1f, location, "");
        } else {
            chosenPositionMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        ((ImageView) findViewById(R.id.ivSave)).setImageResource(R.drawable.file_plus);
        ((ImageView) findViewById(R.id.ivSetPosition)).setImageResource(R.drawable.check);
        // Yellow with black text marks the location as chosen by the user, matching
        // showLocationText.
        TextView tv = (TextView) ((Activity) ctx).findViewById(R.id.tvLocation);
        tv.setBackgroundColor(Color.YELLOW);
        tv.setTextColor(Color.BLACK);
        tv.setText(" " + location.toString(ctx, false) + " ");
    }

    public void placeTrack(GoogleMap map, ArrayList<Coordinate> track) {
        putTrack(map, track, false);
    }

    public void placePolygon(GoogleMap map, ArrayList<Coordinate> fixes) {
        putTrack(map, fixes, true);
    }

    public void putTrack(GoogleMap map, ArrayList<Coordinate> fixes, boolean isProlonged) {
        ArrayList<LatLng> liedjes = new ArrayList<>();
        for (int i = 0; i < fixes.size(); i++) {
            Coordinate c = fixes.get(i);
            LatLng liedje = new LatLng(c.getLatitude(), c.getLongitude());
            liedjes.add(liedje);
        }
        if (isProlonged && !fixes.get(0).equals(fixes.get(fixes.size() - 1))) {
            // polygoon sluiten: het eerste punt wordt achteraan toegevoegd
            liedjes.add(F.mylocation2LatLng(fixes.get(0)));
        }
        PolylineOptions po = new PolylineOptions();
        po.color(Color.RED);
        po.width(6);
        po.addAll(liedjes);
        map.addPolyline(po);
    }

    /**
     * A black two-point line of the same width, used for the grid borders.
     */
    public void drawLine(GoogleMap map, Coordinate begin, Coordinate einde) {
        ArrayList<LatLng> liedjes = new ArrayList<>();
        liedjes.add(new LatLng(begin.getLatitude(), begin.getLongitude()));
        liedjes.add(new LatLng(einde.getLatitude(), einde.getLongitude()));
        PolylineOptions po = new PolylineOptions();
        po.color(Color.BLACK);
        po.width(6);
        po.addAll(liedjes);
        map.addPolyline(po);
    }

    public Coordinate getChosenPosition() {
        if (chosenPositionMarker == null) {
            return null;
        } else {
            // A new Coordinate is built on each call with an accuracy taken from the current zoom,
            // so the same pin reports a finer accuracy when zoomed in further.
            return new Coordinate(chosenPositionMarker.getPosition().latitude, chosenPositionMarker.getPosition().longitude, getAccuracy());
        }
    }

    public Coordinate getCurrentMapCenter(GoogleMap map) {
        LatLng c = map.getCameraPosition().target;
        return new Coordinate(c.latitude, c.longitude);
    }

    public void placeGoldenGrid(GoogleMap map, RD rd) {
        int blokLengteInMeters = 1000;
        // dit zijn RD coordinaten;
        for (int i = 0; i <= 5; i++) {
            // RD coordinates are in metres, so a start of (155000, 463000) fills corners up to
            // (160000, 468000), a 5 by 5 km square.
            for (int j = 0; j <= 5; j++) {
                RD rd1 = new RD(rd.x + i * blokLengteInMeters, rd.y + j * blokLengteInMeters);
                Coordinate l1 = rd1.toCoordinate();
                locationMatrix[i][j] = l1;
            }
        }
        // teken de blokken
        for (int i = 0; i < 5; i++) {
            // Each of the 25 blocks uses its four surrounding corners from locationMatrix.
            for (int j = 0; j < 5; j++) {
                drawGoldenGridBlock(map, i, j);
            }
        }
        // teken de omtrek
        drawLine(map, locationMatrix[0][0], locationMatrix[0][5]);
        drawLine(map, locationMatrix[0][5], locationMatrix[5][5]);
        drawLine(map, locationMatrix[5][5], locationMatrix[0][5]);
        drawLine(map, locationMatrix[0][5], locationMatrix[0][0]);
    }

    private void drawGoldenGridBlock(GoogleMap map, int i, int j) {
        // op alternerende locaties ingekleurde blokken, behalve op vier vaste blokken
        boolean toestandOdd = F.isOdd(i) != F.isOdd(j);
        // 0,3
        // 1,0
        // 3,4
        // 4,1
        toestandOdd = toestandOdd && ((i != 0) || (j != 3));
        // Checkerboard: a block is yellow when i and j differ in parity, so (1,2) is yellow while
        // (0,3) is dark despite its parity; the rest are dark.
        toestandOdd = toestandOdd && ((i != 1) || (j != 0));
        toestandOdd = toestandOdd && ((i != 3) || (j != 4));
        toestandOdd = toestandOdd && ((i != 4) || (j != 1));

        // teken de omtrek van het blok
        drawLine(map, locationMatrix[i][j], locationMatrix[i + 1][j]);
        // Each block's border is drawn as four separate black lines before the fill.
        drawLine(map, locationMatrix[i + 1][j], locationMatrix[i + 1][j + 1]);
        drawLine(map, locationMatrix[i + 1][j + 1], locationMatrix[i][j + 1]);
        drawLine(map, locationMatrix[i][j + 1], locationMatrix[i][j]);

        // Both fills use 0x80 alpha, half transparent, so the base map stays visible underneath.
        if (toestandOdd) {
            map.addPolygon(new PolygonOptions()
                            .add(F.mylocation2LatLng(locationMatrix[i][j])
                                    , F.mylocation2LatLng(locationMatrix[i + 1][j])
                                    , F.mylocation2LatLng(locationMatrix[i + 1][j + 1])
                                    , F.mylocation2LatLng(locationMatrix[i][j + 1])
                            )
                            .strokeColor(0x80FFFF00).fillColor(0x80FFFF00)
            );
        } else {
            map.addPolygon(new PolygonOptions()
                    .add(F.mylocation2LatLng(locationMatrix[i][j]), F.mylocation2LatLng(locationMatrix[i + 1][j]), F.mylocation2LatLng(locationMatrix[i + 1][j + 1]), F.mylocation2LatLng(locationMatrix[i][j + 1]))
                    .strokeColor(0x80000000).fillColor(0x80000000)
            );
        }
    }

    private void setZoomButtons() {
        // At a limit the button is disabled and shows a grey icon; for example, zoom 21 on a 3..21
        // layer disables zoom-in.
        ibZoomIn.setEnabled(zoomCurrent < zoomMax);
        ibZoomOut.setEnabled(zoomCurrent > zoomMin);
        ibZoomIn.setImageResource(zoomCurrent < zoomMax ? R.drawable.circle_plus : R.drawable.circle_plus_gray);
        ibZoomOut.setImageResource(zoomCurrent > zoomMin ? R.drawable.circle_minus : R.drawable.circle_minus_gray);
    }

    private void setScaleBar(GoogleMap map) {
        try {
            // Any error while building the scale bar is only logged, and the previous image stays.
            ScaleBarPicture scaleBarPicture = new ScaleBarPicture(this, map);
            Bitmap b = scaleBarPicture.getScalebarBitmap();
            ImageView ivScaleBar = findViewById(R.id.ivScaleBar);
            ivScaleBar.setVisibility(View.VISIBLE);
            ivScaleBar.setImageBitmap(b);
        } catch (Exception e) {
            F.debugLog(ctx, "setScaleBar", e);
        }
    }

    public void zoomIn(GoogleMap map) {
        // The pre-increment changes zoomCurrent before setZoom clamps it: 20.6 on a 3..21 layer
        // becomes 21.6 and is then clamped to 21.
        setZoom(map, ++zoomCurrent);
    }

    public void zoomOut(GoogleMap map) {
        setZoom(map, --zoomCurrent);
    }

    public void toonPOIs(GoogleMap map, LatLngBounds bounds) {

        // Builds three parallel lists and places them in one call at the end, even when the loop
        // stopped early on an error.
        if (!isPoiDrawing) {
            isPoiDrawing = true;
            ArrayList<Coordinate> places = new ArrayList<>();
            ArrayList<String> titels = new ArrayList<>();
            ArrayList<String> icons = new ArrayList<>();
            try {
                String naam, tekst, titel, icon, copyright;
                Cursor c, poiSource;
                poiSource = poiDB.getPoiKeys();
                Coordinate x;
                int count = 0;
                // Each POI key enabled in settings is queried only within the visible bounds.
                while (poiSource.moveToNext()) {
                    naam = poiSource.getString(poiSource.getColumnIndexOrThrow("poi_key"));
                    if (settings.getShowPOI(naam)) {
                        icon = poiSource.getString(poiSource.getColumnIndexOrThrow("icon"));
                        copyright = poiSource.getString(poiSource.getColumnIndexOrThrow("copyright"));
                        c = poiDB.getPoiCursor(naam, bounds);
                        // The count includes rows skipped for a missing icon file. After a key
                        // pushes the total past 500 its rows are all placed, but later keys are
                        // skipped: 300 and then 250 give 550, both are shown, and the rest are
                        // not.
                        count += c.getCount();
                        while (c.moveToNext()) {
                            x = new Coordinate(c.getDouble(c.getColumnIndexOrThrow("lat")), c.getDouble(c.getColumnIndexOrThrow("lon")));
                            tekst = c.getString(c.getColumnIndexOrThrow("tekst")).replace("@@@", "\n");
                            titel = tekst;
                            if (copyright != null && copyright.length() > 0) {
                                titel = tekst + "\n" + copyright;
                            }
                            String bigf = F.getDir(ctx, "poi");
                            String big;
                            // "%n" in the icon name is replaced by the POI's own text and ".png"
                            // is added if missing; a POI whose icon file does not exist is left
                            // out.
                            if (icon.contains("%n")) {
                                big = bigf + icon.replace("%n", tekst);
                            } else {
                                big = bigf + icon;
                            }
                            if (!big.endsWith(".png")) {
                                big += ".png";
                            }
                            File f = new File(big);
                            if (f.exists()) {
                                places.add(x);
                                titels.add(titel);
                                icons.add(big);
                            }
                        }
                        c.close();
                        // bij meer dan 500 punten stoppen
                        if (count > 500) {
                            // Any error during the query shows the same too-many toast, and the
                            // POIs collected so far are still placed.
                            ToastCompat.makeText(ctx, getString(R.string.TOO_MANY_POIS), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
                poiSource.close();
            } catch (Exception e) {
                F.debugLog(ctx, "poi error: " + e, false);
                ToastCompat.makeText(ctx, getString(R.string.TOO_MANY_POIS), Toast.LENGTH_SHORT).show();
            }
            // markers aanbrengen
            placeIcons(map, places, titels, icons, 0.5f, 0.5f);
            isPoiDrawing = false;
        }

    }

    @Override
    public void handleTrackChanged() {
        // A track change draws the stored tracks again over the current map.
        mapFragment.getMapAsync(this::toonTracks);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Values are stored boxed, as Double and Float, which is what onRestoreInstanceState casts
        // them back to.
        savedInstanceState.putSerializable("lat", currentLat);
        savedInstanceState.putSerializable("lon", currentLon);
        savedInstanceState.putSerializable("zoom", zoomCurrent);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The casts must match the boxed types written in onSaveInstanceState.
        currentLat = (Double) savedInstanceState.getSerializable("lat");
        currentLon = (Double) savedInstanceState.getSerializable("lon");
        zoomCurrent = (Float) savedInstanceState.getSerializable("zoom");
    }

}
