package org.iu.gps;

import java.util.Vector;

/**
 * A VRMI implements the triggering of events based on the position
 * reported by a GPS driver.
 * Program usage:
 * <OL>
 * <LI>Instantiate a 'VRMI' object with a GPSDriver.
 * <LI>Call the methods
 * <UL>
 * <LI>addRegionTrigger,
 * <LI>addDistanceTrigger,
 * <LI>addPeriodicTrigger, to add triggers
 * <LI>removeTrigger - remove a trigger.
 * </UL>
 * <LI>When no longer needed, call destroy to unregister from the GPS and
 * stop the polling thread.
 * </OL>
 */

public class VRMI implements GPSListener, Runnable {
	
	
	protected GPSDriver gpsDriver;
	/**
	 * Static, so ids count up across all VRMI instances; the first id is 1.
	 */
	protected static int triggerid = 1;
	protected Vector triggers = null; // vector of Trigger
	protected boolean die = false;
	protected GPSInfo gpsInfo = null; // set when we get GPS info
	protected Thread thread = null;
	protected volatile boolean threadStop = false;

	public VRMI(GPSDriver gpsDriver) throws Exception {
			this.gpsDriver = gpsDriver;
			triggers = new Vector();
			/* register for GPS events from the driver */
			this.gpsDriver.addGPSListener(this);
			// Read after registering; add methods use gpsInfo.X and Y, so it must be non-null
			// before triggers are added.
			gpsInfo = this.gpsDriver.getGPSInfo();
			// start the polling thread
			thread = new Thread(this);
			thread.start();

	}// VRMI Instantiator

	/**
	* True if a given point is inside a (not self-intersecting) polygon.
	* Polygon is an array of coordinates.
	* @param poly, an array of coordinates. All coordinates must be positive. 
	* @param point, the point to be tested
	* @return true iff point is inside poly
	*/
	
	
	public static boolean pointInPoly(double poly[][], double point[])
	{
		int pointCt = poly.length;

		int crossings = 0;
		int v;

		/* Outliers define the search box. */
		double Xmax[] = new double[]{0, 0};
		// Xmax starts at 0, so vertices must be positive or the box is wrong.
		double Xmin[] = new double[]{1e99, 1e99};

		for (v = 0; v < pointCt; v++) {
			for (int dim = 0; dim < 2; dim++) {
				double vdim = poly[v][dim];
				if (vdim > Xmax[dim]) Xmax[dim] = vdim;
				if (vdim < Xmin[dim]) Xmin[dim] = vdim;
			}
		}

		// Bounding-box test first, so most far-away points skip the edge loop.
		if (point[0] < Xmin[0] || point[1] < Xmin[1])
			return false; // Outside box
		if (point[0] > Xmax[0] || point[1] > Xmax[1])
			return false; // Outside box

		// Count crossings of an infinite horizontal line at point[Y] with the
		// polygon edges
		for (v = 0; v < pointCt; v++) {
			// Find the intersection of a line between poly[v] and poly[v+1] with
			// point[X], point[Y] and +INF, point[Y]

			int nextv = (v + 1) % pointCt; // next vertex
			if (Math.min(poly[v][1], poly[nextv][1]) > point[1]) {
				continue;
				// Polygon edge is higher than the point - no can cross
				// And of course if it is lower no can cross.
			} else if (Math.max(poly[v][1], poly[nextv][1]) < point[1]) {
				continue;
			}
			// X where the edge meets the horizontal line through the point. For a square
			// (1,1)-(3,3) and point (2,2), only the edge at x=3 lies to the right, so there is one
			// crossing and the point is inside.
			double xi =
				poly[v][0]
					+ ((point[1] - poly[v][1]))
						/ (poly[nextv][1] - poly[v][1])
						* (poly[nextv][0] - poly[v][0]);
			if (xi <= point[0])
				continue; // intersection to left of point
			crossings++;
		}

		// If number of crossings is even, we are outside polygon
		return ((crossings & 1) == 0) ? false : true;

	}
	
	
	public int addDistanceTrigger(VRMITriggerListener receiver, boolean persistant, double distance, long dt) {
		TimeTriggerInfo trigger = new TimeTriggerInfo();
		trigger.persistant = persistant;
		trigger.receiver = receiver;
		trigger.t = System.currentTimeMillis();
		trigger.dt = dt;
		trigger.distance = distance;
		// The distance is measured from the position at registration, in the units of X and Y.
		trigger.fromx = gpsInfo.X;
		trigger.fromy = gpsInfo.Y;
		return addTrigger(trigger);
	}

	public int addPeriodicTrigger(VRMITriggerListener receiver, boolean persistant, long dt) {
		TimeTriggerInfo trigger = new TimeTriggerInfo();
		trigger.persistant = persistant;
		trigger.receiver = receiver;
		trigger.t = System.currentTimeMillis();
		trigger.dt = dt;
		// distance stays 0, so only the time branch in checkTriggers applies.
		return addTrigger(trigger);
	}
	/**
	 * Add an inside/outside region trigger
	 * @param receiver the listener which will receive the trigger
	 * @param persistant boolean is trigger persistant
	 * @param region a simple polygon - no crossing perimeter
	 * @param enter boolean. If true, when GPS receiver moves into the region, trigger
	 * @param exit boolean. If true, when GPS receiver moves out of this region, trigger
	 */
	public int addRegionTrigger(VRMITriggerListener receiver,
			 boolean persistant, double region[][], boolean enter, boolean exit) {
		RegionTriggerInfo trigger = new RegionTriggerInfo();
		trigger.persistant = persistant;
		trigger.receiver = receiver;
		trigger.region = region;
		trigger.enter = enter;
		trigger.exit = exit;

		// decide the current state
		trigger.inside = pointInPoly(region, new double[] { gpsInfo.X, gpsInfo.Y });
		return addTrigger(trigger);
	}

	protected int addTrigger(TriggerInfo t) {
		// The same lock guards the list against the polling thread and GPS events.
		synchronized (triggers) {
			t.id = triggerid++;
			triggers.add(t);
			return t.id;
		}
	}

	/**
	 * Requests this VRMI to check if any triggers should now fire. If
	 * so, it calls the trigger listener with the appropriate information.
	 * Called on every GPS event and once per second by the polling thread.
	 */
	protected void checkTriggers() {
		if (triggers == null)
			return;
		// Listeners run while this lock is held; removeTrigger on the same thread re-enters it,
		// since Java monitors are reentrant.
		synchronized (triggers) {
			long ts = System.currentTimeMillis();
			for (int i = 0; i < triggers.size(); i++) {
				TriggerInfo t = (TriggerInfo) triggers.get(i);
				if (t instanceof RegionTriggerInfo) {
					RegionTriggerInfo s = (RegionTriggerInfo) t;
					boolean in = pointInPoly(s.region, new double[]{gpsInfo.X, gpsInfo.Y});
					if (s.inside != in &&
					    	((in && s.enter) || (! in && s.exit))) {
						s.inside = in;
						s.trigger(gpsInfo);
						if (s.persistant) continue;
						removeTrigger(s.id);
						i--;
					}
				} else if (t instanceof TimeTriggerInfo) {
					TimeTriggerInfo p = (TimeTriggerInfo) t;
					
					double dx = p.fromx - gpsInfo.X, dy = p.fromy - gpsInfo.Y;
					
					// Squares are compared to avoid a square root: with distance 100, dx=60 and
					// dy=80 give 10000 and it fires.
					if (p.distance > 0 && dx * dx + dy * dy  >= p.distance*p.distance ) {
							// A distance firing also resets t, so the time interval restarts.
							p.t = ts;
							p.fromx = gpsInfo.X;
							p.fromy = gpsInfo.Y;
							p.trigger(gpsInfo);
							if (p.persistant) continue;
							removeTrigger(p.id);
							i--;
					} else if (ts - p.t > p.dt) {
						p.t = ts;
						p.trigger(gpsInfo);
						if (p.persistant) continue;
						removeTrigger(p.id);
						i--;
					}
				}
			}
		}
	}

	/** Call at end-of-life */

	public void destroy(){
		gpsDriver.removeGPSListener(this);
		// The thread sees this only after its sleep, so it may run one more check.
		threadStop = true;
	}
	

	@Override
	protected void finalize() {
		gpsDriver.removeGPSListener(this);
	}
	
	/** Return the current GPS info. */ 
	
	public GPSInfo getCurrentGPSInfo(){
		return gpsInfo; 
	}

	@Override
	public void gpsEvent(GPSInfo gpsInfo){
		// Store the new position before checking, so triggers test against it.
		this.gpsInfo = gpsInfo;
		checkTriggers();
		
	}

	void log(String s){
		System.out.println(s);
	}
	/**
	 * Remove a specific trigger from the list of active triggers. If
	 * the trigger does not exist, prints a warning
	 * @param id the unique identifier of the trigger to be removed.
	 */
	public void removeTrigger(int id) {
		synchronized (triggers) {
			for (int i = 0; i < triggers.size(); i++) {
				if (((TriggerInfo) triggers.get(i)).id == id) {
					triggers.remove(i);
					return;
				}
			}
		}
		// Reached only when no id matched; a match returns before this.
		System.err.println("Warn: trigger not in list");
	}

	/**
	 * Thread to check trigger conditions once per second until destroy
	 * is called.
	 */
	@Override
	public void run() {
		while (! threadStop) {
			// An interrupt only ends the sleep early; the loop stops only on threadStop.
			try {Thread.currentThread().sleep(1000);}
			catch (InterruptedException e) {}
			checkTriggers();
		}
	}
}
