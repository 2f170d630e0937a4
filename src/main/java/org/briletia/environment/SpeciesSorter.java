/*
 * Orders sightings by species name, then nearest first within each name. Equal names and distances
 * compare as 0, which lets showBySpecies group one species' sightings together.
 */
package org.briletia.environment;

import java.util.Comparator;

import org.briletia.classes.EnvironmentSighting;

public class SpeciesSorter implements Comparator<EnvironmentSighting> {

	public SpeciesSorter() {
		
	}
	
	@Override
	public int compare(EnvironmentSighting o1, EnvironmentSighting o2) {
		int compareName = o1.get_speciesName().compareTo(o2.get_speciesName());
		if(compareName!=0) {
			return compareName;
		} else {
			if(o1.get_distance()==o2.get_distance()) {
				return 0;
			} else {
				return (o1.get_distance()<o2.get_distance()) ? -1 : 1;
			}
		}
	}

}
