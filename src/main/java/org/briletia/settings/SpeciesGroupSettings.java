/*
 * Builds at run time a preference screen of settings for one species group or pseudo-group, chosen
 * by intent extras. onCreate reads species_group_id and region_list_id, derives groupId through
 * F.getSpeciesGroupOrRegionListId, and builds the screen with createGroupPreference; without
 * extras it just finishes. Each preference key is an id, an underscore and a resource key string,
 * so values are stored separately per group in the shared preferences. Summaries show the current
 * list choice: updateGroupPreference sets them on resume, and onSharedPreferenceChanged refreshes
 * them while the listener is registered, between onResume and onPause.
 */
package org.briletia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.utilities.F;

public class SpeciesGroupSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private Context ctx;
	private int speciesGroupId;
	private String speciesGroupName;
	/**
	 * Prefix for the keys of the name, rarity and activity lists and of every checkbox.
	 */
	private int groupId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 for a missing key, so a pseudo-group arrives with
			// speciesGroupId 0 and a real group with region_list_id 0.
			this.speciesGroupId = extras.getInt("species_group_id");
			this.speciesGroupName = extras.getString("species_group_name");

			int id = extras.getInt("region_list_id");
			groupId = F.getSpeciesGroupOrRegionListId(id, speciesGroupId);

			setPreferenceScreen(createGroupPreference());
		    NavDrawer.setActionBarNoSwipe(this);

		} else
			finish();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		Settings settings = new Settings(this);
		if (settings.darkThemeSelected())
			theme.applyStyle(android.R.style.Theme_Holo, true);
		else
			theme.applyStyle(android.R.style.Theme_Holo_Light, true);

	}

	/**
	 * Builds a root screen with one category titled by the group name. The name and rarity lists
	 * and the seven checkboxes are always added; the activity, life stage, method and count method
	 * lists are added only when speciesGroupId is positive, because their options are loaded for
	 * that group.
	 */
	private PreferenceScreen createGroupPreference() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);
		root.setTitle(R.string.SPECIES_GROUP_SETTINGS);

		PreferenceCategory cat = new PreferenceCategory(this);
		cat.setTitle(speciesGroupName);
		root.addPreference(cat);

		Settings settings = new Settings(ctx);

		// species names

		ListPreference lp1 = new ListPreference(this);
		lp1.setTitle(R.string.SPECIES_NAME);
		// For groupId 12 the key is "12_" followed by the name_key string; setDefaultValue only
		// matters while nothing is stored under that key.
		lp1.setKey(groupId + "_" + getString(R.string.name_key));
		lp1.setDefaultValue(settings.getNameDef());
		lp1.setEntries(R.array.name);
		lp1.setEntryValues(R.array.name_values);
		cat.addPreference(lp1);

		// rarity

		ListPreference lp2 = new ListPreference(this);
		lp2.setTitle(R.string.RARITY);
		lp2.setKey(groupId + "_" + getString(R.string.rarity_key));
		lp2.setDefaultValue(getString(R.string.rarity_def));
		lp2.setEntries(R.array.rarity_minimal);
		lp2.setEntryValues(R.array.rarity_values);
		cat.addPreference(lp2);

		// Pseudo-groups get speciesGroupId 0 from the missing extra, so they skip these four
		// lists.
		if (speciesGroupId > 0) {
			ListPreference lp3 = new ListPreference(this);
			lp3.setTitle(R.string.ACTIVITY);
			lp3.setKey(groupId + "_" + getString(R.string.default_activity_key));
			lp3.setEntries(Activity.getActivityNames(ctx, speciesGroupId,
					false, false));
			lp3.setEntryValues(Activity.getActivityIds(ctx, speciesGroupId,
					false, false, 0));
			// ListPreference keeps its value as a string, so the default id is converted to text
			// to match the entry values, e.g. id 4 becomes "4".
			lp3.setDefaultValue(Integer.toString(Activity.getDefaultActivity(
					ctx, speciesGroupId, true, false, 0).getActivityId()));
			cat.addPreference(lp3);

			ListPreference lp4 = new ListPreference(this);
			lp4.setTitle(R.string.LIFESTAGE);
			lp4.setKey(speciesGroupId + "_"
					+ getString(R.string.default_life_stage_key));
			lp4.setEntries(LifeStage.getLifeStageNames(ctx, speciesGroupId,
					false));
			lp4.setEntryValues(LifeStage.getLifeStageIds(ctx, speciesGroupId,
					false));
			lp4.setDefaultValue(Integer.toString(LifeStage.getDefaultLifeStage(
					ctx, speciesGroupId, true).getLifeStageId()));
			cat.addPreference(lp4);

			ListPreference lp5 = new ListPreference(this);
			lp5.setTitle(R.string.METHOD);
			lp5.setKey(speciesGroupId + "_"
					+ getString(R.string.default_method_key));
			lp5.setEntries(Method.getMethodNames(ctx, speciesGroupId, false));
			lp5.setEntryValues(Method.getMethodIds(ctx, speciesGroupId, false));
			lp5.setDefaultValue(Integer.toString(Method.getDefaultMethod(ctx,
					speciesGroupId, true).getMethodId()));
			cat.addPreference(lp5);

			// lookup type 3: count methods
			ListPreference lp6 = new ListPreference(this);
			lp6.setTitle(R.string.COUNT_METHOD);
			lp6.setKey(speciesGroupId + "_"
					+ getString(R.string.default_countmethod_key));
			// Lookup type 3 supplies the count-method names and ids, while the default is chosen
			// per species group.
			lp6.setEntries(Lookup.getLookups(ctx, 3));
			lp6.setEntryValues(Lookup.getLookupIds(ctx, 3));
			lp6.setDefaultValue(Integer.toString(Lookup.getDefaultLookup(ctx,
					3, speciesGroupId).getIdAsInt()));
			cat.addPreference(lp6);
		}

		// use exotics
		CheckBoxPreference ce = new CheckBoxPreference(this);
		ce.setTitle(R.string.EXOTIC);
		ce.setSummary(R.string.EXOTICS_EXPLAIN);
		ce.setKey(groupId + "_" + getString(R.string.use_exotic_key));
		// Every checkbox starts checked until the user changes it.
		ce.setDefaultValue(true);
		cat.addPreference(ce);

		// use hybrids
		CheckBoxPreference ch = new CheckBoxPreference(this);
		ch.setTitle(R.string.HYBRID);
		ch.setSummary(R.string.HYBRIDES_EXPLAIN);
		ch.setKey(groupId + "_" + getString(R.string.use_hybrids_key));
		ch.setDefaultValue(true);
		cat.addPreference(ch);

		// use multispecies
		CheckBoxPreference cm = new CheckBoxPreference(this);
		cm.setTitle(R.string.MULTISPECIES_SINGLE);
		cm.setSummary(R.string.MULTISPECIES_EXPLAIN);
		cm.setKey(groupId + "_" + getString(R.string.use_multispecies_key));
		cm.setDefaultValue(true);
		cat.addPreference(cm);

		// use synonyms
		CheckBoxPreference cs = new CheckBoxPreference(this);
		cs.setTitle(R.string.SYNONYM);
		cs.setSummary(R.string.SYNONYM_EXPLAIN);
		cs.setKey(groupId + "_" + getString(R.string.use_synonyms_key));
		cs.setDefaultValue(true);
		cat.addPreference(cs);

		// use variants
		CheckBoxPreference cv = new CheckBoxPreference(this);
		cv.setTitle(R.string.VARIANT);
		cv.setSummary(R.string.VARIANT_EXPLAIN);
		cv.setKey(groupId + "_" + getString(R.string.use_variants_key));
		cv.setDefaultValue(true);
		cat.addPreference(cv);

		// use subspecies
		CheckBoxPreference cu = new CheckBoxPreference(this);
		cu.setTitle(R.string.SUBSPECIES_SINGLE);
		cu.setSummary(R.string.SUBSPECIES_EXPLAIN);
		cu.setKey(groupId + "_" + getString(R.string.use_subspecies_key));
		cu.setDefaultValue(true);
		cat.addPreference(cu);

		// use alternative names
		CheckBoxPreference ca = new CheckBoxPreference(this);
		ca.setTitle(R.string.ALTERNATIVE_NAMES);
		ca.setSummary(R.string.ALTERNATIVE_NAMES_EXPLAIN);
		ca.setKey(groupId + "_" + getString(R.string.use_alternative_names_key));
		ca.setDefaultValue(true);
		cat.addPreference(ca);

		return root;
	}

	/**
	 * Shows each list's current entry as its summary; getEntry returns the label that matches the
	 * stored value, or null when none matches. The keys must match those set in
	 * createGroupPreference, otherwise findPreference returns null and the getEntry call throws.
	 */
	private void updateGroupPreference() {

		ListPreference lp = (ListPreference) findPreference(groupId + "_"
				+ getString(R.string.name_key));
		CharSequence text = lp.getEntry();
		lp.setSummary(text);

		lp = (ListPreference) findPreference(groupId + "_"
				+ getString(R.string.rarity_key));
		text = lp.getEntry();
		lp.setSummary(text);

		if (speciesGroupId > 0) {
			lp = (ListPreference) findPreference(speciesGroupId + "_"
					+ getString(R.string.default_activity_key));
			text = lp.getEntry();
			lp.setSummary(text);

			lp = (ListPreference) findPreference(speciesGroupId + "_"
					+ getString(R.string.default_life_stage_key));
			text = lp.getEntry();
			lp.setSummary(text);

			lp = (ListPreference) findPreference(speciesGroupId + "_"
					+ getString(R.string.default_method_key));
			text = lp.getEntry();
			lp.setSummary(text);

			lp = (ListPreference) findPreference(speciesGroupId + "_"
					+ getString(R.string.default_countmethod_key));
			text = lp.getEntry();
			lp.setSummary(text);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		updateGroupPreference();

		// Registered here and removed in onPause, so summaries only update while the screen is in
		// front.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// findPreference returns null for keys that are not on this screen, and null fails the
		// instanceof test, so changes to other settings are ignored; checkboxes are skipped too.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {

			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so no summary updates run while the screen is
		// paused.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

}
