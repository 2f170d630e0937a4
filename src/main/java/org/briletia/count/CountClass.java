/*
 * Holds one tally row for the count screen: observations merged by date, taxo and country, with
 * totals of observations and individuals that callers update in place. Ordering reads a shared
 * Settings instance to choose between sorting by taxo or by local name.
 */
package org.briletia.count;

import android.content.Context;

import org.briletia.settings.Settings;

/**
 * Class used to count data
 */
public class CountClass implements Comparable<CountClass>
{
	/**
	 * Shared by every instance, created lazily from the first context passed to getSettings and
	 * then reused.
	 */
	private static Settings settings = null;
	public String date;
	public String nameLocal;
	public String nameSci;
	public String taxo;
	public int speciesId;
	public int speciesGroupId;
	public int regionListId;
	public Context ctx;
	public String countryIsoCode;

	/**
	 * Callers increment these while merging more matching observations into the same entry.
	 */
	public int numberOfIndividuals;
	public int numberOfObservations;

	public CountClass(
			Context ctx,
			String date,
			String nameLocal,
			String nameSci,
			String taxo,
			int speciesId,
			int speciesGroupId,
			int regionListId,
			int numberOfObservations,
			int numberOfIndividuals,
			String countryIsoCode)
	{
		this.ctx = ctx;
		this.date = date;
		this.nameLocal = nameLocal;
		this.nameSci = nameSci;
		this.taxo = taxo;
		this.speciesId = speciesId;
		this.speciesGroupId = speciesGroupId;
		this.regionListId = regionListId;
		this.numberOfIndividuals = numberOfIndividuals;
		this.numberOfObservations = numberOfObservations;
		this.countryIsoCode = countryIsoCode;
	}

	/**
	 * Compare this object to another object of its class
	 */
	@Override
	public int compareTo(CountClass cc)
	{
		// Sort mode "family" orders by the taxo string, and any other mode orders by local name.
		if (getSettings(ctx).getCountSort().equals("family"))
		{
			return this.taxo.compareTo(cc.taxo);
		}
		else
		{
			return this.nameLocal.compareTo(cc.nameLocal);
		}
	}

	/**
	 * Return true if date and taxo are equal
	 */
	public boolean equals(CountClass cc)
	{
		// Country and counts play no part in this comparison.
		return this.date.equals(cc.date) && this.taxo.equals(cc.taxo);
	}

	/**
	 * Get single instance of settings object
	 *
	 * @return Settings object
	 */
	private static Settings getSettings(Context ctx)
	{
		if (settings == null)
		{
			settings = new Settings(ctx);
		}
		return settings;
	}

}
