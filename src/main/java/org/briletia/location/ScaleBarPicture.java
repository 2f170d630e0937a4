/*
 * Draws a scale bar for the current map view and returns it as a bitmap. getScalebarBitmap first
 * records the bar into the shared Picture. The recording measures the ground distance along the
 * top screen edge, picks a round length, and draws a bracket with its label. It then renders that
 * recording into a new ARGB bitmap of the picture's size, and each call replaces the previous
 * recording.
 */
package org.briletia.location;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import org.briletia.classes.Coordinate;
import org.briletia.utilities.F;

public class ScaleBarPicture
{
	private final Activity act;
	private final GoogleMap gMap;

	protected final Picture scaleBarPicture = new Picture();

	public ScaleBarPicture(Activity act, GoogleMap gMap)
	{
		this.act = act;
		this.gMap = gMap;
	}

	public Bitmap getScalebarBitmap()
	{
		getScaleBarPicture();

		PictureDrawable pictureDrawable;
		pictureDrawable = new PictureDrawable(scaleBarPicture);

		Bitmap mutableBitmap;
		mutableBitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
				pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawPicture(pictureDrawable.getPicture());

		return mutableBitmap;
	}

	private void getScaleBarPicture()
	{
		// An 18 sp text size in pixels; the measured label height then sets the bar's height.
		int w = F.spToPx(act, 18);
		Projection proj = gMap.getProjection();
		LatLng llTmp = proj.fromScreenLocation(new Point(0, 0));
		Coordinate leftTop = new Coordinate(llTmp.latitude, llTmp.longitude);
		llTmp = proj.fromScreenLocation(new Point(F.screenWidth(act) - 1, 0));
		Coordinate rightTop = new Coordinate(llTmp.latitude, llTmp.longitude);

		double distance;
		distance = leftTop.distanceInMeters(rightTop);
		// p starts as half the screen width in pixels and d as the metres that half spans.
		double p = ((double)F.screenWidth(act)) / 2.0;
		double d = distance / 2.0;
		double l = 0.0;

		// largest 5, 2 or 1 times a power of ten that fits in half the screen width
		for (int exp = 9; exp >= 0; exp--) {
			l = 5.0 * Math.pow(10, exp);
			if(l <= d) {
				break;
			}
			l = 2.0 * Math.pow(10, exp);
			if(l <= d) {
				break;
			}
			l = Math.pow(10, exp);
			if(l <= d) {
				break;
			}
		}
		// Scales the pixel length to the chosen round distance. Example: 1080 px over 3000 m gives
		// p 540 and d 1500; the loop stops at l = 1000, so p = 540 × 1000 / 1500 = 360 px,
		// labelled 1km.
		p = p * (l / d);

		Paint whitefull = new Paint();
		whitefull.setColor(Color.WHITE);
		whitefull.setAntiAlias(true);
		whitefull.setStyle(Paint.Style.FILL);
		whitefull.setAlpha(255);

		Paint blackthick = new Paint();
		blackthick.setColor(Color.BLACK);
		blackthick.setAntiAlias(true);
		blackthick.setStyle(Paint.Style.FILL);
		blackthick.setAlpha(255);

		Paint blacktext = new Paint();
		blacktext.setColor(Color.BLACK);
		blacktext.setAntiAlias(true);
		blacktext.setStyle(Paint.Style.FILL);
		blacktext.setAlpha(255);
		blacktext.setTextSize(w);

		// The picture is the bar's length plus 8 px wide and 40 dp high.
		Canvas cs = scaleBarPicture.beginRecording(((int)p)+8, F.dpToPx(act, 40));

		String s = scaleBarLengthText(l);

		Rect bounds = new Rect();

		blacktext.getTextBounds(s, 0, s.length(), bounds);

		// dd, a fifth of the text height, lowers both the label baseline and the tick ends by the
		// same amount.
		int dd = (int)(((double)bounds.height()) / 5.0);

		// White backing drawn first so the black bar, ticks and text sit on top of it.
		cs.drawRect(3, 3, ((int)p)+9, bounds.height()+11, whitefull);

		// Top bar of length p, then right and left ticks 2 px wide reaching down to the label
		// baseline.
		cs.drawRect(5, 5, 5+(int)p, 7, blackthick);
		cs.drawRect(5+(int)p, 5, ((int)p)+7, bounds.height()+7+dd, blackthick);
		cs.drawRect(5, 5, 7, bounds.height()+7+dd, blackthick);

		// Centres the label horizontally between the two ticks.
		cs.drawText(s, 5+(int)(p/2.0-bounds.width()/2.0), bounds.height()+7+dd, blacktext);

		scaleBarPicture.endRecording();
	}

	private String scaleBarLengthText(double distance)
	{
		String s;
		// Values of 1000 or more show as whole km, e.g. 2000 gives 2km; smaller ones as whole m,
		// e.g. 500 gives 500m.
		if (distance >= 1000)		s = (int) (distance / 1000) + "km";
		else						s = (int) distance + "m";
		return s;
	}
}
