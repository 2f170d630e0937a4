/*
 * Base activity that keeps the location service running while GPS is in use, and polls the stored
 * GPS fix about once a second to tell subclasses of changes. onCreate builds the shared service
 * intent once. onStart starts the foreground service when useGps or transect mode is on, then
 * begins polling. onStop halts the polling, and onDestroy stops the service only when neither flag
 * is set. Subclasses implement handleGpsChanged and read currentLocation, which each tick replaces
 * with the value from Settings.
 */
package org.briletia.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.briletia.classes.Coordinate;
import org.briletia.services.MyLocationService;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public abstract class GpsActivity extends MyActivity implements GpsActivityInterface {

    /**
     * Static, so one intent is built and then shared by every GpsActivity instance.
     */
    protected static Intent locationIntent;
    protected Coordinate currentLocation = new Coordinate();
    private boolean stopTimer = false;
    private final Handler taskHandler = new Handler();
    private final Coordinate previousLocation = new Coordinate();
    protected boolean useGps = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        F.debugLog(ctx, "GpsActivity onCreate");
        super.onCreate(savedInstanceState);
        settings = new Settings(ctx);
        if (locationIntent == null) {
            locationIntent = new Intent(ctx, MyLocationService.class);
        }
    }

    @Override
    public void onStart() {
        F.debugLog(ctx, "GpsActivity onStart", useGps ? "Y" : "N");
        super.onStart();
        checkIfEnableLocationListener();
        setLocationSearchTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling restarts in onStart.
        stopTimer = true;
        // Clearing the queue drops the pending tick at once instead of waiting for it to run and
        // see stopTimer.
        taskHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer = true;
        checkIfDisableLocationListener();
    }

    public void handleTrackChanged() {
    }

    protected Coordinate getGpsLocation() {
        return settings.getGpsLocation();
    }

    protected void checkIfEnableLocationListener() {
        // Transect mode keeps the service on even in activities where useGps is false.
        if (useGps || settings.getDoTransect()) {
            F.debugLog(ctx, "GpsActivity startForegroundService");
            startForegroundService(locationIntent);
        }
    }

    private void delayedStartService() {
        Runnable startService = () -> {
            F.debugLog(ctx, "GpsActivity start delayed service");
            startService(locationIntent);
        };
        taskHandler.postDelayed(startService, 1000);
    }

    protected void checkIfDisableLocationListener() {
        //is there a location update listener active?
        if (!useGps && !settings.getDoTransect()) {
            F.debugLog(ctx, "GpsActivity stopService");
            stopService(locationIntent);
        }
    }

    private void setLocationSearchTimer() {
        // Reset here because onStop set it to true; without this, a restart after onStop would
        // post a tick that exits immediately.
        stopTimer = false;
        Runnable runnable = new Runnable() {
            public void run() {
                if (!stopTimer) {
                    currentLocation = settings.getGpsLocation();
                    // handleGpsChanged fires only for a non-null, valid fix that differs from
                    // previousLocation, or when previousLocation itself is not valid.
                    if (currentLocation != null &&
                            (!previousLocation.isValid(ctx) || !previousLocation.equals(currentLocation)) &&
                            currentLocation.isValid(ctx)) {
                        handleGpsChanged();
                    }
                }
                //run again every second
                if (!stopTimer) {
                    taskHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first check comes after 500 ms, then one every 1000 ms while stopTimer stays false.
        taskHandler.postDelayed(runnable, 500);
    }

    @Override
    public abstract void handleGpsChanged();

}
