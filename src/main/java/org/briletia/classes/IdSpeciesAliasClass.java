/*
 * Pairs a species id with its name and an alias; instances sort by species name, which is fixed at
 * construction while the id and alias stay changeable.
 */
package org.briletia.classes;

public class IdSpeciesAliasClass implements Comparable<IdSpeciesAliasClass> {
	private int speciesId;
	private final String speciesName;
	private String alias;
	
	public IdSpeciesAliasClass(int speciesId, String speciesName, String alias) {
		super();
		this.speciesId = speciesId;
		this.speciesName = speciesName;
		this.alias = alias;
	}

	public int getSpeciesId() {
		return speciesId;
	}

	public void setSpeciesId(int speciesId) {
		this.speciesId = speciesId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Uses String's case-sensitive natural order, so "Zebra" sorts before "ant"; a null name on
	 * either side throws NullPointerException.
	 */
	@Override
	public int compareTo(IdSpeciesAliasClass another) {
		return this.speciesName.compareTo(another.speciesName);
	}
	
	
}
