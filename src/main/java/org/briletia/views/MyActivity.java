/*
 * Base activity for the app. onCreate captures the context and intent extras, loads Settings,
 * opens the six database helpers, applies a Holo theme and locks orientation, sets the UI language
 * and title, and can hold a wake lock. Subclasses must change lockOrientation or screenAlwaysOn
 * before super.onCreate runs, e.g. in a field initializer. checkIsOnline runs a network probe on a
 * background thread and posts the result, 1, 2 or 3, to a main-looper handler that calls
 * onIsOnlineResult. By default that shows a toast and finishes the activity for any result but 3.
 */
package org.briletia.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.database.LanguageDB;
import org.briletia.database.LookupDB;
import org.briletia.database.ObservationDB;
import org.briletia.database.PoiDB;
import org.briletia.database.RegionDB;
import org.briletia.database.TrackDB;
import org.briletia.settings.Settings;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.utilities.F;

public class MyActivity extends Activity implements MyActivityInterface {

    public Context ctx;
    public Activity act;
    public Settings settings;
    public Bundle bundle;
    /**
     * Tag that lets classHandler pick out online-check results from other messages.
     */
    protected final int WHAT_CHECK_ONLINE = 999;
    protected LanguageDB languageDB;
    protected LookupDB lookupDB;
    protected ObservationDB observationDB;
    protected PoiDB poiDB;
    protected RegionDB regionDB;
    protected TrackDB trackDB;
    protected boolean lockOrientation = true;
    protected boolean screenAlwaysOn = false;
    protected PowerManager.WakeLock wakeLock = null;

    /**
     * Runs on a worker thread because getNetworkStatus does blocking downloads and waits; only the
     * int result crosses to the main thread.
     */
    private final Runnable checkOnlineThread = new Runnable() {
        @Override
        public void run() {
            int onlineValue = getNetworkStatus();
            Message message = new Message();
            message.obj = onlineValue;
            message.what = WHAT_CHECK_ONLINE;
            // Passing the result through the main-looper handler makes onIsOnlineResult run on the
            // UI thread, where toasts and finish are allowed.
            classHandler.sendMessage(message);
        }
    };

    private final Handler classHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == WHAT_CHECK_ONLINE) {
                // obj holds the boxed Integer set in checkOnlineThread, so this unboxing cast
                // matches.
                int onlineValue = (int) message.obj;
                onIsOnlineResult(onlineValue);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        act = this;
        bundle = this.getIntent().getExtras();
        settings = new Settings(this);
        openDBs();
        // setTheme runs here before the subclass continues its onCreate, so layouts it inflates
        // afterwards use this theme.
        setThemeAndOrientation();
        setLanguage(true);

        NavDrawer.setActionBarNoSwipe(this);

        if (screenAlwaysOn) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrileTia::MyWakelockTag");
                // A partial wake lock keeps the CPU awake, not the screen. Its timeout frees it
                // after one hour, onStop releases it earlier if still held, and the window flag
                // below keeps the screen on.
                wakeLock.acquire(60 * 60 * 1000L /*one hour*/);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so a language changed elsewhere takes effect on return; the
        // title is set only in onCreate.
        setLanguage(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    public void openDBs() {
        languageDB = new LanguageDB(ctx);
        lookupDB = new LookupDB(ctx);
        observationDB = new ObservationDB(ctx);
        poiDB = new PoiDB(ctx);
        regionDB = new RegionDB(ctx);
        trackDB = new TrackDB(ctx);
    }

    // -------------------------------------- Language -------------------------------------

    private void setLanguage(boolean showInTitle) {
        // The language code from settings replaces the process-wide default locale as well as this
        // activity's resource configuration.
        Locale locale = new Locale(settings.getUIlang());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        if (showInTitle) {
            String className = this.getClass().getName();
            PackageManager pm = getPackageManager();
            ComponentName componentName = new ComponentName(ctx.getPackageName(), className);
            try {
                ActivityInfo activityInfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
                int res = activityInfo.labelRes;
                // labelRes is 0 when the activity declares no label resource, and then the title
                // is left as it is.
                if (res > 0) {
                    setTitle(activityInfo.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                F.debugLog(ctx, "setLanguage", e);

            }
        }
    }

    // ---------------------------------------- Theme ----------------------------------------

    private void setThemeAndOrientation() {
        try {
            // The theme id is read by reflection; any failure is logged and skips both theme
            // selection and orientation locking.
            Method method = ContextThemeWrapper.class.getMethod("getThemeResId");
            method.setAccessible(true);
            int themeResId = F.toIntSafe(method.invoke(this));
            // Activities declared with CustomDialogTheme get a Holo dialog theme and a free
            // orientation; all others get a full Holo theme and may be locked.
            if (themeResId == R.style.CustomDialogTheme) {
                setThemeDialog();
            } else {
                setThemeActivity();
                lockOrientation();
            }
        } catch (Exception e) {
            F.debugLog(this, "Failed to get theme resource ID", e);
        }
    }

    private void setThemeActivity() {
        if (settings.darkThemeSelected()) {
            setTheme(android.R.style.Theme_Holo);
        } else {
            setTheme(android.R.style.Theme_Holo_Light);
        }
    }

    private void setThemeDialog() {
        if (settings.darkThemeSelected()) {
            setTheme(android.R.style.Theme_Holo_Dialog);
        } else {
            setTheme(android.R.style.Theme_Holo_Light_Dialog);
        }
    }

    // ---------------------------- Check for device Internet --------------------------------

    public void checkIsOnline() {
        new Thread(checkOnlineThread).start();
    }

    private int getNetworkStatus() {
        // returns 1 = no network, 2 = network but no Internet access, 3 = everything ok
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 1;
        } else {
            NetworkInfo binfo = connectivityManager.getActiveNetworkInfo();
            // A missing ConnectivityManager, no active network and a network that is not connected
            // all return 1.
            boolean isConnected = (binfo != null) && binfo.isConnected();
            if (!isConnected) {
                return 1;
            }

            // check for connection to obs server

            InternetClass ic = new InternetClass(ctx);
            for (int i = 0; i < 5; i++) {
                // Up to five ping attempts, with F.wait(500) between them; only the exact reply
                // "pong" with its quotes counts as online, otherwise the result is 2.
                if (ic.downloadTextFile(Constants.server(Constants.URL_PING)).equals("\"pong\"")) {
                    return 3;
                }
                F.wait(500);
            }
            return 2;
        }
    }

    @Override
    public void onIsOnlineResult(int isOnline) {
        // Result 3 matches no case, so an online check ends the activity only when it fails.
        switch (isOnline) {
            case 1:
                ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 2:
                ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    // ----------------------------- Lock the orientation --------------------------

    private void lockOrientation() {
        if (lockOrientation) {
            // lock the orientation of the device (landscape, portrait);
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }

}
