package org.briletia.classes;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

/**
 * One sighting near a query point, as the server returns it, with its distance and bearing from
 * that point. Most values are kept as the text received.
 */
public class EnvironmentSighting {
	private String _speciesName;
	private String _number;
	private String _date;
	private String _rarity;
	private String _id;
	private String _lat;
	private String _lon;
	private String _infoUrl;
	private double _distance;
	private String _distanceString;
	private String _bearing;
	
	public EnvironmentSighting(){
		
	}
	
	private EnvironmentSighting(String speciesName,
			String number,
			String date,
			String rarity,
			String id,
			String lat,
			String lon,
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
		if(anObject instanceof EnvironmentSighting) {
			EnvironmentSighting pp=(EnvironmentSighting)anObject;
			if(this._distanceString.equals(pp._distanceString) &&
					this._bearing.equals(pp._bearing) &&
						this._speciesName.equals(pp._speciesName)) retval=true;
		}
		return retval;
	}

	public String get_infoUrl() {
		return _infoUrl;
	}
	
	public String get_lat() {
		return _lat;
	}
	
	public String get_lon() {
		return _lon;
	}
	
	public String get_id() {
		return _id;
	}

	public String get_speciesName() {
		return _speciesName;
	}
	
	public String get_number() {
		return _number;
	}
	
	public String get_date() {
		return _date;
	}
	
	/**
	 * Rarity is stored as received text and converted on every call.
	 */
	public int get_rarity() {
		return F.toIntSafe(_rarity);
	}

	public double get_distance() {
		return _distance;
	}
	
	public String get_distanceString() {
		return _distanceString;
	}
	
	public String get_bearing() {
		return _bearing;
	}
	
	/**
	 * Builds the query from settings, downloads the result and returns one entry per feature. A
	 * null coordinate becomes a new Coordinate. If that is not valid, the fixed location from
	 * settings is sent instead.
	 */
	public static ArrayList<EnvironmentSighting> leesOmgevingsWaarnemingen(Context ctx, Coordinate c){
		
		ArrayList<EnvironmentSighting> alpp = new ArrayList<EnvironmentSighting>();
		
		Settings settings=new Settings(ctx);
		String usernameWn = settings.getUsernameWn();
		
		Coordinate nowCoordinate =null;
		if(c==null) nowCoordinate = new Coordinate(); else nowCoordinate=c;
		
		String url="https://observation.org/pda/briletia/get_obs_per_point.php?lang="+settings.getEnvironmentLanguageId();
		url+="&sg="+settings.getEnvironmentSpeciesgroup();
		// rar is 1 when common species are included too, otherwise 2.
		url+="&rar="+((settings.getEnvironmentAlsoCommon())?"1":"2");
		url+="&radius="+settings.getEnvironmentMaxDistance();
		url+="&dag="+settings.getEnvironmentMaxAge();
		url+="&user="+F.htmlEncode(usernameWn);
		
		url+="&notmy_own="+((settings.getEnvironmentNotMyOwn())?"1":"0");

		if(nowCoordinate.isValid()){
			url+="&lat="+nowCoordinate.getLatitude();
			url+="&lon="+nowCoordinate.getLongitude();
		} else {
			url+="&lat="+settings.getFixedLocation().getLatitude();
			url+="&lon="+settings.getFixedLocation().getLongitude();
		}
		
		try {
			F.debugLog(ctx,url);
			String textFile = new InternetClass(ctx).downloadTextFile(url);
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
				String bearing = F.hoekAanduiding(nowCoordinate, centerCoordinate);
				// Appends with "&", so the details link must already carry a query string.
				detailsUrl+="&lang="+F.apparaatTaalIso(ctx);
				EnvironmentSighting p = new EnvironmentSighting(speciesName,number,date,rarity,id,Double.toString(lat),Double.toString(lon),detailsUrl,distance,distanceString,bearing);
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
