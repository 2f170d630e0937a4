package org.iu.gps;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses NMEA-0183 sentences (GGA, RMC, GSA, VTG, and the receiver's error estimate PGRME with
 * HPE/VPE/EPE, plus its model from PGRMT) into a GPSInfo. A sentence must carry a correct
 * checksum; anything else is skipped. The ages of the values are kept as receive times and
 * turned into seconds by getGPSInfo.
 */
public class NMEA {

	public static final int NEVER = 9999;

	private final GPSInfo info = new GPSInfo();
	/** Time in ms each value was last set, by field name. */
	private final Map<String, Long> seen = new HashMap<String, Long>();

	/** Marks every value of gpsInfo as never received. */
	public static void infiniteAge(GPSInfo gpsInfo) {
		for (Field f : GPSInfo.class.getFields())
			if (f.getName().endsWith("Age"))
				try {
					f.setInt(gpsInfo, NEVER);
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
	}

	/** True when line is "$...*hh" and hh is the XOR of the characters between '$' and '*'. */
	static boolean checksumOK(String line) {
		int star = line.lastIndexOf('*');
		if (!line.startsWith("$") || star < 0 || star + 3 != line.length())
			return false;
		int sum = 0;
		for (int i = 1; i < star; i++)
			sum ^= line.charAt(i);
		try {
			return sum == Integer.parseInt(line.substring(star + 1), 16);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The UTC time field of a GGA or RMC sentence, or null. A change of it marks a new fix, which
	 * the driver uses to pace recorded data.
	 */
	static String fixTime(String line) {
		if (line.length() < 7 || !(line.startsWith("GGA", 3) || line.startsWith("RMC", 3)))
			return null;
		int c = line.indexOf(',');
		int d = line.indexOf(',', c + 1);
		return d > c ? line.substring(c + 1, d) : null;
	}

	/** Parses one line. Returns true if it was a valid, known sentence that updated the info. */
	public synchronized boolean parse(String line) {
		line = line.trim();
		if (!checksumOK(line))
			return false;
		NMEATokenizer tok = new NMEATokenizer(line.substring(1));
		java.util.List<String> v = new java.util.ArrayList<String>();
		while (tok.hasMoreTokens())
			v.add(tok.nextToken());
		String[] f = v.toArray(new String[0]);
		String id = f[0];
		String type = id.startsWith("P") ? id : id.substring(Math.max(0, id.length() - 3));
		long now = System.currentTimeMillis();
		try {
			if (type.equals("GGA") && f.length > 8) {
				if (num(f[6]) == 0) return true; // no fix
				position(f[2], f[3], f[4], f[5], now);
				if (f[8].length() > 0) set("horDilution", num(f[8]), now);
			} else if (type.equals("RMC") && f.length > 8) {
				if (!f[2].equals("A")) return true; // receiver warning: no valid fix
				position(f[3], f[4], f[5], f[6], now);
				if (f[7].length() > 0) set("speedOverGround", num(f[7]) * 1.852, now);
				if (f[8].length() > 0) set("courseOverGround", num(f[8]), now);
			} else if (type.equals("GSA") && f.length > 17) {
				if (num(f[2]) < 2) return true; // no fix
				if (f[16].length() > 0) set("horDilution", num(f[16]), now);
				if (f[17].length() > 0) set("verDilution", num(f[17]), now);
			} else if (type.equals("VTG") && f.length > 7) {
				if (f[1].length() > 0) set("courseOverGround", num(f[1]), now);
				if (f[7].length() > 0) set("speedOverGround", num(f[7]), now);
			} else if (type.equals("PGRME") && f.length > 5) {
				set("HPE", num(f[1]), now);
				set("VPE", num(f[3]), now);
				set("EPE", num(f[5]), now);
			} else if (type.equals("PGRMT") && f.length > 1) {
				info.GPSModel = f[1];
				seen.put("GPSModel", now);
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/** A copy of the current values, with ages in whole seconds (9999 = never). */
	public synchronized GPSInfo getGPSInfo() {
		GPSInfo g = info.copy();
		long now = System.currentTimeMillis();
		for (Field f : GPSInfo.class.getFields())
			if (f.getName().endsWith("Age"))
				try {
					Long t = seen.get(f.getName().substring(0, f.getName().length() - 3));
					f.setInt(g, t == null ? NEVER : (int) Math.min(NEVER, (now - t) / 1000));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
		return g;
	}

	private void position(String lat, String ns, String lon, String ew, long now) {
		double la = degrees(lat, 2), lo = degrees(lon, 3);
		if (ns.equals("S")) la = -la;
		if (ew.equals("W")) lo = -lo;
		XY gk = COORD.convertToGK(la, lo);
		set("latitude", la, now);
		set("longitude", lo, now);
		set("X", gk.x, now);
		set("Y", gk.y, now);
	}

	/** "4916.45" with 2 degree digits is 49 deg 16.45 min. */
	private static double degrees(String s, int degDigits) {
		if (s.length() <= degDigits) throw new NumberFormatException(s);
		return Integer.parseInt(s.substring(0, degDigits)) + Double.parseDouble(s.substring(degDigits)) / 60;
	}

	private static double num(String s) {
		return Double.parseDouble(s);
	}

	private void set(String name, double value, long now) {
		try {
			GPSInfo.class.getField(name).setDouble(info, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		seen.put(name, now);
	}
}
