package org.iu.gps;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs as MapView and VRMI join them: the receiver is MapView.gpsDriver, opened on
 * gps.cfg's port, and each job calls it as its menu handler does. No display: MapView and GPSSetup
 * are windows, which need one, so their menus are left out (working dir = repo root).
 */
public class GpsJobsTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	static final double LAT0 = 49.0 + 13.2965 / 60, LON0 = 8.0 + 37.4207 / 60; // the track's first fix

	@Rule
	public TemporaryFolder dir = TemporaryFolder.builder().parentFolder(new File("target")).build();

	final List<GPSInfo> got = Collections.synchronizedList(new ArrayList<GPSInfo>());

	/** Follow GPS: a listener on the driver, as MapView adds itself. */
	final GPSListener follower = new GPSListener() {
		public void gpsEvent(GPSInfo i) {
			if (i.latitudeAge != NMEA.NEVER) got.add(i);
		}
	};

	/** The receiver as MapView's constructor starts it. */
	GPSDriver receiver(long pace) throws Exception {
		MapView.gpsConfig = new GPSDriver.Configuration();
		Config.loadObject(Config.getConfigFilename("gps.cfg"), MapView.gpsConfig);
		MapView.gpsDriver = new GPSDriver();
		MapView.gpsDriver.pace = pace;
		MapView.gpsDriver.addGPSListener(follower);
		MapView.gpsDriver.open(MapView.gpsConfig);
		return MapView.gpsDriver;
	}

	void waitFor(int n) throws InterruptedException {
		for (int i = 0; i < 1000 && got.size() < n; i++)
			Thread.sleep(20);
		assertTrue(got.size() + " of " + n, got.size() >= n);
	}

	@After
	public void stop() {
		if (MapView.gpsDriver != null) MapView.gpsDriver.close();
		MapView.gpsDriver = null;
		MapView.gpsConfig = null;
		COORD.gpsDatum = COORD.gDatum[0];
	}

	@Test
	public void followsTheRecordedTrackOfTheConfiguredPort() throws Exception {
		GPSDriver d = receiver(1);
		assertEquals("gpsdata/track.nmea", d.getConfiguration().port);
		waitFor(154 * 5 + 2); // a pass: 154 fixes of 5 sentences, its broken lines skipped; then it starts over
		assertEquals(LAT0, got.get(0).latitude, 1e-9);
		assertEquals(LON0, got.get(0).longitude, 1e-9);
		for (int i = 1; i < 154 * 5; i++) // north-east the whole pass
			assertTrue(got.get(i).latitude >= got.get(i - 1).latitude && got.get(i).longitude >= got.get(i - 1).longitude);
		assertEquals(LAT0, got.get(154 * 5 + 1).latitude, 1e-9);
		GPSInfo last = d.getGPSInfo();
		assertEquals(6.1, last.HPE, 0);
		assertEquals("GPS 12 stand-in", last.GPSModel);
	}

	@Test
	public void logsTheReceivedLinesToAFile() throws Exception {
		GPSDriver d = receiver(5);
		File log = new File(dir.getRoot(), "track.gpslog");
		d.enableLogging(new FileOutputStream(log)); // GPS > Log GPS data to file
		int from = got.size();
		waitFor(from + 40);
		d.disableLogging(); // GPS > Disable Logging
		String track = new String(Files.readAllBytes(new File(MapView.gpsConfig.port).toPath()),
			StandardCharsets.ISO_8859_1);
		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(logged.split("GPGGA").length > 8);
		assertTrue("as received, in order", (track + track).contains(logged));
	}

	@Test
	public void replaysALogInPlaceOfTheReceiver() throws Exception {
		File log = new File(dir.getRoot(), "elsewhere.gpslog");
		String lines = "";
		for (int s = 0; s < 3; s++)
			lines += GpsRulesTest.sentence("GPGGA,08000" + s + ",520" + s + ".0000,N,01300.0000,E,1,07,1.2,40.0,M,,M,,")
				+ "\r\n";
		Files.write(log.toPath(), lines.getBytes(StandardCharsets.ISO_8859_1));
		GPSDriver d = receiver(5);
		waitFor(5);
		int from = got.size();
		d.disableHardware(); // GPS > Replay logfile
		d.enableReplay(new FileInputStream(log));
		for (int i = 0; i < 500 && got.get(got.size() - 1).latitude < 52.03; i++)
			Thread.sleep(20);
		Thread.sleep(200);
		int end = got.size();
		assertEquals(52 + 2 / 60.0, got.get(end - 1).latitude, 1e-9); // the receiver's fixes stay out
		List<Double> played = new ArrayList<Double>();
		for (int i = from; i < end; i++)
			if (got.get(i).latitude > 51) played.add(got.get(i).latitude);
		assertEquals(List.of(52.0, 52 + 1 / 60.0, 52 + 2 / 60.0), played);
		d.disableReplay(); // Disable Replay
		d.enableHardware();
		waitFor(end + 5);
		assertEquals(49.2, got.get(got.size() - 1).latitude, 0.1); // the receiver again
	}

	@Test
	public void savesAndLoadsAPosition() throws Exception {
		MapView.GPSPosition shipped = newPosition(), saved = newPosition(), loaded = newPosition();
		Config.loadObject(Config.getConfigFilename("default.gpspos"), shipped);
		assertEquals(5000.0, shipped.mapZoom, 0);
		saved.mapLat = 49.5;
		saved.mapLon = 8.25;
		saved.mapZoom = 2500;
		saved.angle = 270;
		File f = new File(dir.getRoot(), "here.gpspos");
		Config.saveObject(f.getPath(), saved); // File > Save Position
		Config.loadObject(f.getPath(), loaded); // File > Load Position
		assertEquals(49.5, loaded.mapLat, 0);
		assertEquals(8.25, loaded.mapLon, 0);
		assertEquals(2500, loaded.mapZoom, 0);
		assertEquals(270, loaded.angle, 0);
	}

	static MapView.GPSPosition newPosition() throws Exception {
		return MapView.GPSPosition.class.getDeclaredConstructor(MapView.class).newInstance((Object) null);
	}

	/** A MapView without its window (no display): the fields the simulation uses, no components. */
	static MapView windowless() throws Exception {
		return (MapView) sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(MapView.class, Object.class.getDeclaredConstructor()).newInstance();
	}

	/** Right click > Simulate on a point 2 m east: the position moves there and the simulation ends. */
	@Test
	public void aSimulatedMovementEnds() throws Exception {
		MapView map = windowless();
		XY from = COORD.convertToGK(LAT0, LON0);
		map.simX = from.x;
		map.simY = from.y;
		map.simDX = 2; // as the click sets them: 2 m at 3 m/s is one step
		map.simDT = 1.0;
		Thread sim = map.simulateMovement = new Thread(map, "SIM");
		sim.setDaemon(true);
		sim.start();
		sim.join(3000);
		assertNull("still running after 3 s", map.simulateMovement);
		assertEquals(COORD.convertToLL(from.x + 2, from.y).y, MapView.lon, 1e-9);
	}

	/** VRMITest's kinds of trigger and its region, on MapView's receiver; the track passes through it. */
	@Test
	public void triggersFireAsTheTrackPasses() throws Exception {
		final List<String> fired = Collections.synchronizedList(new ArrayList<String>());
		VRMITriggerListener l = new VRMITriggerListener() {
			public void trigger(TriggerInfo t, GPSInfo g) {
				fired.add(t instanceof RegionTriggerInfo ? (((RegionTriggerInfo) t).inside ? "enter" : "exit")
					: ((TimeTriggerInfo) t).distance > 0 ? "distance" : "periodic");
			}
		};
		GPSDriver d = receiver(10);
		VRMI v = new VRMI(d);
		v.addPeriodicTrigger(l, true, 500);
		v.addDistanceTrigger(l, true, 100, 20000);
		v.addRegionTrigger(l, true, new double[][] { { 3.4727959E06, 5.45424785E06 }, { 3.47286822E06, 5.45424785E06 },
			{ 3.47286822E06, 5.45415053E06 }, { 3.4727959E06, 5.45415053E06 } }, true, true);
		for (int i = 0; i < 500 && !fired.contains("exit"); i++)
			Thread.sleep(20);
		v.destroy();
		d.close();
		List<String> all = new ArrayList<String>(fired), region = new ArrayList<String>(all);
		region.retainAll(List.of("enter", "exit"));
		assertEquals(List.of("enter", "exit"), region);
		assertTrue(all.toString(), all.indexOf("distance") < all.indexOf("enter")); // every 100 m
		assertTrue(all.toString(), all.lastIndexOf("distance") > all.indexOf("enter"));
		assertTrue(all.toString(), all.contains("periodic"));
	}

	/**
	 * GPSSetup started on its own reads gps.cfg before its window. Without a display the window
	 * throws; with the configuration unread it would have thrown at MapView.gpsDriver.
	 */
	@Test
	public void theSetupDialogStartsOnItsOwnWithTheConfiguration() throws Exception {
		assumeTrue(GraphicsEnvironment.isHeadless()); // with a display it would wait for the user
		try {
			GPSSetup.main(new String[0]);
			fail();
		} catch (HeadlessException e) {
		}
		assertEquals("gpsdata/track.nmea", MapView.gpsConfig.port);
		assertEquals(4800, MapView.gpsConfig.baudRate);
	}

	/** Set GPS Earth Datum: the receiver's positions are taken in the chosen datum. */
	@Test
	public void theChosenDatumConvertsTheReceiversPositions() throws Exception {
		XY wgs = COORD.convertToGK(LAT0, LON0); // the default, WGS 84
		COORD.gpsDatum = COORD.gDatum[1]; // Potsdam, the Gauss-Krueger datum itself: no shift
		receiver(1000);
		waitFor(1);
		GPSInfo dhdn = got.get(0);
		assertEquals(LAT0, dhdn.latitude, 1e-9);
		XY tm = COORD.toTM(LAT0, LON0, 3);
		assertEquals(tm.x, dhdn.X, 0.01);
		assertEquals(tm.y, dhdn.Y, 0.01);
		assertTrue(Math.hypot(wgs.x - dhdn.X, wgs.y - dhdn.Y) > 100);
		XY back = COORD.convertToLL(dhdn.X, dhdn.Y);
		assertEquals(LAT0, back.x, 1e-7);
		assertEquals(LON0, back.y, 1e-7);
	}
}
