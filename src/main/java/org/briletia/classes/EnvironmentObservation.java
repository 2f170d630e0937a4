package org.briletia.classes;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * One observation near a query point, as the server returns it, with its distance and bearing from
 * that point. Most values are kept as the text received.
 */
public class EnvironmentObservation {
	private String _speciesName;
	private String _number;
	private String _date;
	private String _rarity;
	private String _id;
	private double _lat;
	private double _lon;
	private String _infoUrl;
	private double _distance;
	private String _distanceString;
	private String _bearing;
	
	public EnvironmentObservation(){
		
	}
	
	private EnvironmentObservation(String speciesName,
			String number,
			String date,
			String rarity,
			String id,
			double lat,
			double lon,
			String infourl,
			double distance,
			String distanceString,
			String bearing){
		this._speciesName=speciesName;
		this.set_number(number);
		this._date=date;
		this._rarity=rarity;
		this._id=id;
		this._lat=lat;
		this._lon=lon;
		this._infoUrl=infourl;
		this._distance=distance;
		this._distanceString=distanceString;
		this._bearing=bearing;
	}
	
	@Override
	public boolean equals(Object anObject) {
		boolean retval=false;
		if(anObject==null) return false;
		if(anObject instanceof EnvironmentObservation) {
			EnvironmentObservation pp=(EnvironmentObservation)anObject;
			if(this._distanceString.equals(pp._distanceString) &&
					this._bearing.equals(pp._bearing) &&
						this._speciesName.equals(pp._speciesName)) retval=true;
		}
		return retval;
	}

	public String getInfoUrl() {
		return _infoUrl;
	}
	
	public double getLat() {
		return _lat;
	}
	
	public double getLon() {
		return _lon;
	}
	
	public String getId() {
		return _id;
	}

	public String getSpeciesName() {
		return _speciesName;
	}
	
	public String getNumber() {
		return _number;
	}
	
	public String getDate() {
		return _date;
	}
	
	/**
	 * Rarity is stored as received text and converted on every call.
	 */
	public int getRarity() {
		return F.toIntSafe(_rarity);
	}

	public double getDistance() {
		return _distance;
	}
	
	public String getDistanceText() {
		return _distanceString;
	}
	
	public String getBearing() {
		return _bearing;
	}
	
	/**
	 * Builds the query from settings, downloads the result and returns one entry per feature. A
	 * null coordinate becomes a new Coordinate. If that is not valid, the fixed location from
	 * settings is sent instead.
	 */
	public static ArrayList<EnvironmentObservation> getEnvironmentObservations(Context ctx, Coordinate c){
		
		ArrayList<EnvironmentObservation> alpp = new ArrayList<EnvironmentObservation>();
		
		Settings settings=new Settings(ctx);
		
		Coordinate nowCoordinate =null;
		if(c==null) nowCoordinate = new Coordinate(); else nowCoordinate=c;
		
		String url=Constants.server(Constants.URL_ENVIRONMENT_OBSERVATIONS)+"?species_group="+settings.getEnvironmentSpeciesGroup();
		// rarity is 1 when common species are included too, otherwise 2.
		url+="&rarity="+((settings.getEnvironmentAlsoCommon())?"1":"2");
		url+="&radius="+settings.getEnvironmentMaxDistance();
		url+="&days="+settings.getEnvironmentMaxAge();
		url+="&exclude_own="+((settings.getEnvironmentNotMyOwn())?"true":"false");

		if(nowCoordinate.isValid(0)){
			url+="&lat="+nowCoordinate.getLatitude();
			url+="&lng="+nowCoordinate.getLongitude();
		} else {
			url+="&lat="+settings.getFixedLocation().getLatitude();
			url+="&lng="+settings.getFixedLocation().getLongitude();
			nowCoordinate = new Coordinate(settings.getFixedLocation().getLatitude(), settings.getFixedLocation().getLongitude());
		}
		
		try {
			F.debugLog(ctx,url);
			// The token is sent so the server knows whose observations to leave out.
			String textFile = new InternetClass(ctx).downloadTextFile(url, true, settings.getEnvironmentLanguageIso());
			F.debugLog(ctx,textFile);
			JSONObject rootObject = new JSONObject(textFile);
			JSONArray featuresArray = rootObject.getJSONArray("features");
			int obsPerPointSize=featuresArray.length();
			for(int i=0;i<obsPerPointSize;i++){
				JSONObject object = (JSONObject)featuresArray.getJSONObject(i);
				JSONObject geometryObject = object.getJSONObject("geometry");
				JSONArray coordinatesArray=geometryObject.getJSONArray("coordinates");
				
				// Coordinates come longitude first, then latitude.
				double lon = coordinatesArray.getDouble(0);
				double lat=coordinatesArray.getDouble(1);
				
				JSONObject propertiesObject = object.getJSONObject("properties");
				String speciesName = propertiesObject.getString("species");
				String number = propertiesObject.getString("number");
				String rarity = propertiesObject.getString("rarity");
				String date = propertiesObject.getString("datum");
				String detailsUrl=propertiesObject.getString("details");
				String id = object.getString("id");
				Coordinate centerCoordinate = new Coordinate(lat, lon);
				double distance = nowCoordinate.distanceInMeters(centerCoordinate);
				String distanceString=F.afstandsString(distance);
				String bearing = F.angleString(nowCoordinate, centerCoordinate);
				// Appends with "&", so the details link must already carry a query string.
				detailsUrl+="&lang="+F.deviceLanguageIso();
				EnvironmentObservation p = new EnvironmentObservation(speciesName,number,date,rarity,id,lat,lon,detailsUrl,distance,distanceString,bearing);
				alpp.add(p);
			}
			
		} catch (JSONException e) {
			F.debugLog(ctx, "JSON JSONException", e.toString());
		} catch (RuntimeException e2) {
			F.debugLog(ctx, "RuntimeException", e2.toString());
		}
		

		return alpp;
	}

	public void set_number(String _number) {
		this._number = _number;
	}
	
	
}
