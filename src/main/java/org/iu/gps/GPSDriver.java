package org.iu.gps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Reads NMEA-0183 sentences from the receiver on a thread and tells its listeners about every
 * valid one. The port is a path: a serial device (/dev/ttyS0, /dev/ttyUSB0, ...) or a recorded
 * NMEA file, which stands in for the receiver; a recorded file is played at one fix a second and
 * starts over at its end. A replay stream (a .gpslog written by enableLogging) is played the same
 * way, once. Without a live source the driver reports the position given by setSimulationInfo.
 */
public class GPSDriver implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Where the receiver is and how fast it talks. */
	public static class Configuration implements Serializable {
		private static final long serialVersionUID = 1L;
		public String port;
		public int baudRate;
	}

	/** Pause in ms between fixes when playing a recorded file or a replay. */
	transient long pace = 1000;

	private Configuration config;
	private boolean verbose;
	private transient final NMEA nmea = new NMEA();
	private transient final Vector<GPSListener> listeners = new Vector<GPSListener>();
	private transient volatile Thread reader, replayer;
	private transient volatile InputStream portIn;
	private transient volatile boolean hardware = true;
	private transient volatile GPSInfo simInfo;
	private transient OutputStream log;

	/** A deserialized driver starts afresh with the saved configuration and verbosity. */
	private Object readResolve() {
		GPSDriver d = new GPSDriver();
		d.config = config;
		d.verbose = verbose;
		return d;
	}

	/** Looks on every listed port for a receiver that sends valid sentences; null if none does. */
	public static Configuration detect() {
		for (String port : getPortList()) {
			final String p = port;
			final NMEA probe = new NMEA();
			final boolean[] found = { false };
			Thread t = new Thread("GPS detect " + p) {
				public void run() {
					// A silent device is polled, so the probe ends after two seconds instead of blocking.
					boolean file = new File(p).isFile();
					long end = System.currentTimeMillis() + 2000;
					try (InputStream s = new FileInputStream(p)) {
						StringBuilder line = new StringBuilder();
						for (int i = 0; i < 50 && !found[0] && System.currentTimeMillis() < end;) {
							if (!file && s.available() <= 0) {
								Thread.sleep(50);
								continue;
							}
							int c = s.read();
							if (c == '\n' || c < 0) {
								found[0] = probe.parse(line.toString());
								line.setLength(0);
								i++;
								if (c < 0) break;
							} else if (c != '\r')
								line.append((char) c); // ISO-8859-1
						}
					} catch (IOException | InterruptedException e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
			try {
				t.join(2500);
			} catch (InterruptedException e) {
			}
			if (found[0]) {
				Configuration c = new Configuration();
				c.port = p;
				c.baudRate = 4800;
				return c;
			}
		}
		return null;
	}

	/** Readable serial devices, then the recorded NMEA files (*.nmea) in the gpsdata folder. */
	public static String[] getPortList() {
		List<String> ports = new ArrayList<String>();
		String[] dev = new File("/dev").list();
		if (dev != null) {
			Arrays.sort(dev);
			for (String d : dev)
				if ((d.startsWith("ttyS") || d.startsWith("ttyUSB") || d.startsWith("ttyACM") || d.startsWith("rfcomm"))
						&& new File("/dev", d).canRead())
					ports.add("/dev/" + d);
		}
		String[] rec = new File(Config.CONFIG_PATH).list();
		if (rec != null) {
			Arrays.sort(rec);
			for (String r : rec)
				if (r.endsWith(".nmea"))
					ports.add(Config.CONFIG_PATH + r);
		}
		return ports.toArray(new String[0]);
	}

	public static int[] getBaudrateList() {
		return new int[] { 1200, 2400, 4800, 9600, 19200, 38400 };
	}

	/** Starts reading the port; the configuration is kept even when the port cannot be read. */
	public synchronized void open(Configuration config) throws IOException {
		close();
		this.config = config;
		final File f = new File(config.port);
		if (!f.canRead())
			throw new IOException("cannot read port " + config.port);
		if (!f.isFile()) // a device: set its speed, as far as stty can
			try {
				new ProcessBuilder("stty", "-F", config.port, "" + config.baudRate, "raw", "-echo", "clocal")
					.redirectErrorStream(true).start().waitFor();
			} catch (Exception e) {
				if (verbose) System.out.println("GPS: stty failed: " + e);
			}
		reader = new Thread("GPS reader " + config.port) {
			public void run() {
				do {
					try (InputStream in = new FileInputStream(f)) {
						portIn = in;
						pump(in, true, f.isFile());
					} catch (IOException e) {
						if (verbose) System.out.println("GPS: " + e);
						return;
					}
				} while (f.isFile() && reader == this);
			}
		};
		reader.setDaemon(true);
		reader.start();
		if (verbose) System.out.println("GPS: reading " + config.port);
	}

	public synchronized void close() {
		Thread t = reader;
		reader = null;
		if (t != null) {
			t.interrupt();
			try {
				portIn.close();
			} catch (Exception e) {
			}
		}
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public Configuration getConfiguration() {
		return config;
	}

	/** The latest reading, or the simulated one when nothing live is read. Never null. */
	public GPSInfo getGPSInfo() {
		GPSInfo sim = simInfo;
		return !live() && sim != null ? sim.copy() : nmea.getGPSInfo();
	}

	public void addGPSListener(GPSListener l) {
		listeners.add(l);
	}

	public void removeGPSListener(GPSListener l) {
		listeners.remove(l);
	}

	/** True while the port or a replay is being read. */
	public boolean isAlive() {
		Thread r = reader, p = replayer;
		return (r != null && r.isAlive()) || (p != null && p.isAlive());
	}

	/** Copies every line read from here on to out, as received. */
	public synchronized void enableLogging(OutputStream out) {
		disableLogging();
		log = out;
	}

	public synchronized void disableLogging() {
		if (log != null)
			try {
				log.close();
			} catch (IOException e) {
			}
		log = null;
	}

	/** Resumes using the port's sentences. */
	public void enableHardware() {
		hardware = true;
	}

	/** Stops using the port's sentences (e.g. during a replay) until enableHardware. */
	public void disableHardware() {
		hardware = false;
	}

	/** Plays recorded sentences from in, once, as if the receiver sent them. */
	public synchronized void enableReplay(final InputStream in) {
		disableReplay();
		replayer = new Thread("GPS replay") {
			public void run() {
				try {
					pump(in, false, true);
				} catch (IOException e) {
					if (verbose) System.out.println("GPS: replay " + e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		};
		replayer.setDaemon(true);
		replayer.start();
	}

	public synchronized void disableReplay() {
		Thread t = replayer;
		replayer = null;
		if (t != null) t.interrupt();
	}

	/** The position to report while nothing live is read; listeners hear of it then. */
	public void setSimulationInfo(GPSInfo info) {
		simInfo = info.copy();
		if (!live()) notifyListeners(info.copy());
	}

	private boolean live() {
		Thread r = reader, p = replayer;
		return (r != null && r.isAlive() && hardware) || (p != null && p.isAlive());
	}

	private void pump(InputStream in, boolean fromPort, boolean paced) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		Thread me = Thread.currentThread();
		String lastFix = null, line;
		while ((fromPort ? reader : replayer) == me && (line = r.readLine()) != null) {
			while (fromPort && !hardware && reader == me)
				sleep(200);
			synchronized (this) {
				if (log != null) {
					log.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					log.flush();
				}
			}
			String fix = NMEA.fixTime(line);
			if (paced && fix != null && lastFix != null && !fix.equals(lastFix))
				sleep(pace);
			if (fix != null) lastFix = fix;
			if (nmea.parse(line))
				notifyListeners(nmea.getGPSInfo());
			else if (verbose && line.trim().length() > 0)
				System.out.println("GPS: skipped " + line);
		}
	}

	private void notifyListeners(GPSInfo info) {
		for (Object l : listeners.toArray())
			try {
				((GPSListener) l).gpsEvent(info);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
