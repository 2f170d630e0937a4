/*
 * Loads an image on a background thread and paints it stretched over the whole panel. setImage
 * stops any running loader and starts a new thread whose name is the file path or URL; run reads
 * that name, blocks on a MediaTracker, and stores the result in mapImg. The loading flag is shared
 * with paintComponent, which draws a notice while it is set. After each attempt run calls the
 * imageLoaded hook and repaints.
 */
package org.iu.gps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.JPanel;

public class ImagePanel extends JPanel implements Runnable
{
    /**
     * Lock held for a whole load, so two loader threads never update loading and mapImg at the
     * same time.
     */
    Object  synchro = new Object();
    boolean loading = false;
    Thread  thread  = null;

    Image   mapImg  = null;

    ImagePanel()
    {
    }

    ImagePanel(String filename) throws Exception
	{
	    setImage(filename);
	}
    

    /**
     * Hook run on the loader thread after each attempt, whether or not the image loaded.
     */
    void imageLoaded()
    {
	
    }

    public void paintComponent(Graphics _g)
    {
	Graphics2D g = (Graphics2D)_g;
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	if (mapImg != null)
	    g.drawImage(mapImg,0,0, getWidth(), getHeight(), this);
	
	if (loading)
	    {
		g.setColor(new Color(0,0,255));
		g.drawString("Retreiving new image...",10,10);
	    }
    }

    public void run()
    {
	synchronized(synchro)
	    {
		Image img;
		loading = true;
		repaint();

		try
		    {
			// Load the image (blocks)
			String filename = Thread.currentThread().getName();
			// The thread name set by setImage holds the source; an "http:" prefix selects URL
			// loading, anything else a local file path.
			MediaTracker tracker = new MediaTracker(this);
			if (filename.startsWith("http:"))
			    img = getToolkit().getImage(new URL(filename));
			else
			    img = getToolkit().getImage(filename);
			tracker.addImage(img, 0);

			// Wait for it
			try
			    {
				tracker.waitForAll();
			    }
			catch (InterruptedException ex)
			    {
				System.err.println("Error: interrupted during loading images");
			    }

			// On an exception before this point, mapImg keeps the previous image.
			mapImg = img;
		    }
		catch (Exception ex)
		    {
			// Handle the error
			ex.printStackTrace();
		    }
		
		// Cleared even after a failed load, so the notice does not stay on screen.
		loading = false;
		imageLoaded();
		repaint();
	    }
    }

    public void setImage(String filename) throws Exception
    {
	if (thread != null)
	    thread.stop();

	// The filename becomes the thread name, which is how run learns what to load.
	thread = new Thread(this, filename);
	thread.start();
    }
}
