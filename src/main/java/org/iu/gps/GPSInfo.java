package org.iu.gps;

import java.io.Serializable;

/**
 * One reading of the receiver. Each value has an age in seconds since it was last received;
 * 9999 means never (see NMEA.infiniteAge).
 */
public class GPSInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** WGS 84 degrees, north and east positive. */
	public double latitude, longitude;
	/** Gauss-Krueger easting and northing in meters (zone 3). */
	public double X, Y;
	/** Estimated horizontal, vertical and overall position error in meters. */
	public double HPE, VPE, EPE;
	/** Degrees true, and km/h. */
	public double courseOverGround, speedOverGround;
	public double horDilution, verDilution;
	public String GPSModel;

	public int latitudeAge, longitudeAge, XAge, YAge, HPEAge, VPEAge, EPEAge,
		courseOverGroundAge, speedOverGroundAge, horDilutionAge, verDilutionAge, GPSModelAge;

	GPSInfo copy() {
		try {
			return (GPSInfo) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "GPSInfo[lat=" + latitude + " lon=" + longitude + " X=" + X + " Y=" + Y
			+ " ages " + latitudeAge + "/" + longitudeAge + "]";
	}
}
