/*
 * Repairs, once, the default activity, life stage and method ids stored for each species group.
 * fixSpeciesGroupSettings runs the check only while the settings flag asks for it and then marks
 * it done, so later calls do nothing. The check covers group ids 1 to 20 and 30. For each of
 * these, a default pointing at an entry of another group is replaced by the entry with the same
 * name in the group being checked.
 */
package org.briletia.settings;

import android.content.Context;

import org.briletia.classes.Activity;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Method;
import org.briletia.utilities.F;

public class FixSpeciesGroupSettings {
    private Context ctx;
    private Settings settings;

    public void fixSpeciesGroupSettings(Context context) {
        ctx = context;
        settings = new Settings(context);

        if (settings.getDoSpeciesGroupSettingsCheck()) {
            checkSpeciesGroupSettings();
            // Marked done only after the check returns; if the check throws, the flag stays set
            // and the check runs again on the next call.
            settings.speciesGroupSettingsCheckDone();
        }
    }

    /**
     * Ids 21 to 29 and any above 30 are not checked.
     */
    private void checkSpeciesGroupSettings() {
        F.debugLog(ctx, "checkSpeciesGroupSettings", "start");
        for (int i = 1; i <= 20; i++) {
            checkAndFixActivity(ctx, i);
            checkAndFixLifeStage(ctx, i);
            checkAndFixMethod(ctx, i);
        }

        int i = 30;
        checkAndFixActivity(ctx, i);
        checkAndFixLifeStage(ctx, i);
        checkAndFixMethod(ctx, i);
        F.debugLog(ctx, "checkSpeciesGroupSettings", "end");
    }

    private void checkAndFixActivity(Context context, int speciesGroupId) {
        int id = settings.getDefaultActivityId(speciesGroupId);
        if (id == 0) return; // no default set
        // The stored id is looked up across all groups so its own group and name can be compared.
        Activity current = Activity.getActivityById(context, id);
        if (current.getSpeciesGroupId() == speciesGroupId) return;
        // The default belongs to another species group: use the entry with the same name in this group
        Activity fixed = Activity.getActivity(context, speciesGroupId, current.getName(), false);
        // Example: group 5 has a default pointing at an entry of group 2 named "foraging"; the id
        // of the "foraging" entry in group 5 is saved instead.
        settings.setDefaultActivityId(speciesGroupId, fixed.getActivityId());
        F.debugLog(context, "Fixed activity for species group " + speciesGroupId
                + " from " + current.getActivityId() + " to " + fixed.getActivityId());
    }

    private void checkAndFixLifeStage(Context context, int speciesGroupId) {
        int id = settings.getDefaultLifeStageId(speciesGroupId);
        if (id == 0) return; // no default set
        LifeStage current = LifeStage.getLifeStageById(context, id);
        if (current.getSpeciesGroupId() == speciesGroupId) return;
        // The default belongs to another species group: use the entry with the same name in this group
        LifeStage fixed = LifeStage.getLifeStage(context, speciesGroupId, current.getName(), false);
        settings.setDefaultLifeStageId(speciesGroupId, fixed.getLifeStageId());
        F.debugLog(context, "Fixed life stage for species group " + speciesGroupId
                + " from " + current.getLifeStageId() + " to " + fixed.getLifeStageId());
    }

    private void checkAndFixMethod(Context context, int speciesGroupId) {
        int id = settings.getDefaultMethodId(speciesGroupId);
        if (id == 0) return; // no default set
        Method current = Method.getMethodById(context, id);
        if (current.getSpeciesGroupId() == speciesGroupId) return;
        // The default belongs to another species group: use the entry with the same name in this group
        Method fixed = Method.getMethod(context, speciesGroupId, current.getName(), false);
        settings.setDefaultMethodId(speciesGroupId, fixed.getMethodId());
        F.debugLog(context, "Fixed method for species group " + speciesGroupId
                + " from " + current.getMethodId() + " to " + fixed.getMethodId());
    }
}
