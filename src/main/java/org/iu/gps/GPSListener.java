package org.iu.gps;

/** Receives every position update a GPSDriver makes. */
public interface GPSListener {
	void gpsEvent(GPSInfo gpsInfo);
}
