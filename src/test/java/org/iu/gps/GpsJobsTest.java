package org.iu.gps;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The program's jobs, run from the shipped gpsdata/ without a display (working dir = repo root). */
public class GpsJobsTest {

	static final String TRACK = "gpsdata/track.nmea";

	/** Collects the positions a driver reports. */
	static class Positions implements GPSListener {
		final List<double[]> got = new ArrayList<double[]>();

		public synchronized void gpsEvent(GPSInfo i) {
			if (i.latitudeAge != NMEA.NEVER) got.add(new double[] { i.latitude, i.longitude, i.X, i.Y });
		}

		synchronized int size() {
			return got.size();
		}
	}

	static void waitFor(GPSDriver d, Positions p, int n) throws InterruptedException {
		for (int i = 0; i < 500 && (n > 0 ? p.size() < n : d.isAlive()); i++)
			Thread.sleep(20);
	}

	@Test
	public void followsThePositionOfTheRecordedTrackFromTheConfiguredPort() throws Exception {
		GPSDriver.Configuration c = new GPSDriver.Configuration();
		Config.loadObject(Config.getConfigFilename("gps.cfg"), c);
		assertEquals(TRACK, c.port);
		GPSDriver d = new GPSDriver();
		d.pace = 0;
		Positions p = new Positions();
		d.addGPSListener(p);
		d.open(c);
		waitFor(d, p, 1000); // one pass is 154 fixes of 5 sentences; the file then starts over
		d.close();
		assertTrue(p.size() >= 1000);
		assertEquals(49.0 + 13.2965 / 60, p.got.get(0)[0], 1e-9);
		assertEquals(8.0 + 37.4207 / 60, p.got.get(0)[1], 1e-9);
		for (int i = 1; i < 154 * 5; i++) // heading north-east the whole pass
			assertTrue(p.got.get(i)[0] >= p.got.get(i - 1)[0] && p.got.get(i)[1] >= p.got.get(i - 1)[1]);
		assertEquals(49.0 + 13.2965 / 60, p.got.get(154 * 5 + 1)[0], 1e-9); // after the model line, again
		GPSInfo last = d.getGPSInfo();
		assertEquals(6.1, last.HPE, 0);
		assertEquals(1.7, last.verDilution, 0);
		assertEquals("GPS 12 stand-in", last.GPSModel);
	}

	@Test
	public void brokenAndEmptyLinesAreSkipped() throws Exception {
		String good1 = "$GPGGA,120000,4913.2965,N,00837.4207,E,1,07,1.2,112.0,M,47.9,M,,*47";
		String good2 = GpsRulesTest.sentence("GPGGA,120001,4913.2986,N,00837.4233,E,1,07,1.2,112.0,M,47.9,M,,");
		String lines = good1 + "\r\n\r\n" + good1.replace("4913.2965", "4916.0000") + "\r\n$GPRMC,120030,A,4913.4\r\n"
			+ "garbage\r\n" + good2 + "\r\n";
		Positions p = replay(lines.getBytes("ISO-8859-1"), null);
		assertEquals(2, p.size());
		assertEquals(49.0 + 13.2965 / 60, p.got.get(0)[0], 1e-9);
		assertEquals(49.0 + 13.2986 / 60, p.got.get(1)[0], 1e-9);
	}

	@Test
	public void aLoggedStreamReplaysTheSamePositions() throws Exception {
		File log = File.createTempFile("track", ".gpslog");
		log.deleteOnExit();
		byte[] track = Files.readAllBytes(new File(TRACK).toPath());
		Positions direct = replay(track, new FileOutputStream(log));
		assertArrayEquals(track, Files.readAllBytes(log.toPath()));
		Positions again = replay(Files.readAllBytes(log.toPath()), null);
		assertEquals(154 * 5, direct.size());
		assertEquals(direct.size(), again.size());
		for (int i = 0; i < direct.size(); i++)
			assertArrayEquals(direct.got.get(i), again.got.get(i), 0);
	}

	static Positions replay(byte[] data, OutputStream log) throws Exception {
		GPSDriver d = new GPSDriver();
		d.pace = 0;
		Positions p = new Positions();
		d.addGPSListener(p);
		if (log != null) d.enableLogging(log);
		d.enableReplay(new ByteArrayInputStream(data));
		waitFor(d, p, 0);
		d.disableLogging();
		return p;
	}

	@Test
	public void aPositionIsSavedAndLoaded() throws Exception {
		Object shipped = newPosition(), saved = newPosition(), loaded = newPosition();
		Config.loadObject(Config.getConfigFilename("default.gpspos"), shipped);
		assertEquals(5000.0, MapView.GPSPosition.class.getField("mapZoom").getDouble(shipped), 0);
		MapView.GPSPosition.class.getField("mapLat").setDouble(saved, 49.5);
		MapView.GPSPosition.class.getField("mapLon").setDouble(saved, 8.25);
		MapView.GPSPosition.class.getField("angle").setDouble(saved, 270);
		File f = File.createTempFile("pos", ".gpspos");
		f.deleteOnExit();
		Config.saveObject(f.getPath(), saved);
		Config.loadObject(f.getPath(), loaded);
		for (String n : new String[] { "mapLat", "mapLon", "angle", "mapZoom" })
			assertEquals(n, MapView.GPSPosition.class.getField(n).getDouble(saved),
				MapView.GPSPosition.class.getField(n).getDouble(loaded), 0);
	}

	static Object newPosition() throws Exception {
		return MapView.GPSPosition.class.getDeclaredConstructor(MapView.class).newInstance((Object) null);
	}

	/** The recorded track passes through VRMITest's region. */
	@Test
	public void triggersFireAsTheTrackPasses() throws Exception {
		GPSDriver d = new GPSDriver();
		d.pace = 15;
		final List<String> fired = new ArrayList<String>();
		VRMI v = new VRMI(d);
		VRMITriggerListener l = new VRMITriggerListener() {
			public void trigger(TriggerInfo t, GPSInfo g) {
				fired.add(t instanceof RegionTriggerInfo ? (((RegionTriggerInfo) t).inside ? "enter" : "exit")
					: ((TimeTriggerInfo) t).distance > 0 ? "distance" : "periodic");
			}
		};
		v.addPeriodicTrigger(l, true, 500);
		v.addDistanceTrigger(l, true, 100, 20000);
		v.addRegionTrigger(l, true, new double[][] { { 3.4727959E06, 5.45424785E06 }, { 3.47286822E06, 5.45424785E06 },
			{ 3.47286822E06, 5.45415053E06 }, { 3.4727959E06, 5.45415053E06 } }, true, true);
		d.enableReplay(new FileInputStream(TRACK));
		while (d.isAlive())
			Thread.sleep(50);
		v.destroy();
		List<String> region = new ArrayList<String>(fired);
		region.retainAll(List.of("enter", "exit"));
		assertEquals(List.of("enter", "exit"), region);
		int dist = 0, per = 0;
		for (String s : fired) {
			if (s.equals("distance")) dist++;
			if (s.equals("periodic")) per++;
		}
		assertTrue("distance " + dist, dist >= 7 && dist <= 9); // 768 m, every 100 m (and at the first fix)
		assertTrue("periodic " + per, per >= 2);
	}

	@Test
	public void configMainRoundTripsItsRecordsAndFieldsSurviveSaveAndLoad() throws Exception {
		try {
			Config.main(new String[0]);
		} finally {
			new File("test.dat").delete();
		}
		GPSInfo a = new GPSInfo(), b = new GPSInfo();
		a.latitude = 49.25;
		a.X = 3472800.5;
		a.GPSModel = "model";
		a.HPEAge = 12;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Config.saveObject(out, a);
		Config.loadObject(new ByteArrayInputStream(out.toByteArray()), b);
		assertEquals(49.25, b.latitude, 0);
		assertEquals(3472800.5, b.X, 0);
		assertEquals("model", b.GPSModel);
		assertEquals(12, b.HPEAge);
	}
}
