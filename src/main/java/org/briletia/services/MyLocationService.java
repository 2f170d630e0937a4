/*
 * Runs as a foreground service that receives location fixes, keeps the best recent fix in Settings
 * and, while a transect is on, appends track points to TrackDB. onCreate checks for a location
 * permission and then picks one source: the platform GPS provider through LocationManager when the
 * ask-internet setting is on and the device is not on Wi-Fi, otherwise the fused provider client.
 * Both sources end in onLocationChanged, which passes each fix through isBetterLocation before
 * storing it. onDestroy removes whichever registration onCreate made, and the notification is
 * built once and reused by both startForeground calls.
 */
package org.briletia.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.InternetClass;
import org.briletia.database.TrackDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class MyLocationService extends Service implements LocationListener {
    /**
     * Milliseconds. These are used only by createLocationRequest for the fused provider; the
     * LocationManager path passes its own 1000 ms.
     */
    private static final int MAX_WAIT_TIME = 1000;
    private static final int UPDATE_INTERVAL = 1000;
    private static final int FASTEST_UPDATE_INTERVAL = 0;
    private LocationManager locationManager;
    private LocationListener gpsListener;

    private Context ctx;
    private Settings settings;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Cached after the first build, so onCreate and onStartCommand post the same notification
     * object.
     */
    private Notification notification = null;

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        F.gpsLog(ctx, "MyLocationService onStartCommand");

        F.debugLog(ctx, "MyLocationService onStartCommand startForeground");
        // Runs on every start command, including when onCreate skipped its own startForeground
        // because no location permission was granted.
        startForeground(Constants.FOREGROUND_ID_LOCATION, getNotification());

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    private Notification getNotification() {

        if (notification != null) return notification;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId());
        builder.setOngoing(true)
                .setContentTitle(getString(R.string.APP_NAME))
                .setContentText(getString(R.string.LOCATION))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        notification = builder.build();
        return notification;
    }

    /**
     * Runs on each first build of the notification; creating a channel whose id already exists
     * does not add a second channel.
     */
    private String getNotificationChannelId() {
        NotificationChannel chan = new NotificationChannel(Constants.CHANNEL_ID_LOCATION,
                Constants.CHANNEL_NAME_LOCATION, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.RED);
        chan.enableLights(true);
        chan.setShowBadge(true);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
        return Constants.CHANNEL_ID_LOCATION;
    }

    public void onCreate() {
        // Set first because the logging and the notification channel code below read ctx.
        ctx = this;
        F.gpsLog(ctx, "MyLocationService onCreate");

        // Fine or coarse permission is enough. Without either, no updates are requested and
        // settings stays null; no listener can then call onLocationChanged, which reads settings.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            settings = new Settings(ctx);

            // With ask-internet on and no Wi-Fi, only the GPS provider is used; in every other
            // case the fused client is used.
            if (settings.getAskInternet() && !InternetClass.isConnectedToWifi(ctx)) {
                F.gpsLog(ctx, "use LocationManager");
                locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                // The anonymous listener forwards only fixes and ignores status and provider
                // events, so the logging overrides of this service are not reached on this path.
                gpsListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        onLocationChangedWrapper(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                // At most one fix per 1000 ms, with a minimum distance of 0 m, so even a standing
                // device keeps reporting.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
            } else {
                F.gpsLog(ctx, "use FusedLocationProviderClient");
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                // onCreate runs on the main thread, so Looper.myLooper() delivers the callbacks
                // there.
                mFusedLocationClient.requestLocationUpdates(createLocationRequest(), mLocationCallback, Looper.myLooper());
            }
            F.debugLog(ctx, "MyLocationService onCreate startForeground");
            startForeground(Constants.FOREGROUND_ID_LOCATION, getNotification());
        }
    }

    protected Handler taskHandler = new Handler();

    /**
     * High accuracy every 1000 ms; a fastest interval of 0 accepts fixes as often as other
     * requests produce them, and batches are held back for at most 1000 ms.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = LocationRequest.create()
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(MAX_WAIT_TIME);
        return mLocationRequest;
    }

    public void onDestroy() {
        super.onDestroy();
        F.gpsLog(ctx, "Service ondestroy");
        disableLocationListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns early when neither location permission is granted, the same condition under which
     * onCreate registered nothing.
     */
    protected void disableLocationListener() {

        F.gpsLog(ctx, "checkIfDisableLocationListener");

        if ((ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            return;
        }

        // Only one of the two fields gets set in onCreate, so at most one removal runs.
        if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (locationManager != null) locationManager.removeUpdates(gpsListener);
    }

    /**
     * Lets the anonymous GPS listener reach the service's own onLocationChanged.
     */
    private void onLocationChangedWrapper(Location loc) {
        onLocationChanged(loc);
    }

    @Override
    public void onLocationChanged(Location loc) {

        // A fix becomes the stored GPS location only when isBetterLocation accepts it; only then
        // is it considered for the track.
        F.gpsLog(ctx, "onLocationChanged " + loc.toString());

        Coordinate newLocation = new Coordinate(loc);

        Coordinate lastKnownLocation = settings.getGpsLocation();
        if (isBetterLocation(newLocation, lastKnownLocation)) {

            settings.setGpsLocation(new Coordinate(loc));

            if (settings.getDoTransect()) {
                F.gpsLog(ctx, "Save track LastKnownLocation: " + settings.getGpsLocation().toString());

                double accuracy = loc.getAccuracy();
                // Tracking is stricter than isBetterLocation: only fixes with an accuracy below 25
                // m are written to the track.
                if (accuracy < 25) {

                    F.gpsLog(ctx, "accurate enough for tracking: " +  String.valueOf(loc.getAccuracy()));

                    Coordinate _newLocation = new Coordinate(loc);

                    double distance = _newLocation.distanceInMeters(settings.getLastTrackLocation());
                    // Milliseconds since the last stored track point; setTrackTime below resets
                    // the start.
                    long _trackTime = System.currentTimeMillis() - settings.getTrackTime();

                    F.gpsLog(ctx, "distance: " +  String.valueOf(distance));

                    // store a track point after 10 m of movement or 30 s
                    if ((distance > 10.) || (_trackTime > 30000)) {
                        TrackDB track = new TrackDB(ctx);
                        track.insertTrack(_newLocation);
                        // Position and time are reset together so the next point is measured from
                        // this one.
                        settings.setLastTrackLocation(new Coordinate(loc));
                        settings.setTrackTime();
                        F.gpsLog(ctx, "added to track");
                    }
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        F.gpsLog(ctx, "onProviderDisabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        F.gpsLog(ctx, "onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        F.gpsLog(ctx, "onStatusChanged " + provider + ": " + String.valueOf(status));
    }

    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // The fused client may deliver a batch of several fixes; each is handled in list order
            // through the same path.
            List<Location> locs = locationResult.getLocations();
            if (locs.size() > 0) {
                for (Location l : locs) {
                    onLocationChanged(l);
                }
            }
        }
    };

    /**
     * Rejects invalid fixes and fixes whose accuracy exceeds the max deviation setting, and
     * accepts any fix when no previous one exists. It then accepts when at least 10 s have passed,
     * and otherwise compares accuracies. On every accepting path except the null one it also
     * stores the fix in settings.
     */
    private boolean isBetterLocation(Coordinate newLocation, Coordinate currentLocation) {
        F.gpsLog(ctx, "\n\n**START TEST**");

        F.gpsLog(ctx, "newLocation: " + newLocation.getLatitude() + ", " + newLocation.getLongitude() + ", " + newLocation.getAccuracy() + ", " + newLocation.getProvider());

        if (!newLocation.isValid(ctx)) {
            F.gpsLog(ctx, "isBetterLocation: newLocation not valid");
            return false;
        }

        if (newLocation.getAccuracy() > settings.getMaxDeviation()) {
            F.gpsLog(ctx, "isBetterLocation: newLocation not accurate enough, " + newLocation.getAccuracy() + ">" + settings.getMaxDeviation());
            return false;
        }

        if (currentLocation == null)
            return true;

        // Check whether the new location fix is newer or older
        long timeDelta = SystemClock.elapsedRealtimeNanos() - settings.getGpsTime();
        boolean isNewer = timeDelta > 0;
        boolean isSignificantlyNewer = timeDelta >= 10000000000L;
        if (isSignificantlyNewer) {
            F.gpsLog(ctx, "isSignificantlyNewer: " + timeDelta);
            F.gpsLog(ctx, "==BETTER==\n");
            settings.setGpsLocation(newLocation);
            return true;
        }

        // Check whether the new location fix is more or less accurate
        int accuracy = (int) newLocation.getAccuracy();
        F.gpsLog(ctx, "accuracy=" + String.valueOf(accuracy));
        // A missing or zero accuracy counts as 99999 m, so such a fix never wins on accuracy. The
        // int cast truncates, so 12.9 m becomes 12.
        if (!newLocation.hasAccuracy() || (accuracy == 0))
            accuracy = 99999;
        int currentAccuracy = (int) currentLocation.getAccuracy();
        F.gpsLog(ctx, "currentAccuracy=" + String.valueOf(currentAccuracy));
        if (!currentLocation.hasAccuracy() || (currentAccuracy == 0))
            currentAccuracy = 99999;
        // Example: new 5 m against current 99999 is more accurate and is accepted. 12 against 12
        // is neither, so it is accepted only when isNewer holds.
        boolean isLessAccurate = accuracy - currentAccuracy > 0;
        boolean isMoreAccurate = accuracy - currentAccuracy < 0;

        if (isMoreAccurate) {
            F.gpsLog(ctx, "isMoreAccurate");
            F.gpsLog(ctx, "==BETTER==\n");
            settings.setGpsLocation(newLocation);
            return true;
        } else if (isNewer && !isLessAccurate) {
            F.gpsLog(ctx, "isNewer && !isLessAccurate");
            F.gpsLog(ctx, "==BETTER==\n");
            settings.setGpsLocation(newLocation);
            return true;
        }

        F.gpsLog(ctx, "end of isBetterLocation");
        F.gpsLog(ctx, "==WORSE==\n");
        return false;
    }

    /**
     * Only logs the received int extra, -1 when it is absent. As an inner class it needs an
     * instance of this service and logs through its ctx.
     */
    public class ImageChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int code = intent.getIntExtra("Notification Code", -1);
            F.gpsLog(ctx, "received: " + code);
        }
    }
}
