/*
 * Orders sightings nearest first. Equal distances are ordered by date, then by species name, so
 * Collections.sort in showByDistance gets a fixed order even when distances tie.
 */
package org.briletia.environment;

import java.util.Comparator;

import org.briletia.classes.EnvironmentSighting;

public class DistanceSorter implements Comparator<EnvironmentSighting> {

	public DistanceSorter() {
		
	}
	
	@Override
	public int compare(EnvironmentSighting o1, EnvironmentSighting o2) {
		if(o1.get_distance()<o2.get_distance()) {
			return -1;
		} else if(o1.get_distance()>o2.get_distance()) {
			return 1;
		} else {
			int compareDate = o1.get_date().compareTo(o2.get_date());
			if(compareDate!=0) {
				return compareDate;
			} else {
				return o1.get_speciesName().compareTo(o2.get_speciesName());
			}
		}
	}

}
