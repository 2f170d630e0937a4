/*
 * Grows an axis-aligned box to cover added points. It tracks the largest latitude and smallest
 * longitude in `cTopLeft`, and the smallest latitude and largest longitude in `cBottomRight`.
 */
package org.briletia.classes;

public class BoundingBox {
	private Coordinate cTopLeft, cBottomRight;

	public BoundingBox() {
		this.cTopLeft = new Coordinate();
		this.cBottomRight = new Coordinate();
	}

	public double getLeft() {
		return this.cTopLeft.getLongitude();
	}

	public double getRight() {
		return this.cBottomRight.getLongitude();
	}

	public double getTop() {
		return this.cTopLeft.getLatitude();
	}

	public double getBottom() {
		return this.cBottomRight.getLatitude();
	}

	/**
	 * A corner that fails the grid-0 validity check is first replaced by the point itself. Then
	 * each bound widens only when the point lies outside it. Example: corners (52, 4) and (51, 5)
	 * with point (53, 6) give top 53 and right 6, while bottom and left stay 51 and 4.
	 */
	public void tryExtend(final double latitude, final double longitude) {
		if (!this.cTopLeft.isValid(0)) {
			this.cTopLeft = new Coordinate(latitude, longitude);
		}

		if (!this.cBottomRight.isValid(0)) {
			this.cBottomRight = new Coordinate(latitude, longitude);
		}

		double t = this.cTopLeft.getLatitude();
		double b = this.cBottomRight.getLatitude();
		double r = this.cBottomRight.getLongitude();
		double l = this.cTopLeft.getLongitude();

		if (latitude > t) {
			t = latitude;
		}

		if (latitude < b) {
			b = latitude;
		}

		if (longitude > r) {
			r = longitude;
		}

		if (longitude < l) {
			l = longitude;
		}

		this.cTopLeft = new Coordinate(t, l);
		this.cBottomRight = new Coordinate(b, r);
	}
}
