/*
 * Grid-specific view of a coordinate. `Coordinate` delegates validity, full text, and per-ordinate
 * values and units to it.
 */
package org.briletia.classes;

import android.content.Context;

public interface CoordinateInterface {
	String toString(Context ctx);
	String getFirstOrdinateRepresentation(Context ctx);
	String getSecondOrdinateRepresentation(Context ctx);
	String getFirstOrdinateUnit(Context ctx);
	String getSecondOrdinateUnit(Context ctx);
	boolean isValid();
}
