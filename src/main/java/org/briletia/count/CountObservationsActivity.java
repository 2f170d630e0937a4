/*
 * Builds a statistics table of observations filtered by the date range, species group and country
 * held in settings. onCreate shows a progress dialog and starts a background thread. That thread
 * reads observations into countList and builds rows in trList: header, per-day blocks,
 * per-species-group blocks, then a totals block inserted right after the header. Progress text and
 * a final LIST_READY message go to a main-looper handler, which adds the rows to the table and
 * dismisses the dialog. Later steps read countList and countryMap as filled by earlier ones, so
 * the step order matters.
 */
package org.briletia.count;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.briletia.R;
import org.briletia.classes.Observation;
import org.briletia.classes.Region;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesGroup;
import org.briletia.fonts.TextViewRobotoBold;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class CountObservationsActivity extends MyActivity
{
	/**
	 * Handler message codes; SHOW_DATE and SHOW_SPECIES_GROUP carry progress text in msg.obj.
	 */
	private static final int SHOW_DATE = -91;
	private static final int LIST_READY = -90;
	private static final int SHOW_SPECIES_GROUP = -92;
	private android.app.ProgressDialog pd;
	private LayoutParams tableParams;
	private android.widget.TableLayout tlMain;
	private android.widget.TableRow.LayoutParams rowDateParams;
	private android.widget.TableRow.LayoutParams rowNumberParams1;
	private android.widget.TableRow.LayoutParams rowNumberParams2;
	/**
	 * Rows are built on the background thread and appear on screen only when LIST_READY is
	 * handled.
	 */
	private List<TableRow> trList;
	/**
	 * Maps a country ISO code to the distinct species ids seen there; an empty code stands for an
	 * unknown country. showObservationsPerDay fills it and showTotalSpeciesInfo reads it.
	 */
	private final Map<String, ArrayList<Integer>> countryMap = new HashMap<>();
	/**
	 * One entry per distinct date, taxo and country, built by getCountListPerDay in cursor order
	 * and later sorted in place.
	 */
	private final List<CountClass> countList = new ArrayList<>();
	/**
	 * These filter values are read from settings once in onCreate, and the background steps use
	 * these copies.
	 */
	private String settingsDateFrom;
	private String settingsDateTill;
	private int settingsSpeciesGroupId;
	private String settingsCountryIso;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.count_observations);

		tlMain = (android.widget.TableLayout) ((Activity) ctx)
				.findViewById(R.id.tableLayout1);

		settingsDateFrom = settings.getCountDateFrom();
		settingsDateTill = settings.getCountDateTill();
		settingsSpeciesGroupId = settings.getCountSpeciesGroupId();
		settingsCountryIso = settings.getCountCountryIso();

		tableParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Date and heading cells span both columns and take all spare width (weight 1).
		rowDateParams = new android.widget.TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		rowDateParams.setMargins(
				(int) ctx.getResources().getDimension(R.dimen.tl_date_item_left),
				(int) ctx.getResources().getDimension(R.dimen.tl_date_item_top),
				(int) ctx.getResources().getDimension(R.dimen.tl_date_item_right),
				(int) ctx.getResources()
						.getDimension(R.dimen.tl_date_item_bottom));
		rowDateParams.span = 2;

		// Label column: sized to its text, with weight 0 so it gets no spare width.
		rowNumberParams1 = new android.widget.TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		rowNumberParams1
				.setMargins(
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_left),
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_top),
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_right),
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_bottom));
		// Value column: weight 1 takes the remaining row width.
		rowNumberParams2 = new android.widget.TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		rowNumberParams2
				.setMargins(
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_left),
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_top),
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_right),
						(int) ctx.getResources().getDimension(R.dimen.tl_number_item_bottom));

		// The dialog is indeterminate and not cancelable; only the LIST_READY branch dismisses it.
		pd = android.app.ProgressDialog.show(ctx,
				ctx.getString(R.string.PLEASE_WAIT), "", true, false);

		trList = new ArrayList<>();
		tlMain.removeAllViews();

		trList = new ArrayList<>();

		// All data reading and row building runs off the main thread; results reach the screen
		// only through the handler.
		new Thread(doListThread).start();

	}

	private final Runnable doListThread = new Runnable()
	{
		@Override
		public void run()
		{
			// Must run first because every later step reads countList. showObservationsPerDay must
			// come before showTotalSpeciesInfo, since it fills countryMap. It must also come
			// before showSpeciesPerSpeciesGroup, which re-sorts countList and would break the
			// grouping by date.
			getCountListPerDay();//puts things in a List
			showHeader();//date range and species group
			showObservationsPerDay();
			showSpeciesPerSpeciesGroup();
			// Inserts its rows at fixed positions just after the two header rows instead of
			// appending.
			showTotalSpeciesInfo();
			handler.sendEmptyMessage(LIST_READY);
		}
	};

	/**
	 * Runs on the main thread; this is the only place rows are added to tlMain.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SHOW_DATE:
				case SHOW_SPECIES_GROUP:
					pd.setMessage(msg.obj.toString());
					break;
				case LIST_READY:
					// Rows are added in list order, so the insert positions chosen earlier decide
					// the on-screen order.
					for (int i = 0; i < trList.size(); i++)
					{
						tlMain.addView(trList.get(i));
					}
					// Header and totals rows are still shown; this only appends a notice below
					// them.
					if (countList.isEmpty())
					{
						TextView tv = new TextView(ctx);
						tv.setText(ctx.getString(
								R.string.NO_OBSERVATIONS_FOUND));
						tlMain.addView(tv);
					}
					if (pd != null)
					{
						// Any exception from dismissing the dialog is swallowed, so the finished
						// table stays shown.
						try
						{
							pd.dismiss();
						} catch (Exception ex)
						{
						}
					}
					break;
				default:
					break;
			}
		}
	};

	private void showHeader()
	{
		TableRow tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		TextViewRobotoBold tog = new TextViewRobotoBold(ctx);
		// A group id of 0 means no group filter.
		tog.setText(settingsSpeciesGroupId == 0 ?
				getString(R.string.ALL_SPECIES_GROUPS) :
				SpeciesGroup.getSpeciesGroup(ctx, settingsSpeciesGroupId).toString());
		tog.setTextSize(20f);
		tr.addView(tog);
		trList.add(tr);

		String header = F.capitalize(getString(R.string.FROM))
				+ " " + settingsDateFrom + " "
				+ getString(R.string.TO) + " "
				+ settingsDateTill + ":";
		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		TextView tv = new TextView(ctx);
		tv.setText(header);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLayoutParams(rowDateParams);
		tr.addView(tv);
		trList.add(tr);

		handler.sendEmptyMessage(trList.size());
	}

	private void showTotalSpeciesInfo()
	{
		// Each countList entry already holds summed numbers for its date, taxo and country, so
		// summing entries gives grand totals. Species are counted by distinct speciesId.
		List<Integer> allSpecies = new ArrayList<>();
		int numberOfObservations = 0;
		int numberOfIndividuals = 0;
		for (CountClass cc : countList)
		{
			numberOfObservations += cc.numberOfObservations;
			numberOfIndividuals += cc.numberOfIndividuals;
			if (!allSpecies.contains(cc.speciesId))
			{
				allSpecies.add(cc.speciesId);
			}
		}
		int numberOfSpecies = allSpecies.size();

		TableRow tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		TextView tv = new TextView(ctx);
		tv.setText(getString(R.string.TOTAL));
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLayoutParams(rowDateParams);
		tr.addView(tv);
		// Index 2 places the totals block right after the two rows from showHeader and ahead of
		// all per-day rows.
		trList.add(2, tr);

		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.OBSERVATIONS);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		String x = Integer.toString(numberOfObservations);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(3, tr);

		// Don't show if only one country
		int row2 = 4;
		if (countryMap.size()>1)
		{
			tr = new TableRow(ctx);
			tr.setLayoutParams(tableParams);
			tv = new TextView(ctx);
			tv.setText(R.string.SPECIES_PLURAL);
			tv.setLayoutParams(rowNumberParams1);
			tr.addView(tv);
			tv = new TextView(ctx);
			x = Integer.toString(numberOfSpecies);
			tv.setText(x);
			tv.setLayoutParams(rowNumberParams2);
			tr.addView(tv);
			trList.add(4, tr);
			// Shifts the following inserts down by one because the species row took index 4.
			row2 = 5;
		}
		// Shown species per country
		for(String iso:countryMap.keySet())
		{
			// An empty ISO code is shown as UNKNOWN; any other code is resolved to a region name.
			String countryName = iso.isEmpty()? getString(R.string.UNKNOWN) :
					Region.getRegionByIsoCode(ctx, iso).getName();
			tr = new TableRow(ctx);
			tr.setLayoutParams(tableParams);
			tv = new TextView(ctx);
			tv.setText(getString(R.string.SPECIES_PLURAL)+" "
					+getString(R.string.IN)+" "+countryName);
			tv.setLayoutParams(rowNumberParams1);
			tr.addView(tv);
			tv = new TextView(ctx);
			ArrayList<Integer> speciesList = countryMap.get(iso);
			x = Integer.toString(speciesList==null? 0 : speciesList.size());
			tv.setText(x);
			tv.setLayoutParams(rowNumberParams2);
			tr.addView(tv);
			trList.add(row2, tr);
			row2++;
		}

		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.NUM_INDIVIDUALS_SEEN);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		x = Integer.toString(numberOfIndividuals);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		// Example with two countries: total heading at 2, observations at 3, species at 4, one row
		// per country at 5 and 6 in HashMap iteration order, then this row at 7. With one country,
		// the country row lands at 4 and this row at 5.
		trList.add(row2, tr);
	}

	private void getCountListPerDay()
	{
		// Selection of species is done by the combination of date and species,
		// not by speciesId!
		Cursor cursor = observationDB.observationsCursorForCounting(
				settingsDateFrom, settingsDateTill);
		// A row is skipped when it is uncertain and uncertain observations are not counted, or
		// when a group filter is set (non-zero) and the observation's group differs.
		while (cursor.moveToNext())
		{
			Observation obs = new Observation(ctx, cursor);
			F.debugLog(ctx,obs.toString());
			if ((!obs.isCertain() && !settings.getCountUncertain()) ||
					settingsSpeciesGroupId!=0 &&
							settingsSpeciesGroupId!=obs.getSpeciesGroupId() )
			{
				continue;
			}
			Species species = Species.getSingleSpecies(ctx,
					obs.getRegionSet(), obs.getSpeciesId());
			// Species with an id of 0 or less skip the type check; all others need a type that
			// speciesTypeAllowed accepts.
			if (species.getSpeciesId()>0 &&
					! speciesTypeAllowed(species.getSpeciesType()))
			{
				continue;
			}
			// OK, proceed for this observation (cursor)
			String d = cursor.getString(cursor
					.getColumnIndexOrThrow("date"));
			// The date reaches the progress dialog before the country check, so rows filtered out
			// by country still update it.
			Message msg = new Message();
			msg.what = SHOW_DATE;
			msg.obj = d;
			handler.sendMessage(msg);
			String iso = cursor.getString(cursor
					.getColumnIndexOrThrow("country_iso"));
			// An empty country setting accepts every country.
			if (!settingsCountryIso.isEmpty() && !settingsCountryIso.equals(iso))
			{
				continue;
			}
			String speciesNameSci = F.capitalize(cursor.getString(cursor
					.getColumnIndexOrThrow("species_name_scientific")));
			String taxo = F.taxo(speciesNameSci);
			int number = cursor.getInt(cursor
					.getColumnIndexOrThrow("number"));

			// Check to see if we've already added this date+taxo+country to the countList
			boolean add = true;
			for (int i = 0; i < countList.size(); i++)
			{
				CountClass cc = countList.get(i);
				if (cc.date.equals(d) && cc.taxo.equals(taxo) &&
						cc.countryIsoCode.equals(iso))
				{
					add = false;
					// The matching entry takes the group of the latest merged observation.
					// Example: two rows with the same date, taxo and country and numbers 3 and 2
					// become one entry with 5 individuals and 2 observations.
					cc.speciesGroupId = obs.getSpeciesGroupId();
					cc.numberOfIndividuals += number;
					cc.numberOfObservations++;
					countList.set(i, cc);
					break;
				}
			}
			if (add)
			{
				// A new entry starts at one observation with this row's number as its individuals.
				CountClass tempCC = new CountClass(ctx, d,
						obs.getSpeciesNameLocal(),
						speciesNameSci, taxo, obs.getSpeciesId(),
						obs.getSpeciesGroupId(), obs.getRegionSet().getRegionListId(),
						1, number, iso);
				countList.add(tempCC);
			}
		}
		cursor.close();
	}

	/**
	 * Emits a day block each time the date changes, so entries for one date must be adjacent in
	 * countList; the last day is flushed after the loop. It also fills countryMap for the totals
	 * block.
	 */
	private void showObservationsPerDay()
	{
		List<Integer> speciesList = new ArrayList<>(); // List of species Ids
		List<Integer> speciesGroupList = new ArrayList<>(); // List of species group Ids
		// Species ids seen per country
		ArrayList<Integer> speciesListForCountry;
		// An empty string means no day has started yet, so the first date change emits no block.
		String prevDate = "";
		int totalIndividuals = 0;
		int observationsPerDay = 0;
		int totalSpecies = 0;
		for (CountClass cc : countList)
		{
			if (!cc.date.equals(prevDate))
			{
				if (prevDate.length() > 0)
				{
					showDayInfo(prevDate, observationsPerDay,
							speciesGroupList.size(), totalSpecies,
							totalIndividuals);
				}
				prevDate = cc.date;
				Message msg = new Message();
				msg.what = SHOW_DATE;
				msg.obj = prevDate;
				handler.sendMessage(msg);
				speciesGroupList = new ArrayList<>();
				observationsPerDay = 0;
				totalSpecies = 0;
				totalIndividuals = 0;
			}
			if (!speciesList.contains(cc.speciesId))
			{
				speciesList.add(cc.speciesId);
			}
			speciesListForCountry = countryMap.get(cc.countryIsoCode);
			if (speciesListForCountry==null)
			{
				speciesListForCountry = new ArrayList<>();
				countryMap.put(cc.countryIsoCode, speciesListForCountry);
				speciesListForCountry.add(cc.speciesId);
			}
			else if (!speciesListForCountry.contains(cc.speciesId))
			{
				speciesListForCountry.add(cc.speciesId);
			}
			if (!speciesGroupList.contains(cc.speciesGroupId))
			{
				speciesGroupList.add(cc.speciesGroupId);
			}
			// Counts entries, not distinct species: the same taxo seen in two countries on one day
			// adds 2.
			totalSpecies++;
			totalIndividuals += cc.numberOfIndividuals;
			observationsPerDay += cc.numberOfObservations;
		}
		// Show the remaining info of the last day
		if (prevDate.length() > 0)
		{
			showDayInfo(prevDate, observationsPerDay, speciesGroupList.size(),
					totalSpecies, totalIndividuals);
		}
	}

	/**
	 * Appends a date row followed by its count rows; the species groups row appears only when no
	 * single group is selected.
	 */
	private void showDayInfo(String prevDate, int totalObservations,
							 int speciesGroupPerDay, int totalSpecies, int totalIndividuals)
	{
		// prevDate row
		TableRow tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);

		TextView tv = new TextView(ctx);
		tv.setText(prevDate);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLayoutParams(rowDateParams);
		tr.addView(tv);
		trList.add(tr);

		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.OBSERVATIONS);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		String x = Integer.toString(totalObservations);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);

		int speciesGroupId = settings.getCountSpeciesGroupId();
		// Leave this out if only one species group is counted
		if (speciesGroupId == 0)
		{
			tr = new TableRow(ctx);
			tr.setLayoutParams(tableParams);
			tv = new TextView(ctx);
			tv.setText(R.string.SPECIES_GROUPS);
			tv.setLayoutParams(rowNumberParams1);
			tr.addView(tv);
			tv = new TextView(ctx);
			x = Integer.toString(speciesGroupPerDay);
			tv.setText(x);
			tv.setLayoutParams(rowNumberParams2);
			tr.addView(tv);
			trList.add(tr);
		}
		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.SPECIES_PLURAL);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		x = Integer.toString(totalSpecies);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);
		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.NUM_INDIVIDUALS_SEEN);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		x = Integer.toString(totalIndividuals);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);
	}

	private void showSpeciesPerSpeciesGroup()
	{
		// Reorders countList by the count sort setting (see CountClass.compareTo). This must come
		// after showObservationsPerDay, which needs the entries grouped by date.
		Collections.sort(countList);
		// A group gets a block only when it passes the filter and has entries; otherwise
		// showSpeciesGroupInfo adds no rows.
		for (SpeciesGroup sg : SpeciesGroup.getSpeciesGroups(ctx))
		{
			if (settingsSpeciesGroupId==0 ||
					settingsSpeciesGroupId==sg.getSpeciesGroupId())
			{
				Message msg = new Message();
				msg.what = SHOW_SPECIES_GROUP;
				msg.obj = sg.toString();
				handler.sendMessage(msg);
				showSpeciesGroupInfo(sg);
			}
		}
	}

	private void showSpeciesGroupInfo(SpeciesGroup sg)
	{
		int speciesGroupId = sg.getSpeciesGroupId();
		ArrayList<SpeciesAndNumbersClass> speciesList = new ArrayList<>();
		int totalIndividuals = 0;
		int totalObservations = 0;
		for (CountClass cc : countList)
		{
			if (cc.speciesGroupId == speciesGroupId)
			{
				// Looked up for its sort rank and taxo values, which are used only when a new line
				// is created.
				Species sp = Species.getSingleSpecies(ctx, cc.speciesId);
				totalIndividuals += cc.numberOfIndividuals;
				totalObservations += cc.numberOfObservations;
				// Entries are merged by local name, so the same species on several days or in
				// several countries becomes one line with summed numbers.
				SpeciesAndNumbersClass san = SpeciesAndNumbersClass.getSpeciesAndNumbersClass(speciesList, cc.nameLocal);
				if (san == null)
				{
					// Add a new SpeciesAndNumbersClass
					SpeciesAndNumbersClass newSan = new SpeciesAndNumbersClass(ctx, cc.nameLocal, cc.numberOfObservations,
							cc.numberOfIndividuals, sp.getSortOrderRank(), sp.getSortOrderTaxo());
					speciesList.add(newSan);
				}
				else
				{
					san.numberOfIndividuals += cc.numberOfIndividuals;
					san.numberOfObservations += cc.numberOfObservations;
				}
			}
		}
		// Order follows the natural ordering of SpeciesAndNumbersClass.
		Collections.sort(speciesList);
		int numberOfSpecies = speciesList.size();
		// Don't do anything if no species were found in the speciesGroup
		if (numberOfSpecies == 0)
		{
			return;
		}

		// species group name
		TableRow tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		TextView tv = new TextView(ctx);
		tv.setText(sg.toString());
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLayoutParams(rowDateParams);
		tr.addView(tv);
		trList.add(tr);

		// Observation text
		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.OBSERVATIONS);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);

		tv = new TextView(ctx);
		String x = Integer.toString(totalObservations);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);
		// species text
		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.SPECIES_PLURAL);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		x = Integer.toString(numberOfSpecies);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);
		// individuals text
		tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		tv = new TextView(ctx);
		tv.setText(R.string.NUM_INDIVIDUALS_SEEN);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		x = Integer.toString(totalIndividuals);
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);
		// One row per species, after the group's summary rows.
		for (SpeciesAndNumbersClass san : speciesList)
		{
			showNumberOfSpecies(san.name, san.numberOfIndividuals, san.numberOfObservations);
		}
	}

	/**
	 * The label column shows individuals with observations in brackets, for example 5 (2); the
	 * value column shows the capitalized name.
	 */
	private void showNumberOfSpecies(String species, int number, int numberObservations)
	{
		TableRow tr = new TableRow(ctx);
		tr.setLayoutParams(tableParams);
		TextView tv = new TextView(ctx);
		String x = number + " (" + numberObservations + ")";
		tv.setText(x);
		tv.setLayoutParams(rowNumberParams1);
		tr.addView(tv);
		tv = new TextView(ctx);
		tv.setText(F.capitalize(species));
		tv.setLayoutParams(rowNumberParams2);
		tr.addView(tv);
		trList.add(tr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.count_observations, menu);
		F.setMenuItemsWhite(ctx, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.up)
		{
			// Up jumps to the top at once.
			final ScrollView scroller = (ScrollView) findViewById(R.id.scrollView1);
			scroller.scrollTo(0, 0);
			return true;
		}
		else if (item.getItemId() == R.id.down)
		{
			final ScrollView scroller = (ScrollView) findViewById(R.id.scrollView1);
			// Posted to the view's queue so the scroll to the bottom runs after pending layout
			// work.
			scroller.post(new Runnable()
			{
				public void run()
				{
					scroller.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			return true;
		}
		else
		{
			// Returning false leaves unhandled items to other handlers.
			return false;
		}
	}

	/**
	 * Maps a species type code to whether it is counted. S is always counted; M, Y, I, V and H
	 * each follow their own count setting; any other code is excluded.
	 */
	private boolean speciesTypeAllowed(String speciesType)
	{
		switch (speciesType)
		{
			case "S":
				return true;
			case "M":
				return settings.getCountMultiSpecies();
			case "Y":
				return settings.getCountSynonym();
			case "I":
				return settings.getCountSubSpecies();
			case "V":
				return settings.getCountVariant();
			case "H":
				return settings.getCountHybrid();
			default:
				return false;
		}
	}
}
