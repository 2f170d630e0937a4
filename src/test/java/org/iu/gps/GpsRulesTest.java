/*
 * JUnit tests of the GPS rules. NMEA sentences built with a valid checksum are fed to NMEA.parse,
 * and the snapshot from getGPSInfo is checked for its values and ages. COORD's conversions are
 * checked by round trips and by known values in zone 3, and VRMI.pointInPoly is checked against a
 * square and a triangle. VRMI triggers are tested by moving a GPSDriver's simulated position and
 * recording which triggers a listener receives. Only the trigger test depends on call order, since
 * each setSimulationInfo call there is one step of a path.
 */
package org.iu.gps;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules: sentences and checksums, coordinates, trigger conditions. */
public class GpsRulesTest {

	/**
	 * Wraps a body as an NMEA sentence. The checksum is the XOR of every body character, outside
	 * '$' and '*', written as two uppercase hex digits after '*'; for body "A" (0x41) the result
	 * is "$A*41".
	 */
	static String sentence(String body) {
		int s = 0;
		for (char c : body.toCharArray()) s ^= c;
		return "$" + body + String.format("*%02X", s);
	}

	@Test
	public void checksums() {
		String ok = sentence("PGRME,6.1,M,8.4,M,10.4,M");
		assertTrue(NMEA.checksumOK(ok));
		// Lowercasing and then restoring the upper-case text leaves only the hex digits after '*'
		// in lowercase, so checksumOK must accept lowercase hex.
		assertTrue(NMEA.checksumOK(ok.toLowerCase().replace("$pgrme", "$PGRME").replace(",m", ",M")));
		// Changing one body character while keeping the old checksum must fail, as must a sentence
		// without '*', one without the leading '$', and the empty string.
		assertFalse(NMEA.checksumOK(ok.replace("6.1", "6.2")));
		assertFalse(NMEA.checksumOK(ok.substring(0, ok.indexOf('*'))));
		assertFalse(NMEA.checksumOK(ok.substring(1)));
		assertFalse(NMEA.checksumOK(""));
	}

	@Test
	public void sentencesSetTheirValuesAndAges() {
		NMEA n = new NMEA();
		GPSInfo fresh = n.getGPSInfo();
		// Before any sentence is parsed, the ages read NMEA.NEVER.
		assertEquals(NMEA.NEVER, fresh.latitudeAge);
		assertEquals(NMEA.NEVER, fresh.EPEAge);
		assertTrue(n.parse(sentence("GPGGA,120000,3345.5000,S,07030.0000,W,1,07,1.5,112.0,M,47.9,M,,")));
		assertTrue(n.parse(sentence("GPRMC,120000,A,3345.5000,S,07030.0000,W,10.0,271.5,150603,,")));
		assertTrue(n.parse(sentence("GPGSA,A,3,03,06,09,,,,,,,,,,2.1,1.3,1.8")));
		assertTrue(n.parse(sentence("PGRME,6.1,M,8.4,M,10.4,M")));
		GPSInfo g = n.getGPSInfo();
		// Field 3345.5000,S is 33 degrees plus 45.5 minutes, negative for south, about -33.7583;
		// 07030.0000,W likewise gives -(70 + 30/60) = -70.5.
		assertEquals(-(33 + 45.5 / 60), g.latitude, 1e-12);
		assertEquals(-70.5, g.longitude, 1e-12);
		// RMC speed 10.0 knots times 1.852 gives 18.52 km/h.
		assertEquals(18.52, g.speedOverGround, 1e-9); // knots to km/h
		assertEquals(271.5, g.courseOverGround, 0);
		// The last three GSA fields are 2.1, 1.3 and 1.8; the dilutions asserted here are the
		// second and third.
		assertEquals(1.3, g.horDilution, 0);
		assertEquals(1.8, g.verDilution, 0);
		// Of the PGRME values 6.1, 8.4 and 10.4, VPE takes the second.
		assertEquals(8.4, g.VPE, 0);
		// Ages are 0 straight after the sentence that set them; GPSModelAge stays NEVER because
		// none of these four sentences sets it.
		assertEquals(0, g.latitudeAge);
		assertEquals(0, g.HPEAge);
		assertEquals(NMEA.NEVER, g.GPSModelAge);
		assertTrue(n.parse(sentence("GPVTG,90.0,T,89.4,M,5.0,N,9.3,K,A")));
		// VTG's K field (9.3) is taken as km/h without conversion and replaces the 18.52 from RMC,
		// and its first field replaces the course.
		assertEquals(9.3, n.getGPSInfo().speedOverGround, 0);
		assertEquals(90.0, n.getGPSInfo().courseOverGround, 0);
		// infiniteAge resets the ages of the snapshot it is given, here the earlier g.
		NMEA.infiniteAge(g);
		assertEquals(NMEA.NEVER, g.courseOverGroundAge);
	}

	@Test
	public void sentencesWithoutAFixLeaveThePositionAlone() {
		NMEA n = new NMEA();
		// Fix quality 0 in GGA and status V in RMC still count as parsed sentences, but the
		// position age stays NEVER.
		assertTrue(n.parse(sentence("GPGGA,120000,4913.0000,N,00837.0000,E,0,00,,,M,,M,,")));
		assertTrue(n.parse(sentence("GPRMC,120000,V,4913.0000,N,00837.0000,E,,,150603,,")));
		assertEquals(NMEA.NEVER, n.getGPSInfo().latitudeAge);
		// A latitude field of just 49 makes parse return false, as does an unknown sentence type.
		assertFalse(n.parse(sentence("GPGGA,120000,49,N,00837.0000,E,1,07,1.2,,M,,M,,")));
		assertFalse(n.parse(sentence("GPXYZ,1,2,3")));
		assertEquals(NMEA.NEVER, n.getGPSInfo().latitudeAge);
	}

	@Test
	public void coordinatesRoundTripInZone3() {
		// A grid of 17 latitudes by 13 longitudes; both steps are exact in binary, so the end
		// values 55 and 10.5 are reached.
		for (double lat = 47; lat <= 55; lat += 0.5)
			for (double lon = 7.5; lon <= 10.5; lon += 0.25) {
				XY gk = COORD.convertToGK(lat, lon);
				// The millions of the first coordinate give the zone, which is 3 for every point
				// of the grid.
				assertEquals(3, (int) (gk.x / 1e6));
				XY ll = COORD.convertToLL(gk.x, gk.y);
				assertEquals(lat, ll.x, 1e-5);
				assertEquals(lon, ll.y, 1e-5);
				// convertToGaussKrueger on the back-converted point must land within 0.01 of
				// convertToGK's result.
				XY gk2 = COORD.convertToGaussKrueger(ll.x, ll.y);
				assertEquals(gk.x, gk2.x, 0.01);
				assertEquals(gk.y, gk2.y, 0.01);
			}
	}

	@Test
	public void gaussKruegerZoneMaths() {
		// On the zone's central meridian, 9 degrees for zone 3, the first value is 3 * 1e6 +
		// 500000 = 3500000, and at the equator the second value is 0.
		XY o = COORD.toTM(0, 9, 3);
		assertEquals(3500000, o.x, 1e-6);
		assertEquals(0, o.y, 1e-6);
		XY a = COORD.toTM(49, 9, 3), b = COORD.toTM(49 + 1 / 60.0, 9, 3);
		assertEquals(3500000, a.x, 1e-6);
		// One arc minute of latitude at 49 degrees is about 1853.5 along the meridian, checked
		// with a tolerance of 1.
		assertEquals(1853.5, b.y - a.y, 1.0); // a minute of latitude on the meridian
		XY e = COORD.toTM(49, 10, 3); // east of the central meridian: about 73 km
		// One degree of longitude is about 111.3 km times cos 49 (about 0.656), roughly 73 km, so
		// the offset from 3500000 is checked to within 200.
		assertEquals(73100, e.x - 3500000, 200);
		assertEquals("WGS 84", COORD.gDatum[0].name);
	}

	@Test
	public void pointInPolygon() {
		double[][] square = { { 1, 1 }, { 3, 1 }, { 3, 3 }, { 1, 3 } };
		// (2, 2) is inside the 1..3 square, and (4, 2) lies to the right of it.
		assertTrue(VRMI.pointInPoly(square, new double[] { 2, 2 }));
		assertFalse(VRMI.pointInPoly(square, new double[] { 4, 2 }));
		double[][] triangle = { { 1, 1 }, { 5, 1 }, { 1, 5 } };
		assertTrue(VRMI.pointInPoly(triangle, new double[] { 2, 2 }));
		// The hypotenuse is x + y = 6; (4, 4) gives 8, so it lies outside the triangle though
		// within the 1..5 bounding box.
		assertFalse(VRMI.pointInPoly(triangle, new double[] { 4, 4 })); // inside the box only
	}

	/**
	 * Builds a GPSInfo with only X and Y set; every other field keeps its default.
	 */
	static GPSInfo at(double x, double y) {
		GPSInfo g = new GPSInfo();
		g.X = x;
		g.Y = y;
		return g;
	}

	@Test
	public void triggerConditions() throws Exception {
		GPSDriver d = new GPSDriver();
		d.setSimulationInfo(at(100, 100));
		VRMI v = new VRMI(d);
		final List<TriggerInfo> fired = new ArrayList<TriggerInfo>();
		VRMITriggerListener l = new VRMITriggerListener() {
			public void trigger(TriggerInfo t, GPSInfo g) {
				fired.add(t);
			}
		};
		int dist = v.addDistanceTrigger(l, false, 100, 60000);
		int enterOnly = v.addRegionTrigger(l, true, new double[][] { { 170, 170 }, { 270, 170 }, { 270, 270 }, { 170, 270 } }, true, false);
		int periodic = v.addPeriodicTrigger(l, true, 60000);
		// (160, 179) is sqrt(60² + 79²) ≈ 99.2 from (100, 100), still short of the 100 the
		// distance trigger needs.
		d.setSimulationInfo(at(160, 179)); // 99 away, outside
		assertTrue(fired.isEmpty());
		// sqrt(60² + 80²) is exactly 100, so the distance trigger fires at equality.
		d.setSimulationInfo(at(160, 180)); // 100 away: distance fires once and is removed
		d.setSimulationInfo(at(200, 200)); // enters
		d.setSimulationInfo(at(300, 300)); // leaves: exit is not wanted, so the state stays "inside"
		d.setSimulationInfo(at(200, 200)); // and coming back is no new entry
		// Two calls so far, the distance trigger and then the region entry; the exit and the
		// re-entry added nothing.
		assertEquals(2, fired.size());
		assertEquals(dist, fired.get(0).id);
		assertEquals(enterOnly, fired.get(1).id);
		((TimeTriggerInfo) v.triggers.get(1)).t -= 60001; // the period has passed
		// With the distance trigger removed, triggers.get(1) is the periodic one, whose t was
		// lowered by more than its 60000 period above, so this move fires it.
		d.setSimulationInfo(at(200, 201));
		assertEquals(periodic, fired.get(2).id);
		int near = v.addDistanceTrigger(l, false, 10, 60000); // two one-shot triggers met by the same move
		int leave = v.addRegionTrigger(l, false, new double[][] { { 170, 170 }, { 270, 170 }, { 270, 270 }, { 170, 270 } }, false, true);
		// (300, 300) is sqrt(100² + 99²) ≈ 140.7 from the last position (200, 201), well over 10.
		d.setSimulationInfo(at(300, 300)); // 140 away and outside: both fire
		assertEquals(5, fired.size());
		// Both one-shot triggers arrive in the order they were added.
		assertEquals(List.of(near, leave), List.of(fired.get(3).id, fired.get(4).id));
		v.destroy();
	}
}
