/*
 * Extends the platform `Location` with grid conversion, display formatting, distance, server
 * lookup and geometry export. `getGridCoordinate` maps a grid number to a grid-specific object.
 * Validity checks and every ordinate and text method delegate to it, and turn an unknown grid into
 * false or an empty string. Methods that take a context without a grid read the grid from
 * `Settings`. Geometry text always puts longitude before latitude.
 */
package org.briletia.classes;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class Coordinate extends Location implements Serializable {
	/**
	 * Accuracy of a coordinate created without a position.
	 */
	public final static int ACCURACY_UNKNOWN = 999;
	
	public Coordinate() {
		super("");
		
		this.setLatitude(0.0);
		this.setLongitude(0.0);
		this.setAccuracy(ACCURACY_UNKNOWN);
	}
	
	public Coordinate(final double latitude, final double longitude) {
		super("");
		
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setAccuracy(0);
	}
	
	public Coordinate(final double latitude, final double longitude, final int accuracy) {
		super("");
		
		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setAccuracy(accuracy);
	}

	public Coordinate(final double latitude, final double longitude, final int accuracy, final double altitude) {
		super("");

		this.setLatitude(latitude);
		this.setLongitude(longitude);
		this.setAccuracy(accuracy);
		this.setAltitude(altitude);
	}

	public Coordinate(final Coordinate coordinate) {
		super("");

		this.set(coordinate);
	}

	public Coordinate(final Location location) {
		super("");

		this.set(location);
	}

	public Coordinate(final LatLng latLng) {
		super("");

		this.setLatitude(latLng.latitude);
		this.setLongitude(latLng.longitude);
	}
	
	/**
	 * Grids 0 to 3 map to WGS84, RD, Lambert 1972 and Gauss-Krüger. Any other number gives null.
	 */
	public CoordinateInterface getGridCoordinate(final int grid) {
		switch (grid) {
		case 0:
			return new WGS84(this);
		case 1:
			return new RD(this);
		case 2:
			return new Lambert1972(this);
        case 3:
            return new GaussKrueger(this);
		default:
			return null;
		}
	}

	public Coordinate copy() {
		return new Coordinate(this);
	}
	
	/**
	 * Validity is checked in grid 0, but the text uses the grid from settings.
	 */
	public String toStringForDisplay(final Context ctx, final boolean includeAccuracy) {		
		if (!this.isValid(0)) {
			return ctx.getString(R.string.WAIT_FOR_FIX);
		}
		
		return this.toString(ctx, includeAccuracy);
	}

	public boolean isValid(final Context ctx) {
		final int grid = new Settings(ctx).getGrid();

		return isValid(grid);
	}

	public boolean isValid(final int grid) {
		CoordinateInterface coord = this.getGridCoordinate(grid);

		if (coord == null) {
			return false;
		}

		return coord.isValid();
	}

	public boolean isWithinBoundingBox(final Coordinate cTopLeft, final Coordinate cBottomRight) {
		return (this.getLatitude() >= cTopLeft.getLatitude() &&
				this.getLatitude() <= cBottomRight.getLatitude() &&
			    this.getLongitude() >= cTopLeft.getLongitude() &&
				this.getLongitude() <= cBottomRight.getLongitude());
	}

	/**
	 * With accuracy on and an empty accuracy string, `trim` removes the trailing space that would
	 * otherwise be left.
	 */
	public String toString(final Context ctx, final int grid, final boolean includeAccuracy) {
		CoordinateInterface coord = this.getGridCoordinate(grid);
		String text;

		if (coord == null) {
			return "";
		}

		text = coord.toString(ctx);

		if (includeAccuracy) {
			text = (text  + " " + this.getAccuracyRepresentation(ctx)).trim();
		}

		return text;
	}

	public String toString(final Context ctx, final boolean includeAccuracy) {
		final int grid = new Settings(ctx).getGrid();

		return this.toString(ctx, grid, includeAccuracy);
	}

	public String getFirstOrdinateRepresentation(final Context ctx, final int grid) {
		CoordinateInterface coord = this.getGridCoordinate(grid);

		if (coord == null) {
			return "";
		}

		return coord.getFirstOrdinateRepresentation(ctx);
	}
		
	public String getSecondOrdinateRepresentation(final Context ctx, final int grid) {
		CoordinateInterface coord = this.getGridCoordinate(grid);

		if (coord == null) {
			return "";
		}

		return coord.getSecondOrdinateRepresentation(ctx);
	}
	
	public String getFirstOrdinateUnit(final Context ctx, final int grid) {
		CoordinateInterface coord = this.getGridCoordinate(grid);

		if (coord == null) {
			return "";
		}

		return coord.getFirstOrdinateUnit(ctx);
	}
	
	public String getSecondOrdinateUnit(final Context ctx, final int grid) {
		CoordinateInterface coord = this.getGridCoordinate(grid);

		if (coord == null) {
			return "";
		}

		return coord.getSecondOrdinateUnit(ctx);
	}
	
	/**
	 * Truncates the accuracy to whole meters. For example, 12.7 shows as "(±12" followed by the
	 * meter abbreviation and ")". Gives an empty string when no accuracy is set.
	 */
	public String getAccuracyRepresentation(final Context ctx) {
		if (this.hasAccuracy()) {
			return "(" + 	"\u00B1" + (int)this.getAccuracy() + ctx.getString(R.string.METER_ABBREVIATED) + ")";
		}

		return "";
	}
	
	/**
	 * Overloads rather than overrides `equals(Object)`, so it only applies where the argument's
	 * static type is `Coordinate`. It compares exact latitude and longitude and ignores accuracy
	 * and altitude.
	 */
	public boolean equals(final Coordinate other) {
		if (other == null) {
			return false;
		}
		
		return this.getLongitude() == other.getLongitude() && this.getLatitude() == other.getLatitude();
	}
	
	public float distanceInMeters(final Coordinate other) {
		float[] distance = new float[3]; // we only need the first field 
		
		Location.distanceBetween(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude(), distance);
		
		return distance[0]; // in meters        
	}
	
	public float distanceInKilometers(final Coordinate other) {
		return this.distanceInMeters(other) / 1000;
	}
	
	/**
	 * Reliable means valid in grid 0 and a stored GPS time less than 20 s (20000 × 10^6 ns) old.
	 * The stored time is compared with `elapsedRealtimeNanos`, so it must use that clock and unit.
	 */
	public boolean isReliable(final Context ctx) {
		if (!this.isValid(0)) {
			F.debugLog(ctx, "coordinate not valid");
			return false;
		}
		
		final Settings settings = new Settings(ctx);
		final long now = SystemClock.elapsedRealtimeNanos();

		return now - settings.getGpsTime() < 20000L * 1000000L;
	}

	/**
	 * The symbols object must be set back on the format for the '.' separator to take effect.
	 */
	public void setDecimalSeperator(DecimalFormat df) {
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);
	}

	/**
	 * Fills the longitude and latitude into the URL template and downloads JSON, then takes the
	 * first feature's `properties.title`. The title gets the upper-cased `local` value as a prefix
	 * when that value is `nl` or `be`, giving for example "NL: title". Any failure, including no
	 * features, gives an empty string.
	 */
	public String getLocationName(final Context ctx) {
		try {
			String url = Constants.server(Constants.URL_GET_LOCATION_NAME);
			url = url.replace("{LON}", Double.toString(this.getLongitude()));
			url = url.replace("{LAT}", Double.toString(this.getLatitude()));
			InternetClass ic = new InternetClass(ctx);
			String json = ic.downloadTextFile(url);
			JSONObject jRoot = new JSONObject(json);
			JSONArray jFeatures = jRoot.getJSONArray("features");
			JSONObject jLocation = jFeatures.getJSONObject(0);
			String result = jLocation.getJSONObject("properties").getString("title");
			String country;
			country = jLocation.getJSONObject("properties").getString("local");
			if (country.equals("nl") || country.equals("be")) {
				result = country.toUpperCase() + ": " + result;
			}

			return result;
		} catch (Exception e) {
			F.debugLog(ctx, "getLocationName", e);
			return "";
		}
	}

	/**
	 * Builds a GeoJSON Point with coordinates ordered longitude then latitude.
	 */
	public String getGeoJson(final Context ctx) {
		try {
			JSONArray coord = new JSONArray();

			coord.put(this.getLongitude()).put(this.getLatitude());

			JSONObject g = new JSONObject();
			g.put("type", "Point").put("coordinates", coord);
			return g.toString();
		} catch (JSONException e) {
			F.debugLog(ctx, "getGeoJson: " + this, e);
			return "";
		}
	}

	/**
	 * Replaces commas with dots, so the pair uses a dot whatever separator the shared formatter
	 * produces.
	 */
	private String coordTuple() {
		return (Constants.decimalFormat6.format(getLongitude()) + " " +
				Constants.decimalFormat6.format(getLatitude())
		).replace(",", ".");
	}

	/**
	 * Returns Well-Known Text, not JSON: `POINT (lon lat)` for one coordinate and `LINESTRING` for
	 * two or more. An empty list is thrown and caught, giving an empty string.
	 */
	public static String getGeoJsonGeometry(final Context ctx, final ArrayList<Coordinate> coordinates) {
		try {
			if (coordinates.isEmpty()) {
				throw new Exception("Empty coordinate list");
			} else if (coordinates.size() == 1) {
				return "POINT (" + coordinates.get(0).coordTuple() + ")";
			} else {
				ArrayList<String> coordCombined = new ArrayList<>();

				for (Coordinate coord: coordinates) {
					coordCombined.add(coord.coordTuple());
				}

				return "LINESTRING (" + F.stringJoin(", ", coordCombined) + ")";
			}
		} catch (Exception e) {
			F.debugLog(ctx, "getGeoJsonGeometry", e);
			return "";
		}
	}
}
