/*
 * Holds one species group's counting record for a transect. It stores whether all species and all
 * individuals were counted as `ThreeStateBoolean` values, plus notes and a project id. It is built
 * either from values or from the current row of a cursor. Every field is final.
 */
package org.briletia.classes;

import android.database.Cursor;

public class Counting {
	private final int speciesGroupId;
    private final int projectId;
	private final ThreeStateBoolean allSpeciesCounted, allIndividualsCounted;
	private final String transectUuid, notes;

	public Counting(final String transectUuid, final int speciesGroupId, final ThreeStateBoolean allSpeciesCounted,
					final ThreeStateBoolean allIndividualsCounted, final String notes, final int projectId) {
		this.transectUuid = transectUuid;
		this.speciesGroupId = speciesGroupId;
		this.allSpeciesCounted = allSpeciesCounted;
		this.allIndividualsCounted = allIndividualsCounted;
		this.notes = notes;
		this.projectId = projectId;
	}

	/**
	 * The cursor must sit on a row with `uuid`, `speciesgroup_id`, `all_species`,
	 * `all_individuals`, `project_id` and `notes`. A missing column makes `getColumnIndexOrThrow`
	 * throw `IllegalArgumentException`. The two integer flag columns go to the `ThreeStateBoolean`
	 * constructor.
	 */
	public Counting(final Cursor cur) {
		this.transectUuid = cur.getString(cur.getColumnIndexOrThrow("uuid"));
		this.speciesGroupId = cur.getInt(cur.getColumnIndexOrThrow("speciesgroup_id"));
		this.allSpeciesCounted = new ThreeStateBoolean(cur.getInt(cur.getColumnIndexOrThrow("all_species")));
		this.allIndividualsCounted = new ThreeStateBoolean(cur.getInt(cur.getColumnIndexOrThrow("all_individuals")));
		this.projectId = cur.getInt(cur.getColumnIndexOrThrow("project_id"));
		this.notes = cur.getString(cur.getColumnIndexOrThrow("notes"));
	}

	/**
	 * Omits the transect uuid, project and notes.
	 */
	public String toString() {
		return "Counting " + this.speciesGroupId + " " + this.allSpeciesCounted + " " + this.allIndividualsCounted;
	}

	public int getSpeciesGroupId() {
		return this.speciesGroupId;
	}

    public ThreeStateBoolean getAllSpeciesCounted() {
        return this.allSpeciesCounted;
    }

	public ThreeStateBoolean getAllIndividualsCounted() {
		return this.allIndividualsCounted;
	}

	public String getNotes() {
		return this.notes;
	}

    public int getProjectId() {
        return this.projectId;
    }

	public String getTransectUuid() {
		return this.transectUuid;
	}
}
