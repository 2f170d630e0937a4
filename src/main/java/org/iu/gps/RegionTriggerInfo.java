package org.iu.gps;

public class RegionTriggerInfo extends TriggerInfo {
	public double region[][];
	/**
	 * Last known state; it changes only when an enabled enter or exit fires.
	 */
	public boolean inside;
	public boolean enter; // call trigger for enter region events
	public boolean exit; // call trigger for exit region events
}
