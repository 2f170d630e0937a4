package org.iu.gps;

/**
 * Coordinate conversions between the receiver's latitude/longitude (on gpsDatum, WGS 84 unless
 * another is chosen) and Gauss-Krueger coordinates on the Potsdam datum (Bessel ellipsoid), which
 * is what the program's own coordinates use. X is the easting with the zone number in front
 * (zone 3: 3500000 at 9 deg E), Y the northing. XY results of convertToLL hold latitude in x and
 * longitude in y.
 */
public class COORD {

	/** A geodetic datum: its ellipsoid and the shift of its centre to WGS 84, in meters. */
	public static class Datum {
		public final String name;
		public final double a, invF, dx, dy, dz;

		Datum(String name, double a, double invF, double dx, double dy, double dz) {
			this.name = name;
			this.a = a;
			this.invF = invF;
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
		}
	}

	static final double BESSEL_A = 6377397.155, BESSEL_INVF = 299.1528128;

	/** Known datums; index 0 is WGS 84, index 1 the Gauss-Krueger datum. */
	public static final Datum[] gDatum = {
		new Datum("WGS 84", 6378137.0, 298.257223563, 0, 0, 0),
		new Datum("Potsdam (DHDN), Germany", BESSEL_A, BESSEL_INVF, 586, 87, 409),
		new Datum("European 1950, mean", 6378388.0, 297.0, -87, -98, -121),
		new Datum("North American 1927, CONUS", 6378206.4, 294.9786982, -8, 160, 176),
		new Datum("Ordnance Survey GB 1936", 6377563.396, 299.3249646, 375, -111, 431),
		new Datum("Tokyo", BESSEL_A, BESSEL_INVF, -148, 507, 685),
	};

	/** The datum the receiver's positions are taken in; MapView's datum menu sets it. */
	public static Datum gpsDatum = gDatum[0];

	static final int ZONE = 3;

	public static XY convertToGK(double lat, double lon) {
		return convertToGaussKrueger(lat, lon);
	}

	public static XY convertToLL(double x, double y) {
		return convertToLatLong(x, y);
	}

	/** Degrees on gpsDatum to Gauss-Krueger zone 3 meters on the Potsdam datum. */
	public static XY convertToGaussKrueger(double lat, double lon) {
		double[] ll = shift(lat, lon, gpsDatum, gDatum[1]);
		return toTM(ll[0], ll[1], ZONE);
	}

	/** Gauss-Krueger meters (zone taken from the easting's millions) to degrees on gpsDatum. */
	public static XY convertToLatLong(double x, double y) {
		XY ll = fromTM(x, y, (int) Math.floor(x / 1e6));
		double[] w = shift(ll.x, ll.y, gDatum[1], gpsDatum);
		return new XY(w[0], w[1]);
	}

	/** Moves a point from one datum to another through earth-centred coordinates. */
	static double[] shift(double lat, double lon, Datum from, Datum to) {
		double f = 1 / from.invF, e2 = f * (2 - f);
		double p = Math.toRadians(lat), l = Math.toRadians(lon);
		double n = from.a / Math.sqrt(1 - e2 * Math.sin(p) * Math.sin(p));
		double x = n * Math.cos(p) * Math.cos(l) + from.dx - to.dx;
		double y = n * Math.cos(p) * Math.sin(l) + from.dy - to.dy;
		double z = n * (1 - e2) * Math.sin(p) + from.dz - to.dz;
		f = 1 / to.invF;
		e2 = f * (2 - f);
		double r = Math.hypot(x, y), phi = Math.atan2(z, r * (1 - e2));
		for (int i = 0; i < 10; i++) {
			double nn = to.a / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
			phi = Math.atan2(z + e2 * nn * Math.sin(phi), r);
		}
		return new double[] { Math.toDegrees(phi), Math.toDegrees(Math.atan2(y, x)) };
	}

	// Krueger series of the transverse Mercator projection on the Bessel ellipsoid, scale 1.
	private static final double N = 1 / (2 * BESSEL_INVF - 1);
	private static final double A = BESSEL_A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
	private static final double[] ALPHA = {
		N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16, 13 * N * N / 48 - 3 * N * N * N / 5, 61 * N * N * N / 240 };
	private static final double[] BETA = {
		N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96, N * N / 48 + N * N * N / 15, 17 * N * N * N / 480 };
	private static final double[] DELTA = {
		2 * N - 2 * N * N / 3 - 2 * N * N * N, 7 * N * N / 3 - 8 * N * N * N / 5, 56 * N * N * N / 15 };

	static XY toTM(double lat, double lon, int zone) {
		double p = Math.toRadians(lat), dl = Math.toRadians(lon - 3 * zone);
		double c = 2 * Math.sqrt(N) / (1 + N);
		double t = Math.sinh(atanh(Math.sin(p)) - c * atanh(c * Math.sin(p)));
		double xi = Math.atan2(t, Math.cos(dl)), eta = atanh(Math.sin(dl) / Math.sqrt(1 + t * t));
		double e = eta, n = xi;
		for (int j = 1; j <= 3; j++) {
			e += ALPHA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			n += ALPHA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		return new XY(zone * 1e6 + 500000 + A * e, A * n);
	}

	static XY fromTM(double x, double y, int zone) {
		double xi = y / A, eta = (x - zone * 1e6 - 500000) / A;
		double xs = xi, es = eta;
		for (int j = 1; j <= 3; j++) {
			xs -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			es -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double chi = Math.asin(Math.sin(xs) / Math.cosh(es)), p = chi;
		for (int j = 1; j <= 3; j++)
			p += DELTA[j - 1] * Math.sin(2 * j * chi);
		return new XY(Math.toDegrees(p), 3 * zone + Math.toDegrees(Math.atan2(Math.sinh(es), Math.cos(xs))));
	}

	private static double atanh(double v) {
		return 0.5 * Math.log((1 + v) / (1 - v));
	}
}
