/*
 * Splits an NMEA sentence into fields: each nextToken returns the text before the nearest comma or
 * asterisk and drops it along with that delimiter.
 */
package org.iu.gps;

/** Like StringTokenizer, tokenizes an NMEA sentence */

class NMEATokenizer {
	
	private String msg;
	
	NMEATokenizer(String s){
		this.msg = s;
	}

	private int getPos(){
		int pos1, pos2;
		pos1 = msg.indexOf(",");
		pos2 = msg.indexOf("*");
		if (pos1 == -1 && pos2 == -1) return -1;
		if (pos1 == -1) pos1 = msg.length() -1;
		if (pos2 == -1) pos2 = msg.length() -1;
		return Math.min(pos1, pos2);
	}
	
	
	boolean hasMoreTokens(){
		int pos = getPos();
		return pos >= 0;
	}
	
	/**
	 * Call only after hasMoreTokens returns true, since a getPos of -1 makes substring throw.
	 */
	String nextToken(){
		String s = msg.substring(0, getPos());
		
		msg = msg.substring(getPos()+1);
		return s;
	}
}
