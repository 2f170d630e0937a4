/*
 * Holds one group-to-species link with its rarity and an exotic flag, filled from a database
 * cursor's current row; setters let callers change any value afterwards.
 */
package org.briletia.classes;

import android.database.Cursor;

import org.briletia.utilities.F;

public class GroupElement {

	private boolean exotic;
	private int groupId;
	private int rarity;
	private int speciesId;

	/**
	 * Reads the row the cursor is positioned on, so the caller must move it onto a row first; the
	 * query must return all four named columns.
	 */
	public GroupElement(Cursor c) {
		super();
		this.setGroupId(c.getInt(c.getColumnIndex("group_id")));
		this.setRarity(c.getInt(c.getColumnIndex("rarity")));
		this.setExotic(F.string2boolean(c.getString(c.getColumnIndex("exotic_ind"))));
		this.setSpeciesId(c.getInt(c.getColumnIndex("species_id")));
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getRarity() {
		return rarity;
	}

	public void setRarity(int rarity) {
		this.rarity = rarity;
	}

	public boolean isExotic() {
		return exotic;
	}

	public void setExotic(boolean exotic) {
		this.exotic = exotic;
	}

	public int getSpeciesId() {
		return speciesId;
	}

	public void setSpeciesId(int speciesId) {
		this.speciesId = speciesId;
	}

}
