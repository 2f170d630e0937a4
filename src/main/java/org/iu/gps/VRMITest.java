/*
 * Demo that opens a map view, uses its GPS driver and registers three persistent triggers,
 * printing each firing.
 */
package org.iu.gps;

public class VRMITest implements VRMITriggerListener{

	public static void main(String args[]) throws Exception{
			MapView v = new MapView();
			v.show();
			GPSDriver gpsDriver = MapView.gpsDriver;
			new VRMITest(gpsDriver);
			
	}
	
	public VRMITest(GPSDriver gpsDriver) throws Exception{
		VRMI vrmi = new VRMI(gpsDriver);
		
		vrmi.addPeriodicTrigger(this, true,  3000);
		// Fires after moving 100 units from the last firing point, or after 20000 ms without one.
		vrmi.addDistanceTrigger(this, true,  100, 20000);
		
		double[][] testRegion = {
			{3.4727959E06, 5.45424785E06},
			{3.47286822E06, 5.45424785E06},
			{3.47286822E06, 5.45415053E06},
			{3.4727959E06, 5.45415053E06},
		};
		vrmi.addRegionTrigger(this, true, 	testRegion, true, true);

	}
	
	@Override
	public void trigger(TriggerInfo tinfo, GPSInfo gpsinfo) {
		System.out.println("Trigger id=" + tinfo.id + " at X=" + gpsinfo.X + ", Y=" + gpsinfo.Y);
		if (tinfo instanceof RegionTriggerInfo){
			RegionTriggerInfo rtinfo = (RegionTriggerInfo) tinfo;
			System.out.print("Region Trigger ");
			// VRMI updates inside before calling trigger, so this reports the new state.
			System.out.println(rtinfo.inside ? "entered." : "exited.");
		}
	} 
}
