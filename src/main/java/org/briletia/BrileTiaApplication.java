/*
 * Application class whose start-up only runs the multidex base class's own onCreate.
 */
package org.briletia;

import androidx.multidex.MultiDexApplication;

public class BrileTiaApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
