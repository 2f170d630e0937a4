/*
 * Counts sightings between two configured dates and shows them as a table of day blocks,
 * species-group blocks and totals. onCreate takes a snapshot of the count settings and layout
 * parameters. startDoList then shows a progress dialog and runs doList on a worker thread. doList
 * reads the sightings cursor, merges rows into countList by date and taxo, and fills countryMap
 * with the species seen per country. It appends TableRows to trList through the show helpers, and
 * inserts the total block near the top last. Progress text and the final LIST_READY reach the main
 * thread through handler, which adds the rows to tlMain and dismisses the dialog.
 */
package org.briletia.count;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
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
import org.briletia.database.CountryDB;
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class CountSightingsActivity extends MyActivity {
	
	/**
	 * Handler what-codes; handleMessage acts only on these four values and ignores any other
	 * value.
	 */
	private static final int LIST_READY = -90;
	private static final int SHOW_DATE = -91;
	private static final int SHOW_SPECIESGROUP = -92;
	private static final int SHOW_MESSAGE = -93;

	/**
	 * Rows built by the worker thread in display order; index 0 is the period header, and
	 * showTotalSpeciesInfo inserts the total block right after it. They reach tlMain only when
	 * LIST_READY is handled.
	 */
	private List<TableRow> trList;
	private TableLayout tlMain;
	
	private ProgressDialog pd;
	
	/**
	 * Count settings read once in onCreate; a species-group id of 0 and an empty ISO code each
	 * mean no filter on that field.
	 */
	private String settingsDateFrom;
	private String settingsDateTill;
	private int settingsSpeciesgroupId;
	private int settingsLangId;
	private String settingsIso;
	
	/**
	 * Shared between worker and handler: the worker writes a field before sending the matching
	 * SHOW_ message, and the handler shows whatever value the field holds when it processes that
	 * message.
	 */
	private String date;
	private String speciesgroup;
	private String message;
	
    private FrameLayout.LayoutParams tableParams;
    private TableRow.LayoutParams rowDateParams;
    private TableRow.LayoutParams rowNumberParams1;
    private TableRow.LayoutParams rowNumberParams2;
	
	/**
	 * One entry per distinct pair of date and taxo from the cursor, holding summed individuals and
	 * a sighting count; read by the handler's empty check and by showSpeciesGroupInfo.
	 */
	private final List<CountClass> countList = new ArrayList<CountClass>();
    /**
     * Maps a country ISO code to the distinct species ids seen there; its key count gives the
     * number of per-country rows in the total block.
     */
    private Map<String, ArrayList<Integer>> countryMap;   
				
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.count_sightings);
		
        // Must follow setContentView, since the table is looked up in the layout that call
        // installs.
        tlMain = (TableLayout)((Activity) ctx).findViewById(R.id.tableLayout1);
        
        settingsDateFrom = settings.getCountDateFrom();
        settingsDateTill = settings.getCountDateTill();
        settingsSpeciesgroupId = settings.getCountSpeciesgroupId();
        settingsLangId = settings.getCountLangId();
        settingsIso =  settings.getCountCountryIso();
        
        tableParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Used for the header, date and group-title cells: span 2 lets one bold cell cover both
        // columns of the label/value rows.
        rowDateParams = new TableRow.LayoutParams(
        		TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        rowDateParams.setMargins(
        		(int)ctx.getResources().getDimension(R.dimen.tl_date_item_left),
        		(int)ctx.getResources().getDimension(R.dimen.tl_date_item_top), 
        		(int)ctx.getResources().getDimension(R.dimen.tl_date_item_right), 
        		(int)ctx.getResources().getDimension(R.dimen.tl_date_item_bottom));
        rowDateParams.span = 2;
        
        // Label column: weight 0 keeps it at its text width.
        rowNumberParams1 = new TableRow.LayoutParams(
        		TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
        rowNumberParams1.setMargins(
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_left),
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_top), 
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_right), 
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_bottom));
        
        // Value column: weight 1 gives it all remaining row width.
        rowNumberParams2 = new TableRow.LayoutParams(
        		TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        rowNumberParams2.setMargins(
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_left),
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_top), 
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_right), 
        		(int)ctx.getResources().getDimension(R.dimen.tl_number_item_bottom));


        trList = new ArrayList<TableRow>();
		startDoList();		
	}
	
	private void startDoList() {	
		// Indeterminate and not cancelable, so it stays up until the handler dismisses it on
		// LIST_READY.
		pd = ProgressDialog.show(ctx, ctx.getString(R.string.PLEASE_WAIT), "", true, false);

		// Clears rows shown earlier so the rebuild starts from an empty table.
		tlMain.removeAllViews();
		trList = new ArrayList<TableRow>();
		new Thread(doListThread).start();
	}

	
	      /**
	       * Runs the whole count off the main thread; LIST_READY is sent only after doList
	       * returns, so the handler adds trList in its finished state. If doList throws,
	       * LIST_READY is not sent and the dialog stays.
	       */
	      private final Runnable doListThread = new Runnable() {
	        	public void run() {
	        		doList();
	        		handler.sendEmptyMessage(LIST_READY);
	        	}
	        };
	        
	        
	        /**
	         * Bound to the main looper, so dialog and table updates run on the UI thread although
	         * the messages come from the worker.
	         */
	        private final Handler handler = new Handler(Looper.getMainLooper()) {
	    		public void handleMessage(Message m) {
	    			switch (m.what) {
	    			case SHOW_DATE:
	    				pd.setMessage(date);
	    				break;
	    			case SHOW_SPECIESGROUP:
	    				pd.setMessage(speciesgroup);
	    				break;
	    			case SHOW_MESSAGE:
	    				pd.setMessage(message);
	    				break;
	    			// Rows are added in trList order; when countList is empty, the period header
	    			// and a zero total block come before the no-sightings text.
	    			case LIST_READY:	
	    				for (int i=0; i<trList.size(); i++) {
	    					tlMain.addView(trList.get(i));
	    				}
	    				if (countList.isEmpty()) {
		    				TextView tv = new TextView(ctx);
		    				tv.setText(ctx.getString(R.string.NO_SIGHTINGS));
		    				tlMain.addView(tv);
	    				}
	    				// pd is checked for null and any exception from dismiss is discarded, so
	    				// LIST_READY handling ends here in every case.
	    				if (pd != null) {
	    					try {
	    						pd.dismiss();
	    					} catch (Exception e) {}
	    				}
	    				break;
	    			}
	    		}
	    	};
	    	
			/**
			 * Runs on the worker thread in three passes: it merges cursor rows into countList,
			 * walks countList to emit one block per day, then emits the group blocks and inserts
			 * the total block.
			 */
			private void doList() {
				// Reset on each run so per-country species sets start empty.
				countryMap = new HashMap<String, ArrayList<Integer>>();
				
				String header = F.capitalize(getString(R.string.FROM)) +
						" " + settingsDateFrom + " " +
						getString(R.string.TOTENMET) + " " +
						settingsDateTill + ":";
				
	            TableRow tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
	            TextView headerTv = new TextView(ctx);
	            headerTv.setText(header);
	            headerTv.setTypeface(null, android.graphics.Typeface.BOLD);
	            headerTv.setLayoutParams(rowDateParams);
	            tableRow.addView(headerTv);
	            // Stays at index 0; showTotalSpeciesInfo depends on this when it inserts at
	            // indices 1 and up.
	            trList.add(tableRow);
	            
	            handler.sendEmptyMessage(trList.size());
	            	
				// Database helpers used during this run; all three are closed at the end of
				// doList.
				SightingsDB sightingsDb = new SightingsDB(ctx).open();
				SpeciesDB speciesDb = new SpeciesDB(ctx).open();
				CountryDB countryDb = new CountryDB(ctx).open(false);
				
				message = getString(R.string.CALC_COUNTRIES);
				handler.sendEmptyMessage(SHOW_MESSAGE);
				// Called before the counting cursor is opened; meanwhile the dialog shows the
				// CALC_COUNTRIES text.
				sightingsDb.recalcCountries(false, null);
				
	            // Returns rows between the two configured dates; the group, type and country
	            // filters are applied in the loop below.
	            Cursor c = sightingsDb.sightingsCursorForCounting(settingsDateFrom, 
	            		settingsDateTill);
	            
	            // Each row passes three filters in turn: species group (0 means all), species type
	            // via speciesTypeAllowed, and country (empty ISO means all). Only a row passing
	            // all three is merged.
	            while (c.moveToNext()) {
	            	// First select speciesgroup
					int speciesgroupid = c.getInt(c.getColumnIndex("soortgroepid"));
					if ((settingsSpeciesgroupId == 0) || 
							(settingsSpeciesgroupId == speciesgroupid)) {
		            	F.debugLog(ctx, speciesgroupid);
						
						// Then check if species type should be taken into account
						int groupid = c.getInt(c.getColumnIndex("groepid"));
						int speciesid = c.getInt(c.getColumnIndex("soortid"));
						// Type code looked up per row from group and species id; it must not be
						// null, because speciesTypeAllowed calls equals on it.
						String speciestype = speciesDb.getSpeciestype(groupid, speciesid);
						
						if (speciesTypeAllowed(speciestype)) {
							date = c.getString(c.getColumnIndex("datum"));
			            	// Sent for each accepted row, so the dialog follows the date being
			            	// processed.
			            	handler.sendEmptyMessage(SHOW_DATE);
			            	
							String country = c.getString(c.getColumnIndex("country"));
			            	if (settingsIso.isEmpty() || settingsIso.equals(country)) {
			            		
				            	String name = F.capitalize(c.getString(c.getColumnIndex("soortnaam_ws")));
								// taxo, not the name, is the merge key together with the date.
								String taxo = F.taxo(name);
				            	CountClass cc;
				            	boolean speciesdateAdded = false;
				            	
								int numberOfSpecies = c.getInt(c.getColumnIndex("aantal")); 
								// Linear search for an entry with the same date and taxo; at most
								// one can exist, because a new entry is added only when none
								// matched.
								for (int i=0; i<countList.size(); i++) {
									cc = countList.get(i); 
									// First check if speciesdate already exists
									if (cc.date.equals(date) && cc.taxo.equals(taxo)) {
										// Overwritten with this row's group, so a merged entry
										// ends up with the group of the last row merged into it.
										cc.speciesgroupId = speciesgroupid;
										// Example: rows with aantal 2 and 3 for one taxo on one
										// day give numberOfSpecies 5 and numberOfSightings 2.
										cc.numberOfSpecies += numberOfSpecies;
										cc.numberOfSightings += 1;
										
										// Stores the same object back; the fields above were
										// already changed in place.
										countList.set(i, cc);
										
										// The entry keeps its first country, so record this row's country too.
										ArrayList<Integer> speciesOf = countryMap.get(country);
										if (speciesOf == null) {
											speciesOf = new ArrayList<Integer>();
											countryMap.put(country, speciesOf);
										}
										// The id recorded is the entry's first speciesId, not this
										// row's speciesid, so each merged entry adds one id per
										// country.
										if (!speciesOf.contains(cc.speciesId)) {
											speciesOf.add(cc.speciesId);
										}
										
										speciesdateAdded = true;
										break;
									}
								}
								// No entry matched: a new one starts with one sighting, this row's
								// individuals and country, and the local name for the configured
								// language.
								if (!speciesdateAdded) {
									// Now get local name
									String localName = speciesDb.getLocalNameByIdAndLang(speciesid,
											settingsLangId);
									
									cc = new CountClass(
							            	date,
											localName,
							            	name,
											taxo,
							            	speciesid,
							            	speciesgroupid,
							            	1,
							            	numberOfSpecies,
							            	country
							            );
									
									countList.add(cc);
								}
			            	}
						}
					}
	            }	
	            c.close();
				
				// Now show info per day 	            
	            int totalNumberOfSightings = 0;
	            // Day counters are reset on each date change; the two totals run across all days.
	            int totalNumberSeen = 0;
	            int numberOfSightings = 0;
	            int numberOfSpeciesOnDay = 0;
	            int numberSeenOnDay = 0;
	            
	            // An empty date means no day has started yet, so the first entry triggers no
	            // flush.
	            date = "";
	            ArrayList<Integer> speciesList = new ArrayList<Integer>();
	            ArrayList<Integer> speciesgroupList = new ArrayList<Integer>();	
	            
	            // A day block is emitted when the date changes. Days are grouped correctly only if
	            // each day's entries are contiguous in countList, which here follows the cursor's
	            // row order, because sorting happens after this loop. Example: dates A, A, B flush
	            // A's block when B arrives, and B's block after the loop.
	            for (CountClass cc: countList) {
	            	if (!cc.date.equals(date)) {
	            		if (date.length() > 0) {
		            		showDayInfo(date, numberOfSightings, 
		            				speciesgroupList.size(), 
		            				numberOfSpeciesOnDay,
		            				numberSeenOnDay);	            			
	            		}

	            		date = cc.date;
		            	handler.sendEmptyMessage(SHOW_DATE);
	            		
			            // Groups are counted per day, while speciesList is never reset and
			            // collects species over the whole period.
			            speciesgroupList = new ArrayList<Integer>();
			            
	            		numberOfSightings = 0;
	            		numberOfSpeciesOnDay = 0;
	            		numberSeenOnDay = 0;
	            	}
	            	
	            	// Collect species overall and per country, speciesgroups per day
	            	if (!speciesList.contains(cc.speciesId)) {
	            		speciesList.add(cc.speciesId);
	            	}
            		// Adds this entry's species to its country's set; contains drops ids already
            		// recorded while merging.
            		ArrayList<Integer> speciesOf = countryMap.get(cc.country);
	            	if (speciesOf == null) {
	            		speciesOf = new ArrayList<Integer>();
	            		countryMap.put(cc.country, speciesOf);
	            		speciesOf.add(cc.speciesId);
	            	}
	            	else {
		            	if (!speciesOf.contains(cc.speciesId)) {
		            		speciesOf.add(cc.speciesId);
		            	}
	            	}
	            	
	            	if (!speciesgroupList.contains(cc.speciesgroupId)) {
	            		speciesgroupList.add(cc.speciesgroupId);
	            	}
	            	
	            	// Each entry is one distinct taxo on this day, so this counts the day's
	            	// species; individuals and sightings come from the merged sums.
	            	numberOfSpeciesOnDay += 1;
	            	numberSeenOnDay += cc.numberOfSpecies;
	            	numberOfSightings += cc.numberOfSightings;
	            	totalNumberSeen += cc.numberOfSpecies;
	            	totalNumberOfSightings += cc.numberOfSightings;
	            }
	            
	            // Flushes the last day, which the loop itself never emits; skipped when countList
	            // is empty.
	            if (date.length() > 0) {
            		showDayInfo(date, numberOfSightings, 
            				speciesgroupList.size(), 
            				numberOfSpeciesOnDay,
            				numberSeenOnDay);
	            }
	            
	            
	            // Now sort list
	            Collections.sort(countList);	            
	            
	            // Now show speciesgroup info
	            for (int i=1; i<=speciesDb.getMaxSpeciesgroupId(); i++) {
					// Group ids from 1 to the maximum are visited in order and filtered the same
					// way as the cursor rows.
					if ((settingsSpeciesgroupId == 0) || 
							(settingsSpeciesgroupId == i)) {
	            		// Must be set before showSpeciesGroupInfo, which uses this field as the
	            		// block title.
	            		speciesgroup = speciesDb.getSpeciesgroupName(i);
		            	handler.sendEmptyMessage(SHOW_SPECIESGROUP);
		            							
						showSpeciesGroupInfo(i);
					}
	            }	            
	            
	            // Now show total info
        		showTotalSpeciesInfo(speciesList.size(),
        				totalNumberOfSightings, 
        				totalNumberSeen);

	            
	            // Closes the helpers opened at the start of doList.
	            speciesDb.close();
	            sightingsDb.close();
	            countryDb.close();
			}
	        
			private boolean speciesTypeAllowed(String speciestype) {
				boolean result = true;
				
				if (speciestype.equals("M")) {
					result = settings.getCountMultiSpecies();
				} else if (speciestype.equals("V")) {
					result = settings.getCountVariant();
				} else if (speciestype.equals("Y")) {
					result = settings.getCountSynonym();
				} else if (speciestype.equals("H")) {
					result = settings.getCountHybrid();
				} else if (speciestype.equals("I")) {
					result = settings.getCountSubSpecies();
				}
				return result;
			}

			/**
			 * Appends a day block: a bold date row, then label/value rows for observations,
			 * species groups, species and individuals seen.
			 */
			private void showDayInfo(
				String date, 
				int numberOfObservations,
				int numberOfSpeciesGroups,
				int numberOfSpecies,
				int numberSeen
				) {
			
            TableRow tableRow = new TableRow(ctx);
            tableRow.setLayoutParams(tableParams);
            TextView dateTv = new TextView(ctx);
            dateTv.setText(date);
            dateTv.setTypeface(null, android.graphics.Typeface.BOLD);
            dateTv.setLayoutParams(rowDateParams);
            tableRow.addView(dateTv);
            trList.add(tableRow);
			
            tableRow = new TableRow(ctx);
            tableRow.setLayoutParams(tableParams);
            TextView sighingsTv = new TextView(ctx);
            sighingsTv.setText(R.string.OBSERVATIONS);
            sighingsTv.setLayoutParams(rowNumberParams1);
            tableRow.addView(sighingsTv);
            TextView sighingsTv2 = new TextView(ctx);
            sighingsTv2.setText(Integer.toString(numberOfObservations));
            sighingsTv2.setLayoutParams(rowNumberParams2);
            tableRow.addView(sighingsTv2);
            trList.add(tableRow);
			
            // The group row appears only when all groups are counted; with one group selected,
            // every entry belongs to it and the value would be 1 on each day.
            if (settings.getCountSpeciesgroupId() == 0) {
           		tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
		        TextView speciesTv = new TextView(ctx);
		        speciesTv.setText(R.string.SPECIES_GROUPS);
		        speciesTv.setLayoutParams(rowNumberParams1);
		        tableRow.addView(speciesTv);
		        TextView speciesTv2 = new TextView(ctx);
		        speciesTv2.setText(Integer.toString(numberOfSpeciesGroups));
		        speciesTv2.setLayoutParams(rowNumberParams2);
		        tableRow.addView(speciesTv2);
		        trList.add(tableRow);
            }            			

            tableRow = new TableRow(ctx);
            tableRow.setLayoutParams(tableParams);
	        TextView speciesTv = new TextView(ctx);
	        speciesTv.setText(R.string.SPECIES_M);
	        speciesTv.setLayoutParams(rowNumberParams1);
	        tableRow.addView(speciesTv);
	        TextView speciesTv2 = new TextView(ctx);
	        speciesTv2.setText(Integer.toString(numberOfSpecies));
	        speciesTv2.setLayoutParams(rowNumberParams2);
	        tableRow.addView(speciesTv2);
	        trList.add(tableRow);
            			
            tableRow = new TableRow(ctx);
            tableRow.setLayoutParams(tableParams);
	        TextView numberSeenTv = new TextView(ctx);
	        numberSeenTv.setText(R.string.NUMBER_SEEN);
	        numberSeenTv.setLayoutParams(rowNumberParams1);
	        tableRow.addView(numberSeenTv);
	        TextView numberSeenTv2 = new TextView(ctx);
	        numberSeenTv2.setText(Integer.toString(numberSeen));
	        numberSeenTv2.setLayoutParams(rowNumberParams2);
	        tableRow.addView(numberSeenTv2);
	        trList.add(tableRow);
			
		}
		
			/**
			 * Summarises one group. It sums individuals and sightings over the group's countList
			 * entries and merges them per name across days into SpeciesAndNumbersClass items. It
			 * then sorts these items and appends a title row, three total rows and one row per
			 * species.
			 */
			private void showSpeciesGroupInfo(
				int speciesgroupId
			) {
	            // Opens its own SpeciesDB, separate from the one doList keeps open.
	            SpeciesDB speciesDb = new SpeciesDB(ctx).open();
				
	            int totalNumberOfSpecies = 0;
	            int totalNumberOfSightings = 0;
	            
	            ArrayList<SpeciesAndNumbersClass> speciesAndNumbers = 
	            	new ArrayList<SpeciesAndNumbersClass>();
				for (CountClass cc: countList) {
	            	if (cc.speciesgroupId == speciesgroupId) {
	            		totalNumberOfSpecies += cc.numberOfSpecies;
	            		totalNumberOfSightings += cc.numberOfSightings;
	            		
	            		// The aggregation key is the capitalized name, so entries with the same
	            		// name on different days add up. Example: 2 individuals in 1 sighting plus
	            		// 3 in 2 gives 5 individuals in 3 sightings.
	            		SpeciesAndNumbersClass sanc = getSpeciesAndNumbersClass(speciesAndNumbers,
	            				cc.name);
	            		if (sanc == null) {
							Cursor c = speciesDb.getSpeciesBasic(cc.speciesId);
			            	    // If no basic species row is found, nothing is added: the entry's
			            	    // numbers still count in the group totals, but it gets no species
			            	    // row and does not raise the species count.
			            	    if (c.moveToFirst()) {
				           	    	int familySort = c.getInt(c.getColumnIndex("familiy_sort"));
				           	    	int specSort = c.getInt(c.getColumnIndex("spec_sort"));
				           	    	int taxoId = c.getInt(c.getColumnIndex("taxo_id"));
		            		
				           	    	speciesAndNumbers.add(new SpeciesAndNumbersClass(ctx,
		            				cc.name,
		            				cc.numberOfSightings,
		            				cc.numberOfSpecies,
		            				familySort,
		            				specSort,
		            				taxoId));
			            	    }
	            	    	c.close();	            			
	            		} else {
	            			sanc.numberOfIndividuals += cc.numberOfSpecies;
        	    			sanc.numberOfSightings += cc.numberOfSightings;
	            		}
	            	}
	            }
	            speciesDb.close();
			
	            // Order comes from SpeciesAndNumbersClass's compareTo, fed with the sort keys read
	            // above.
	            Collections.sort(speciesAndNumbers);
	            
				// Distinct names that have a species record; zero means the whole group block is
				// left out.
				int numberOfSpecies = speciesAndNumbers.size();
				
				// Skip this group, if nothing seen in it
				if (numberOfSpecies == 0) {
					return;
				}
				
	            TableRow tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
	            TextView dateTv = new TextView(ctx);
	            // The title comes from the speciesgroup field that doList sets just before this
	            // call.
	            dateTv.setText(speciesgroup);
	            dateTv.setTypeface(null, android.graphics.Typeface.BOLD);
	            dateTv.setLayoutParams(rowDateParams);
	            tableRow.addView(dateTv);
	            trList.add(tableRow);
				
	            tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
	            TextView sighingsTv = new TextView(ctx);
	            sighingsTv.setText(R.string.OBSERVATIONS);
	            sighingsTv.setLayoutParams(rowNumberParams1);
	            tableRow.addView(sighingsTv);
	            TextView sighingsTv2 = new TextView(ctx);
	            sighingsTv2.setText(Integer.toString(totalNumberOfSightings));
	            sighingsTv2.setLayoutParams(rowNumberParams2);
	            tableRow.addView(sighingsTv2);
	            trList.add(tableRow);
				            			
		        tableRow = new TableRow(ctx);
		        tableRow.setLayoutParams(tableParams);
		        TextView speciesTv = new TextView(ctx);
		        speciesTv.setText(R.string.SPECIES_M);
		        speciesTv.setLayoutParams(rowNumberParams1);
		        tableRow.addView(speciesTv);
		        TextView speciesTv2 = new TextView(ctx);
		        speciesTv2.setText(Integer.toString(numberOfSpecies));
		        speciesTv2.setLayoutParams(rowNumberParams2);
		        tableRow.addView(speciesTv2);
		        trList.add(tableRow);
	            			
				tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
		        TextView numberSeenTv = new TextView(ctx);
		        numberSeenTv.setText(R.string.NUMBER_SEEN);
		        numberSeenTv.setLayoutParams(rowNumberParams1);
		        tableRow.addView(numberSeenTv);
		        TextView numberSeenTv2 = new TextView(ctx);
		        numberSeenTv2.setText(Integer.toString(totalNumberOfSpecies));
		        numberSeenTv2.setLayoutParams(rowNumberParams2);
		        tableRow.addView(numberSeenTv2);
		        trList.add(tableRow);

		        for (SpeciesAndNumbersClass sanc: speciesAndNumbers) {
		        	F.debugLog(ctx, sanc.toString());
		        	showNumberOfSpecies(sanc.name, sanc.numberOfIndividuals, 
		        			sanc.numberOfSightings);
		        	
		        }
		}
		
			/**
			 * Inserts the total block into trList after the header row at index 0, so it appears
			 * above the day blocks although it is built last; count tracks the next insertion
			 * index.
			 */
			private void showTotalSpeciesInfo(
				int listSize, 
				int totalNumberOfSightings,
				int totalNumberOfSpecies
			) {
				TableRow tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
	            TextView dateTv = new TextView(ctx);
	            dateTv.setText(getString(R.string.TOTAL));
	            dateTv.setTypeface(null, android.graphics.Typeface.BOLD);
	            dateTv.setLayoutParams(rowDateParams);
	            tableRow.addView(dateTv);
        		trList.add(1, tableRow);				
		        
	            tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
	            TextView sighingsTv = new TextView(ctx);
	            sighingsTv.setText(R.string.OBSERVATIONS);
	            sighingsTv.setLayoutParams(rowNumberParams1);
	            tableRow.addView(sighingsTv);
	            TextView sighingsTv2 = new TextView(ctx);
	            sighingsTv2.setText(Integer.toString(totalNumberOfSightings));
	            sighingsTv2.setLayoutParams(rowNumberParams2);
	            tableRow.addView(sighingsTv2);
        		trList.add(2, tableRow);				

        		// Example with no country filter and two countries: total at 1, observations at 2,
        		// species at 3, countries at 4 and 5, individuals at 6. With a filter the species
        		// row is left out and the countries start at 3.
        		int count = 3;
        		// The overall species row appears only without a country filter; with a filter,
        		// countryMap holds only that country, and its row counts the same species ids.
        		if (settingsIso.isEmpty()) {
        			tableRow = new TableRow(ctx);
        			tableRow.setLayoutParams(tableParams);
        			TextView speciesTv = new TextView(ctx);
        			speciesTv.setText(R.string.SPECIES_M);
        			speciesTv.setLayoutParams(rowNumberParams1);
        			tableRow.addView(speciesTv);
        			TextView speciesTv2 = new TextView(ctx);
        			speciesTv2.setText(Integer.toString(listSize));
        			speciesTv2.setLayoutParams(rowNumberParams2);
        			tableRow.addView(speciesTv2);
        			trList.add(3, tableRow);
        			
        			count = 4;
        		}
        		
        		// Show species per country
                CountryDB countryDb = new CountryDB(ctx).open(false);
	            // HashMap iteration order is unspecified, so the order of the country rows is not
	            // fixed.
	            for (String iso: countryMap.keySet()) {
        			tableRow = new TableRow(ctx);
        			tableRow.setLayoutParams(tableParams);
        			TextView speciesTv = new TextView(ctx);
        			speciesTv.setText(
        					getString(R.string.SPECIES_M) +
        					" " + getString(R.string.IN) + 
        					" " + countryDb.getCountrynameByIso(iso));
        			speciesTv.setLayoutParams(rowNumberParams1);
        			tableRow.addView(speciesTv);
        			TextView speciesTv2 = new TextView(ctx);
        			// Number of distinct species ids recorded for that country.
        			speciesTv2.setText(Integer.toString(countryMap.get(iso).size()));
        			speciesTv2.setLayoutParams(rowNumberParams2);
        			tableRow.addView(speciesTv2);
        			trList.add(count, tableRow);
        			count++;
	            }
	            countryDb.close();
        			
        			tableRow = new TableRow(ctx);
        			tableRow.setLayoutParams(tableParams);
        			TextView numberSeenTv = new TextView(ctx);
        			numberSeenTv.setText(R.string.NUMBER_SEEN);
        			numberSeenTv.setLayoutParams(rowNumberParams1);
        			tableRow.addView(numberSeenTv);
        			TextView numberSeenTv2 = new TextView(ctx);
        			numberSeenTv2.setText(Integer.toString(totalNumberOfSpecies));
        			numberSeenTv2.setLayoutParams(rowNumberParams2);
        			tableRow.addView(numberSeenTv2);
        			// Individuals row goes last, after the country rows.
        			trList.add(count, tableRow);
        		}
		
			/**
			 * Appends a species row with "individuals (sightings)" in the narrow label column and
			 * the capitalized name in the wide column; for example, 5 individuals in 3 sightings
			 * shows as "5 (3)".
			 */
			private void showNumberOfSpecies(
				String scientificName, 
				int numberOfIndividuals, 
				int numberOfSightings) {

	            TableRow tableRow = new TableRow(ctx);
	            tableRow.setLayoutParams(tableParams);
		        
		        TextView tv1 = new TextView(ctx);
		        tv1.setText(
		        		numberOfIndividuals + " (" + numberOfSightings + ")");
		        tv1.setLayoutParams(rowNumberParams1);
		        tableRow.addView(tv1);
				
		        TextView tv2 = new TextView(ctx);
		        tv2.setText(F.capitalize(scientificName));
		        tv2.setLayoutParams(rowNumberParams2);
		        tableRow.addView(tv2);
		        
	            trList.add(tableRow);
		}

			@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.countsightings, menu);
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected (MenuItem item)  {
		  //Handle menu
		if (item.getItemId() == R.id.up) {
			ScrollView scrollView = (ScrollView)findViewById ( R.id.scrollView1 ); 
			scrollView.scrollTo(0, 0);
			return true;
		} else if (item.getItemId() == R.id.down) {
			// Scrolling to the bottom is posted, so it runs after pending layout, when the full
			// scroll extent is known.
			final ScrollView scrollView = (ScrollView)findViewById ( R.id.scrollView1 ); 
			scrollView.post(new Runnable() { 
				public void run() { 
					scrollView.fullScroll(ScrollView.FOCUS_DOWN); 
					} 
				});
			return true;
		}
		// Any other item is reported as not handled here.
		return false;
	}

	/**
	 * Returns the first item whose name equals name, searching linearly, or null if none matches.
	 */
	private SpeciesAndNumbersClass getSpeciesAndNumbersClass(
			ArrayList<SpeciesAndNumbersClass> list, String name) {
		for (int i=0; i<list.size(); i++) {
			SpeciesAndNumbersClass sanc = list.get(i);
			if (sanc.name.equals(name)) {
				return sanc;
			}
		}
		return null;
	}

}
