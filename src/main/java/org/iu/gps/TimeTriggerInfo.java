package org.iu.gps;

public class TimeTriggerInfo extends TriggerInfo {
	/**
	 * Time of the last firing in milliseconds; dt is in milliseconds too.
	 */
	public long t; // time
	public long dt; // time interval;
	/**
	 * A value of zero or less disables the distance check.
	 */
	public double distance; // distance
	public double fromx, fromy; // starting coordinates for distance 
}
