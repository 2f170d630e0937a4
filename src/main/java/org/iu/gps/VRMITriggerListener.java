package org.iu.gps;

/** Receives the triggers a VRMI fires. */
public interface VRMITriggerListener {
	void trigger(TriggerInfo tinfo, GPSInfo gpsInfo);
}
