/*
 * Shows a downloaded map stretched over the panel, a semi-transparent bitmap placed in the meter
 * coordinates returned by COORD.convertToGK, and a green dot with crosshairs at the current
 * position. setLocation stores the position and requests a new map once the position moves more
 * than a quarter of the panel from the last load centre, or the zoom changes. imageLoaded then
 * makes the load centre and zoom current and computes mapRect, the map's extent in meters, which
 * paintComponent2 uses to place the bitmap. Key presses adjust overlay transparency and the
 * bitmap's bounds, printing the bounds.
 */
package org.iu.gps;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Panel that displays a map.
 */
public class MapPanel extends ImagePanel implements KeyListener
{
    /**
     * getPixels computes 0.56*meters/zoom*5000; at zoom 10000, 100 m gives 0.56*100/10000*5000 =
     * 28 pixels.
     */
    static final double ZOOM = 5000.0;
    static final double ZOOM_CONSTANT = 0.56;

    /**
     * Overlay alpha, kept within 0.0 to 1.0 by the '+' and '-' keys.
     */
    double     transp;

    Image      bitmap;
    /**
     * Bitmap bounds in map meters; y is the top edge, with y growing upward.
     */
    Rectangle  bitmapRect;

    /**
     * Displayed map extent in meters; x is the left edge and y the top edge. Null until
     * imageLoaded first runs, which suppresses the overlay.
     */
    Rectangle  mapRect;

    double     verDil;
    double     horDil;

    double     lon;
    double     lat;

    /**
     * Centre of the map currently shown, set from the load centre in imageLoaded.
     */
    double     mapLon;
    double     mapLat;

    /**
     * Centre and zoom of the most recently requested map.
     */
    double     loadLon;
    double     loadLat;

    double     zoom;
    double     loadZoom;

    /**
     * Dot position in pixels from the last paint, returned by getLocationPixels.
     */
    int x;
    int y;

    public MapPanel()
    {
	bitmap = getToolkit().getImage(Config.getConfigFilename("hd.jpg"));
	bitmapRect = new Rectangle();

	bitmapRect.x = 3477970;
	bitmapRect.y = 5475590;
	bitmapRect.width = 2029;
	bitmapRect.height = 1939;

	transp = 1.0;
	// Blocks the constructor until the bitmap is decoded, so its size is known at first paint.
	MediaTracker tracker = new MediaTracker(this);
	tracker.addImage(bitmap, 0);
	try
	    {
		tracker.waitForAll();
	    }
	catch (InterruptedException ex)
	    {
		System.err.println("Error: interrupted during loading images");
	    }

	verDil =8;
	horDil =8;

	lon = 0;
	lat = 0;

	mapLon = 0;
	mapLat = 0;

	loadLon = 0;
	loadLat = 0;

	zoom = ZOOM;
	loadZoom = ZOOM;
    }


    /**
     * @return the location of the dot
     */
    public Point getLocationPixels()
    {
	return new Point(x,y);
    }

    public Dimension getMinimumSize()
    {
	return new Dimension(512,384);
    }

    public double getPixels(double meters)
    {
	return ZOOM_CONSTANT*meters/zoom * ZOOM;
    }

    public Dimension getPreferredSize()
    {
	return new Dimension(512,384);
    }

    /**
     * Also called straight after setImage in setLocation, so mapRect follows the new centre before
     * the download completes.
     */
    void imageLoaded()
    {
	mapLat = loadLat;
	mapLon = loadLon;
	zoom = loadZoom;

	XY head = COORD.convertToGK(mapLat,mapLon);
	double mpp = metersPerPixel();

	mapRect = new Rectangle();
	// With a 512 px panel at 2 m per pixel, the map spans 1024 m and starts 512 m left of centre.
	mapRect.x = (int)(head.x - (mpp*getWidth())/2);
	mapRect.y = (int)(head.y + (mpp*getHeight())/2);
	mapRect.width  = (int)(mpp*getWidth());
	mapRect.height = (int)(mpp*getHeight());
 
	repaint();
    }

    public void keyPressed(KeyEvent ev)
    {
	char key = ev.getKeyChar();
	switch (key)
	    {
    case '+' : transp += 0.1; transp = transp > 1.0 ? 1.0 : transp; break;
    case '-' : transp -= 0.1; transp = transp < 0.0 ? 0.0 : transp; break;
    case '2' : bitmapRect.y -= 5;break;
    case '4' : bitmapRect.x -= 5;break;
    case '6' : bitmapRect.x += 5;break;
    case '8' : bitmapRect.y += 5;break;
    case 'w' : bitmapRect.height -= 5;break;
    case 'a' : bitmapRect.width -= 5;break;
    case 's' : bitmapRect.width += 5;break;
    case 'y' : bitmapRect.height += 5;break;
	    }
	// Only recognised keys repaint and print the bounds.
	if (new String("2468wyas+-").indexOf(key) >= 0)
	    {
		repaint();
		System.out.println(bitmapRect);
	    }
    }

    public void keyReleased(KeyEvent ev)
    {
	// Do nothing
    }

    public void keyTyped(KeyEvent ev)
    {
	// Do nothing
    }

    public double metersPerPixel()
    {
	// At zoom 5000 this is 1/0.56, about 1.79 m per pixel.
	return 1/getPixels(1.0); // getPixels(1.0) is the number of pixels per meter
    }

    public void paintComponent(Graphics g)
    {
	try
	    {
		paintComponent2(g);
	    }
	catch (Throwable th)
	    {
		System.out.println("Abnormal error during paint: " + th);
	    }
    }

    public void paintComponent2(Graphics _g)
    {
	Graphics2D g = (Graphics2D)_g;
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
	g.setColor(new Color(100,100,100));
	g.fillRect(0,0,getWidth(),getHeight());
	
	// Map
	if (mapImg != null)
	    g.drawImage(mapImg,0,0, getWidth(), getHeight(), this);

	if (bitmap != null && bitmapRect != null && mapRect != null)
	    {
		// Screen x grows rightward like map x, but screen y grows downward, hence the opposite
		// signs.
		double x = -getPixels(mapRect.x - bitmapRect.x);
		double y = getPixels(mapRect.y - bitmapRect.y);
		double width = getPixels(bitmapRect.width);
		double height = getPixels(bitmapRect.height);
		// Overlay bitmap
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,(float)transp));
		g.drawImage(bitmap,(int)x,(int)y, (int)width, (int)height, this);
	    }

	g.setColor(Color.black);
	g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
	g.setStroke(new BasicStroke(5));
	g.drawRect(2,2, getWidth()-5, getHeight()-5);

	// Dot
	try
	    {
		XY headC = COORD.convertToGK(lat,lon);
		XY headP = COORD.convertToGK(mapLat,mapLon);
		// Offset from map centre converted to pixels and added to panel centre; the y difference
		// is reversed for screen orientation.
		x = (int)getPixels(headC.x - headP.x) + getWidth()/2;
		y = (int)getPixels(headP.y - headC.y) + getHeight()/2;

		// At zoom 5000, horDil 8 gives (int)8 / 2 = 4 pixels.
		int xx = (int)(horDil/zoom*ZOOM) / 2;
		int yy = (int)(verDil/zoom*ZOOM) / 2;

		// x and y are updated even when the dot is off-panel; only the drawing is skipped.
		if (y >= 0 && y < getHeight() && x >= 0 && x < getWidth())
		    {
			g.setColor(Color.green);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.7f));
			g.fillOval(x-xx/2,y-yy/2,xx,yy);
			g.setColor(Color.green);

			g.setStroke(new BasicStroke(3));
			g.drawLine(0,y,getWidth(),y);
			g.drawLine(x,0,x,getHeight());
		    }
	    }
	catch (Exception ex)
	    {
	    }

	if (loading)
	    {
		g.setColor(Color.black);
		g.drawString("Retreiving new map...",10,20);
	    }
    }

    public void setDilution(double horDil, double verDil)
    {
	this.horDil = horDil;
	this.verDil = verDil;
	repaint();
    }

    public void setLocation(double _lat, double _lon, double _zoom)
    {
	// Changes under 0.00001 degrees and zoom changes under 1 are ignored entirely.
	if (Math.abs(lat - _lat) < 0.00001 &&
	    Math.abs(lon - _lon) < 0.00001 &&
	    Math.abs(zoom - _zoom) < 1)
	    return;

	lon = _lon;
	lat = _lat;

	XY headC = COORD.convertToGK(_lat,_lon);
	XY headP = COORD.convertToGK(loadLat,loadLon);
	// The limits are a quarter of the panel: 512*50/200 = 128 px across and 384*50/200 = 96 px
	// down.
	if (getPixels(Math.abs(headC.x - headP.x)) > (getWidth()*50)/200 ||
	    getPixels(Math.abs(headC.y - headP.y)) > (getHeight()*50)/200 ||
	    Math.abs(zoom - _zoom) > 1)
	    try
		{
		    loadZoom = _zoom;

		    loadLat = _lat;
		    loadLon = _lon;

		    // The request is centred on the new position and sized 512x384, the panel's preferred
		    // size.
		    String str = "http://www.mapblast.com/gif?&FAM=myblast&CT=" + loadLat + ":" + loadLon + ":" + loadZoom + "&+IC=" + loadLat + ":" + loadLon + ":8:&W=512&H=384&DU=KM";
		    setImage(str);
		    imageLoaded();
		}
	    catch (Exception ex)
		{
		    ex.printStackTrace();
		}

	repaint();
    }
}
