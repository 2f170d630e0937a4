/*
 * Displays the public fields of a GPSInfo, found by reflection, as one monospaced label per field.
 * The constructor creates labels for fields not ending in "Age"; setGPSInfo writes each value into
 * the label whose name prefixes the field name and appends "Age" values in parentheses, each
 * update keeping the other part of the text.
 */
package org.iu.gps;

import java.awt.Component;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class GPSInfoView extends JFrame {
	
	Vector content = new Vector();
	GPSInfo gpsInfo;
	
	GPSInfoView() {
		super("GPSInfo Display");
		this.gpsInfo = new GPSInfo();
		Class c = gpsInfo.getClass();
		Field[] fi = c.getFields();
		
		getContentPane().setLayout( new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		Font font = new Font("courier", Font.PLAIN, 12 );
		for ( int i = 0; i < fi.length; i++ ) {
			try {
				String name = fi[i].getName();
				if ( !name.endsWith("Age") ) {
					JLabel l = new JLabel();
					l.setFont( font );
					l.setName(name);
					// Trailing spaces widen the label's preferred size so pack() leaves room for
					// values.
					l.setText(fi[i].getName()+"=                    ");
					content.addElement(l);
					getContentPane().add(l);
				}
			} catch ( Exception e ) {}
		}
		pack();
	}
	
	public void setGPSInfo( GPSInfo gpsInfo ) {
		this.gpsInfo = gpsInfo;
		Class c = gpsInfo.getClass();
		Field[] fi = c.getFields();
		Component[] comps = getContentPane().getComponents();
		for ( int i = 0; i < fi.length; i++ ) {
			try {
				String nameField = fi[i].getName();
				if ( nameField.endsWith("Age") ) {
					// age values are appended in parentheses to the label of the field they belong to
					for ( int j = 0; j < comps.length; j++ ) {
						Component comp = comps[j];
						if ( comp instanceof JLabel ) {
							JLabel label = (JLabel) comp;
							// Prefix matching means a field named speedAge would reach a label
							// named speed.
							if ( nameField.startsWith(label.getName() ) ) {
								String text = label.getText();
								int pos = text.indexOf(" (");
								if ( pos > 0 ) {
									// Dropping the old suffix stops repeated updates from stacking
									// parentheses.
									text = text.substring(0,pos);
								}
								label.setText( text + " ("+ fi[i].get(this.gpsInfo) + ")" );
							}
						}
					}
				} else {
					for ( int j = 0; j < comps.length; j++ ) {
						Component comp = comps[j];
						if ( comp instanceof JLabel ) {
							JLabel label = (JLabel) comp;
							if ( nameField.startsWith(label.getName() ) ) {
								String text = label.getText();
								int pos = text.indexOf(" (");
								String ending = "";
								if ( pos > 0 ) {
									// Keeps an existing age suffix, so "speed=3 (5)" becomes
									// "speed=4 (5)" when speed changes to 4.
									ending = text.substring(pos);
								}
								label.setText( nameField + "=" + fi[i].get(this.gpsInfo) + ending );
							}
						}
					}
				}
			} catch ( Exception e ) {}
		}
	}
}
