/*
 * Holds a trigger's id, listener and persistence flag, and hands itself to that listener when
 * fired.
 */
package org.iu.gps;

public class TriggerInfo {

	public int id;
	public VRMITriggerListener receiver;
	public boolean persistant;

	public void trigger(GPSInfo gpsInfo){
		 receiver.trigger(this, gpsInfo);
	}	

}
