package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the watch activity of the wearable support library (not served here): a plain
 * Activity that keeps the ambient state; a run enters or leaves ambient mode by calling
 * onEnterAmbient / onExitAmbient itself.
 */
public class WearableActivity extends Activity {

    private boolean ambient;

    public void setAmbientEnabled() {
    }

    public boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = true;
    }

    public void onExitAmbient() {
        ambient = false;
    }

    public void onUpdateAmbient() {
    }
}
