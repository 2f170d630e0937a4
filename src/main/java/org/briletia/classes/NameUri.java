/*
 * Pairs a display name with an Android Uri, and orders instances by name alone.
 */
package org.briletia.classes;

import android.net.Uri;

public class NameUri implements Comparable<NameUri> {
	public String name;
	public Uri uri;
	
	public NameUri(String name, Uri uri){
		this.name = name;
		this.uri = uri;
	}

	@Override
	public int compareTo(NameUri other) {
		// Uses case-sensitive String ordering, so "B" sorts before "a".
		return this.name.compareTo(other.name);
	}
	
	@Override
	public String toString(){
		return name+" / "+uri.toString();
	}
	
}
