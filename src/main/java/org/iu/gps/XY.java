package org.iu.gps;

/** A coordinate pair: Gauss-Krueger easting/northing, or latitude/longitude in degrees. */
public class XY {
	public double x, y;

	public XY(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
