package org.briletia.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services are not installed here, so their availability check (F.checkPlayServices) fails; the map
 * stand-in (stubs/) needs none. Use with @Config(shadows = ShadowPlayServices.class,
 * instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight").
 */
@Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
public class ShadowPlayServices {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
