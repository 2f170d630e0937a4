/*
 * Draws a compass-style disc with an arrow at the current direction in degrees and lets a click
 * set that direction. mouseClick turns the click position into a clockwise angle from straight up,
 * stores it through setDirection, which repaints, and fires an ActionEvent to the button's
 * listeners.
 */
package org.iu.gps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;

public class DirectionPanel extends AbstractButton
{
	protected int id;

	protected double direction;


	public DirectionPanel()
	{
		this.id = 0;
		this.direction = 0.0;

		setModel( new DefaultButtonModel() );

		addMouseListener( new MouseAdapter()
			{
				public void mouseClicked( MouseEvent e )
				{
					mouseClick( e );
				}
			} );
	}
	public double getDirection()
	{
		return direction;
	}
	public Dimension getPreferredSize()
	{
		return new Dimension( 60, 60 );
	}
	public void mouseClick( MouseEvent e )
	{
		if ( !isEnabled() )

			return;

		double x = e.getX();
		double y = e.getY();

		x -= (double) (getWidth() /2);
		y -= (double) (getHeight()/2);

		double l = Math.sqrt( x*x+y*y );
		// Measures clockwise from up because screen y grows downwards: a click right of centre
		// gives 90, above gives 0, left gives -90, which becomes 270.
		double alpha = Math.toDegrees( Math.atan2( x/l, -(y/l) ) );

		if ( alpha < 0.0 )

			alpha += 360.0;

		setDirection( alpha );

		fireActionPerformed( new ActionEvent( this, id++, "dirPanel" ) );
	}
	public void paintComponent( Graphics g )
	{
		Graphics2D g2 = (Graphics2D) g;
		int x = (int) getBounds().x;
		int y = (int) getBounds().y;
		int s = Math.min( getWidth()-1, getHeight()-1 );


		g2.clearRect( 0, 0, s, s );
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		g2.setColor( Color.blue );

		g2.fillOval( 0, 0, s, s );

		g2.setColor( Color.black );
		g2.setStroke( new BasicStroke( 2.0F ) );

		g2.drawOval( 1, 1, s-2, s-2 );

		// The arrow polygon points down the +y axis, so adding 180 degrees makes direction 0 point
		// up; with y downwards a positive angle turns clockwise.
		double d = Math.toRadians( direction+180.0 );

		double r1 = 10.0;
		double r2 = 20.0;
		double r3 = 80.0;
		double r4 = 5.0;

		AffineTransform atDesign = AffineTransform.getRotateInstance( d, s/2, s/2 );
		AffineTransform atold    = g2.getTransform();

		g2.transform( atDesign );

		g2.setColor( Color.white );

		int[] Px = new int[] { -(int) r1, (int) r1, (int) r4, (int) r2, 0, -(int) r2, -(int) r4 };
		int[] Py = new int[] { 0, 0, (int) r3, (int) r3, (int) (r3+2.0*r1), (int) r3, (int) r3 };

		for ( int i=0; i < 7; i++ )
		{
			// Scales the design units into the disc: with s = 60 the tip at 100 maps to 100*60/210
			// = 28, plus 30 for the centre.
			Px[i] = Px[i]*s/210 + s/2;
			Py[i] = Py[i]*s/210 + s/2;
		}
		g2.fillPolygon( Px, Py, 7 );

		g2.setTransform( atold );
		g2.setColor( Color.yellow );
		g2.setFont( new Font( "arial", Font.BOLD, s*25/100 ) );

		// text positions (x, y pairs), one per quadrant of the direction
		int[] T = new int[8];

		String grad = new Integer( (int) direction ).toString()+"°";

		int w = g2.getFontMetrics().stringWidth( grad )*2/3;
		int h = g2.getFontMetrics().getHeight()*2/3;

		T[0] = s/2-w;
		T[1] = s/2;
		T[2] = s/2-w;
		T[3] = s/2-h;
		T[4] = s/2;
		T[5] = s/2-h;
		T[6] = s/2;
		T[7] = s/2;

		// The cast binds before the division, so 135 gives 1*2 = 2; the text lands on the side
		// away from the arrow, and n+1 stays inside T only for direction in [0, 360).
		int n = (int) direction/90*2;

		g2.drawString( grad, T[n], T[n+1]+g2.getFont().getSize() );
	}
	public void setDirection( double direction )
	{
		this.direction = direction;

		repaint();
	}
}
