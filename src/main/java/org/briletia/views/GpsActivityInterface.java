/*
 * Callback that GpsActivity subclasses implement to react when a new, valid GPS fix is read.
 */
package org.briletia.views;

public interface GpsActivityInterface {
    void handleGpsChanged();
}
