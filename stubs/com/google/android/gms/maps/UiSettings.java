/* Stand-in (see GoogleMap): the view draws no controls of its own. */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) { }
}
