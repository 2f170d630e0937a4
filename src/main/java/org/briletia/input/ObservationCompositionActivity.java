/*
 * Lets the user split an observation's total count into up to nine sub-groups, each with its own
 * count, gender, life stage and activity, stored against the observation's uuid. onCreate reads
 * the total and the default values from the launching bundle and loads the name lists. initFromDb
 * then fills the rows from stored composition records, and update shows the running total in the
 * header. Every edit to a count field calls update, which re-sums all nine fields. On OK the
 * stored composition is deleted and rewritten from the visible rows with a positive count, and the
 * summed count is returned in the "number" extra.
 */
package org.briletia.input;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.classes.Activity;
import org.briletia.classes.Gender;
import org.briletia.classes.LifeStage;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyEditText;
import org.briletia.views.MySpinner;

public class ObservationCompositionActivity extends MyActivity {

	/**
	 * Row views are found by resource name with suffixes 01 to 09, so these arrays are indexed 1
	 * to 9 to match the row number and slot 0 stays null.
	 */
	private final MySpinner[] spGenderArray = new MySpinner[10];
	private final MySpinner[] spLifeStageArray = new MySpinner[10];
	private final MySpinner[] spActivityArray = new MySpinner[10];
	/**
	 * Same names, in the same order, as the spinner items set by setActivities and setLifeStages,
	 * so a spinner's selected position indexes these arrays on OK.
	 */
	private String[] activities = null;
	private String[] lifeStages = null;
	private int speciesId;
	private int totalNumber;
	private int numberComposed;
	private String uuid;
	private int speciesGroupId;
	/**
	 * These three defaults preset every row that has no stored composition record.
	 */
	private int defaultActivityId;
	private String defaultGender;
	private int defaultLifeStageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_composition);
		// Without the bundle there is no uuid or total to work with, so the screen closes at once.
		if (bundle == null) { 
			finish();
			return;
		}
		uuid = bundle.getString("uuid");
		speciesId = bundle.getInt("species_id");
		totalNumber = bundle.getInt("number");
		speciesGroupId = bundle.getInt("species_group_id");
		totalNumber = bundle.getInt("number");
		
		defaultActivityId = bundle.getInt("activity_id");
		defaultLifeStageId = bundle.getInt("life_stage_id");
		defaultGender = bundle.getString("gender");
		
		activities = Activity.getActivityNames(ctx, speciesGroupId, false, 
				settings.useBmp());
		lifeStages = LifeStage.getLifeStageNames(ctx, speciesGroupId, false);

		initFromDb();
		update();
	}
	
	/**
	 * Maps cursor records in order onto rows 1 to 9; records beyond nine are never read.
	 * numberComposed ends as the sum of the values written into the fields, e.g. stored counts 3
	 * and 2 give 5, and no records gives 1 from the preset first row.
	 */
	private void initFromDb() {
		numberComposed = 0;
		
		Cursor c = observationDB.getComposition(uuid);
		for (int i=1; i<=9; i++) {
			int number = 0;
			String composedGender = defaultGender;
			int composedLifeStageId = defaultLifeStageId;
			int composedActivityId = defaultActivityId;
			// Row 1 is always shown; other rows are shown only if a record fills them.
			int viscon = (i==1) ? View.VISIBLE : View.GONE;
			if (c.moveToNext()) {
				viscon = View.VISIBLE;
				number = c.getInt(c.getColumnIndexOrThrow("number"));
				composedGender = c.getString(
						c.getColumnIndexOrThrow("gender"));
				composedLifeStageId = c.getInt(
						c.getColumnIndexOrThrow("life_stage_id"));
				composedActivityId = c.getInt(
						c.getColumnIndexOrThrow("activity_id"));
			}
			
			int id = ctx.getResources().getIdentifier("tlAantal0" + i, "id", 
					getPackageName());
			TableLayout tl = findViewById(id);
			tl.setVisibility(viscon);
			id = ctx.getResources().getIdentifier("etAantal0" + i, "id", 
					getPackageName());
			MyEditText et = findViewById(id);
			if (i==1 && number==0) number = 1;  // 1st is 1 at start.
			et.setText(Integer.toString(number));
			// The listener is attached after setText, so filling the field here does not trigger
			// update; onCreate calls update once after this loop.
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					update();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					update();
				}});
			numberComposed += number;
			id = ctx.getResources().getIdentifier("spGender0" + i, "id", 
					getPackageName());
			spGenderArray[i] = findViewById(id);
			setGenders(spGenderArray[i], composedGender);
			
			id = ctx.getResources().getIdentifier("spLifeStage0" + i, "id", 
					getPackageName());
			spLifeStageArray[i] = findViewById(id);
			setLifeStages(spLifeStageArray[i], composedLifeStageId);
			
			id = ctx.getResources().getIdentifier("spActivity0" + i, "id", 
					getPackageName());
			spActivityArray[i] = findViewById(id);
			setActivities(spActivityArray[i], composedActivityId);

		}
		c.close();
	}	

	/**
	 * Handles the plus and OK buttons and the per-row delete buttons, whose resource entry names
	 * start with "btDelete".
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btPlus) {
			// Look for the next composition to be shown.
			for (int i=2; i<=9; i++) {
				int id = ctx.getResources().getIdentifier("tlAantal0" + i, "id", 
						getPackageName());
				TableLayout tl = findViewById(id);
				if (tl.getVisibility() == View.GONE) {
					tl.setVisibility(View.VISIBLE);
					scrollToElement(tl);
					// Preset the number to the remainder, at least 1.
					id = ctx.getResources().getIdentifier("etAantal0" + i, "id", 
							getPackageName());
					MyEditText et = findViewById(id);
					// Example: total 10 and 7 already composed gives 3; with 12 composed, max
					// gives 1. This setText fires the row's listener, so the header total includes
					// the new row.
					et.setText(String.format(Locale.ENGLISH, "%d", 
							Math.max(1, (totalNumber - numberComposed))));
					return;
				}
			}
			// Reached only when rows 2 to 9 are all visible.
			ToastCompat.makeText(ctx,  R.string.COMPOSITION_MAX,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (v.getId() == R.id.btOk) {
			// Remove existing db values.
			observationDB.deleteComposition(uuid);
			// Now add the new db values if visible and greater than 0.
			for (int i=1; i<10; i++) {
				int id = ctx.getResources().getIdentifier("tlAantal0" + i, "id", 
						getPackageName());
				TableLayout tl = findViewById(id);
				
				if (tl.getVisibility() == View.VISIBLE) {
					// This composition is picked.
					// Get the number first
					id = ctx.getResources().getIdentifier("etAantal0" + i, "id", 
							getPackageName());
					MyEditText et = findViewById(id);
					// Hidden rows are skipped, and a visible row whose field parses to 0 or less
					// is not stored.
					int n = F.toIntSafe(et.getText().toString());
					if (n > 0) {
						// Get the gender.
						MySpinner sp ;
						sp = spGenderArray[i];
						String gender = new Gender(ctx, 
								sp.getSelectedItem().toString()
								).getGenderAbbreviation();
						// Get the activity id.
						int posActivity = 
								spActivityArray[i].getSelectedItemPosition();
						// Get the life stage id.
						int posLifeStage = 
								spLifeStageArray[i].getSelectedItemPosition();

						// Positions become names through the arrays loaded in onCreate, and names
						// become ids through the species group.
						int activityId = Activity.getActivity(ctx, 
								speciesGroupId, activities[posActivity]
								).getActivityId();
						int lifeStageId = LifeStage.getLifeStage(ctx, 
								speciesGroupId, lifeStages[posLifeStage]
										).getLifeStageId();
						
						observationDB.insertComposition(uuid, n, 
								gender, activityId, lifeStageId);
					}
				} 

			}  // For all compositions.
			Intent intent = getIntent();
			// The summed count may differ from the incoming total; update only warns when it is
			// larger.
			intent.putExtra("number", numberComposed);  // Put changed number
			setResult(RESULT_OK, intent);
			finish();
			return;
		}  // Button Ok
		
		String ss = getResources().getResourceEntryName(v.getId());
		
		// The delete number pressed.
		if (ss.startsWith("btDelete")) { 
			// The last character of the entry name is the row number, e.g. "btDelete3" gives "3",
			// which selects etAantal03 and tlAantal03; this works for rows 1 to 9.
			int len = ss.length();
			String nst = ss.substring(len-1);
			// Set the number to 0
			int id = ctx.getResources().getIdentifier("etAantal0" + nst, "id", 
					getPackageName());
			MyEditText et = findViewById(id);
			// Zeroing first makes update drop this row from the total even though the hidden field
			// is still summed.
			et.setText("0");
			// Hide the composition
			id = ctx.getResources().getIdentifier("tlAantal0" + nst, "id", 
					getPackageName());
			TableLayout tl = findViewById(id);
			tl.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Posted so the scroll runs after layout has given the newly visible table its bottom
	 * position.
	 */
	private void scrollToElement(final TableLayout tl) {
		// Must be posted to take effect.
		new Handler().post((Runnable) () -> {
                    ScrollView sv = findViewById(R.id.svMain);
                    sv.scrollTo(0, tl.getBottom());
                });
	}	
	
	/**
	 * Sums all nine fields, hidden ones included; hidden rows hold 0 after initFromDb or a delete.
	 */
	private void update() {
		int n = 0;
		
		for (int i=1; i<=9; i++) {
			int id = ctx.getResources().getIdentifier("etAantal0" + i, "id", 
					getPackageName());
			MyEditText et = findViewById(id);
			n += F.toIntSafe(et.getText().toString());
		}
		numberComposed = n;
		// Only warns; the count is still accepted and returned on OK.
		if (numberComposed > totalNumber) {
			ToastCompat.makeText(ctx, R.string.COMPOSITION_TOO_LARGE, 
					Toast.LENGTH_SHORT).show();
		}
		
		TextView tv = (TextView) findViewById(R.id.tvKop);
		// Header reads like "COMPOSITION (7 OF 10)", with the resource strings in place of the
		// capitals.
		tv.setText(getString(R.string.COMPOSITION) + " (" + 
		        String.format(Locale.ENGLISH, "%d", numberComposed) + " " + 
				getString(R.string.OF) + " " + 
		        String.format(Locale.ENGLISH, "%d", totalNumber) + ")");
	}
	
	private void setGenders(MySpinner spGender, String gender) {
		// The stored gender code is turned into its capitalized display name so the spinner can
		// preselect it.
		String strGender = F.capitalize((new Gender(ctx, gender)).getName());
		String[] strings = getResources().getStringArray(R.array.gender);
		spGender.setData(strings, strGender);
	}
	
	private void setActivities(MySpinner spActivity, int activityId) {
		Activity activity = Activity.getActivityById(ctx, activityId);
		// Built with the same arguments as in onCreate, so the item order matches the activities
		// array.
		spActivity.setData(Activity.getActivityNames(ctx, speciesGroupId, 
				false, settings.useBmp()), activity.getName());
	}

	private void setLifeStages(MySpinner spLifeStage, int lifeStageId) {
		LifeStage lifestage = LifeStage.getLifeStageById(ctx, lifeStageId);
		spLifeStage.setData(LifeStage.getLifeStageNames(ctx, speciesGroupId, 
				false), lifestage.getName());
	}


	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of closing directly; this path writes nothing to the
		// database.
		Dialogs.notifyDialogWithFinish(act, R.string.CLOSE_WINDOW, 
						R.string.CLOSE_WINDOW_SURE);
	}
}
