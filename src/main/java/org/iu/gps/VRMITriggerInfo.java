/*
 * Plain record of a trigger id, a type code and GPS info, with three type constants.
 */
package org.iu.gps;

class VRMITriggerInfo {
	int id;
	int type;
	GPSInfo gpsInfo;
	final static int PERIODIC = 1;
	final static int DISTANCE = 2;
	final static int REGION = 3;
	
}
