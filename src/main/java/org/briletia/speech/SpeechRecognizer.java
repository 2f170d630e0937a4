/*
 * Turns the candidate transcripts of a spoken sentence into possible observations. The constructor
 * builds shared word lists for the current speech language. getPossibleObservations then strips,
 * in nested loops, one activity, life stage, method, number word, gender and certainty word from
 * each transcript and treats the remainder as a species name, which tryGetObservations looks up in
 * the region database to build Observation objects. An exact name match, or a species with an
 * alias, sets a flag that ends the loops early, and duplicates are removed at the end.
 */
package org.briletia.speech;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Gender;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Method;
import org.briletia.classes.Observation;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Spanish;
import org.briletia.classes.Species;
import org.briletia.database.RegionDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class SpeechRecognizer {
    private final Context ctx;
    /**
     * Shared by all instances; each list ends with an empty entry so a sentence may leave that
     * element out.
     */
    private static ArrayList<String> allActivities;
    private static ArrayList<String> allLifeStages;
    private static ArrayList<String> allMethods;
    /**
     * Maps spoken number words to the digit strings passed on to tryGetObservations.
     */
    private static Map<String, String> allNumbers;
    private static ArrayList<String> allGenders;
    private static ArrayList<String> allCertainties;
    /**
     * Language the static lists were last built for; a different speech language forces a rebuild.
     */
    private static String builtLanguageIso;
    private final ArrayList<String> speechInputList;
    private final Settings settings;
    private final String date;
    private final String time;
    private final Coordinate coordinate;
    /**
     * Set by tryGetObservations on a perfect match and checked by every nested loop in
     * getPossibleObservations to stop searching; reset for each transcript.
     */
    private boolean perfectObservationFound = false;

    public SpeechRecognizer(Context act, ArrayList<String> speechInputList, Coordinate coordinate) {
        this.ctx = act;
        this.speechInputList = speechInputList;
        settings = new Settings(ctx);
        // the word lists are static and rebuilt only when the speech language changes
        String languageIso = settings.getSpeechLanguageIso();
        if (allActivities == null || allLifeStages == null || allMethods == null || !languageIso.equals(builtLanguageIso)) {
            builtLanguageIso = languageIso;
            allLifeStages = new ArrayList<>();
            allActivities = new ArrayList<>();
            allMethods = new ArrayList<>();
            allNumbers = new HashMap<>();
            allGenders = new ArrayList<>();
            allCertainties = new ArrayList<>();

            // Names get the same reformat as the transcripts, lowercase without hyphens or commas,
            // so the two can match.
            for (int id : LifeStage.getNonDefaultLifeStageIds(ctx)) {
                String name = LifeStage.getLifeStageById(ctx, id).getName();
                String reformatted = reformat(name);
                allLifeStages.add(reformatted);
            }
            for (int id : Activity.getNonDefaultActivityIds(ctx)) {
                String name = Activity.getActivityById(ctx, id).getName();
                String reformatted = reformat(name);
                allActivities.add(reformatted);
            }
            for (int id : Method.getNonDefaultMethodIds(ctx)) {
                String name = Method.getMethodById(ctx, id).getName();
                String reformatted = reformat(name);
                allMethods.add(reformatted);
            }
            // For Spanish the prepared map from Spanish.getNumbers replaces the empty one.
            if (settings.getSpeechLanguageIso().equals("es")) {
                allNumbers = Spanish.getNumbers(ctx);
            } else {
                // Other languages use the NUM_0 to NUM_10 string resources; a missing resource
                // gives an empty key, which merges with the empty entry added below.
                for (int i = 0; i <= 10; i++)
                    allNumbers.put(getNumberText(i).toLowerCase(Locale.ROOT), Integer.toString(i));
            }
            allGenders.add(ctx.getString(R.string.GENDER_MALE).toLowerCase(Locale.ROOT));
            allGenders.add(ctx.getString(R.string.GENDER_FEMALE).toLowerCase(Locale.ROOT));
            allCertainties.add(ctx.getString(R.string.CERTAIN).toLowerCase(Locale.ROOT));
            allCertainties.add(ctx.getString(R.string.UNCERTAIN).toLowerCase(Locale.ROOT));
            // An extra literal activity word, which tryGetObservations widens to a combined
            // activity name before lookup.
            allActivities.add("zingend");
            // empty entries allow matching input without that element
            allActivities.add("");
            allLifeStages.add("");
            allMethods.add("");
            allNumbers.put("", "");
            allGenders.add("");
            allCertainties.add("");
        }
        // Date and time are taken once per instance, so all observations it produces share them.
        date = Constants.dateFormatDate.format(F.today());
        time = Constants.dateFormatTimeWithSeconds.format(F.today());
        this.coordinate = coordinate;
    }
    /**
     * Returns the first run of digits as an int, or 0 when there is none; for example "12
     * sparrows" gives 12. reformat strips hyphens from the input first, so the minus sign does not
     * reach this method from getPossibleObservations.
     */
    private int getNumber(String text) {
        Pattern digitsPattern = Pattern.compile("-?\\d+");
        Matcher matchedDigits = digitsPattern.matcher(text);
        if (matchedDigits.find()) {
            String digitText = matchedDigits.group();
            return F.toIntSafe(digitText);
        }
        return 0;
    }
    /**
     * Returns true when searchText is not a whole word or phrase of inputText after trimming both.
     * An empty search text counts as contained, which is how the empty list entries match any
     * input. For example "two green frogs" contains "green" but not "gree".
     */
    private boolean doesNotContain(String inputText, String searchText) {
        if (searchText.isEmpty()) return false;
        String input = inputText.trim();
        String search = searchText.trim();
        if (input.equals(search) || input.contains(" " + search + " ") || input.startsWith(search + " ") || input.endsWith(" " + search))
            return false;
        return true;
    }
    public ArrayList<Observation> getPossibleObservations() {
        ArrayList<Observation> observations = new ArrayList<>();
        // strip activity, life stage, method, number, gender and certainty in turn; the rest is the species name
        for (String text : speechInputList) {
            // The transcript gets the same normalisation as the word lists.
            String input = reformat(text);
            F.debugLog(ctx, "text: " + text, false);
            int count = getNumber(input);
            // Removes every occurrence of the digits; for "12 sparrows" count is 12 and the input
            // becomes " sparrows". A count of 0 leaves the text unchanged.
            input = count > 0 ? input.replace(Integer.toString(count), "") : input;
            perfectObservationFound = false;
            for (String activity : allActivities) {
                // Activities match as plain substrings, unlike the later elements, which must be
                // whole words according to doesNotContain.
                if (!perfectObservationFound && input.contains(activity)) {
                    // replace removes every occurrence of the matched word, so a word repeated in
                    // the sentence is stripped everywhere.
                    String residue = input.replace(activity, "");
                    for (String lifeStage : allLifeStages) {
                        if (!perfectObservationFound && !doesNotContain(residue, lifeStage)) {
                            String residue1 = residue.replace(lifeStage, "");
                            for (String method : allMethods) {
                                if (!perfectObservationFound && !doesNotContain(residue1, method)) {
                                    String residue2 = residue1.replace(method, "");
                                    // The map value, not the spoken key, goes to
                                    // tryGetObservations; the empty key matches any input and
                                    // stands for no spoken number.
                                    for (Map.Entry<String, String> entry : allNumbers.entrySet()) {
                                        String allCount = entry.getKey();
                                        if (perfectObservationFound) break;
                                        else if (doesNotContain(residue2, allCount)) continue;
                                        F.debugLog(ctx, "found number", allCount);
                                        String residue3 = residue2.replace(allCount, "");
                                        for (String stripGender : allGenders) {
                                            if (perfectObservationFound) break;
                                            else if (doesNotContain(residue3, stripGender)) continue;
                                            String residue4 = residue3.replace(stripGender, "");
                                            for (String stripCertainty : allCertainties) {
                                                if (perfectObservationFound) break;
                                                else if (doesNotContain(residue4, stripCertainty)) continue;
                                                // What remains after all six strips, trimmed, is
                                                // taken as the species name.
                                                String residue5 = residue4.replace(stripCertainty, "").trim();
                                                ArrayList<Observation> obs = tryGetObservations(count, entry.getValue(), activity,
                                                        method, lifeStage, stripGender, stripCertainty, residue5, input);
                                                // Candidates already gathered stay in this list even
                                                // when a later call reports a perfect match.
                                                observations.addAll(obs);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Transcripts are tried in list order, and the first one that yields any observation
            // ends the search.
            if (observations.size() > 0) break; //first input is the best one, prevent to check others
        }
        //remove doubles
        ArrayList<Observation> reducedObservations = new ArrayList<>();
        // Duplicates are found with Observation.equals in a nested scan that keeps the first of
        // each.
        for (Observation observation : observations) {
            boolean contains = false;
            for (Observation obs : reducedObservations) {
                if (obs.equals(observation)) {
                    contains = true;
                    break;
                }
            }
            if (!contains)
                reducedObservations.add(observation);
        }
        F.debugLog(ctx, "ready getPossibleObservations: " + reducedObservations.size() + " possible observations found", false);
        return reducedObservations;
    }
    /**
     * Lowercases and drops hyphens and commas; for example "Great-Tit, 2" becomes "greattit 2".
     */
    private String reformat(String text) {
        String input = text.toLowerCase();
        String replaced = input.replace("-", "");
        replaced = replaced.replace(",", "");
        return replaced;
    }
    /**
     * Builds one observation per species whose sanitized name matches nameLocalRaw, stopping early
     * at a perfect match or at ten candidates.
     */
    private ArrayList<Observation> tryGetObservations(int count1, String countText, String activity, String method, String lifeStage,
                                                      String gender, String certainty, String nameLocalRaw, String originalSpeechText) {
        F.debugLog(ctx, "doObservation", countText + "/" + activity + "/" + method + "/" + lifeStage + "/" + gender + "/" + certainty + "/" + nameLocalRaw);
        String count = countText;
        ArrayList<Observation> observations = new ArrayList<>();
        String nameLocal = F.makePronounceableSpeciesName(ctx, nameLocalRaw);
        // Spoken digits win; otherwise countText is compared with the NUM_0 to NUM_10 texts, and
        // if none matches it stays as it is and is parsed by F.toIntSafe below. With no number at
        // all the count is 1.
        if (count1 > 0) {
            count = Integer.toString(count1);
        } else if (! countText.isEmpty()) {
            for (int i = 0; i <= 10; i++) {
                if (getNumberText(i).equalsIgnoreCase(countText)) {
                    count = Integer.toString(i);
                    break;
                }
            }
        } else {
            count = "1";
        }
        if (activity.equals("zingend")) activity = "baltsend / zingend";
        F.debugLog(ctx, "name: " + nameLocal);
        RegionDB regionDb = new RegionDB(ctx);
        ArrayList<Species> species = regionDb.getSpeciesFromSanitizedName(nameLocal);
        for (Species s : species) {
            F.debugLog(ctx, "check name species", s.toString());
            int groupId = s.getSpeciesGroupId();
            // Activity, life stage and method ids are resolved within the species' group, each
            // lookup taking that group id.
            int activityId = Activity.getActivity(ctx, groupId, activity).getActivityId();
            int lifeStageId = LifeStage.getLifeStage(ctx, groupId, lifeStage).getLifeStageId();
            int methodId = Method.getMethod(ctx, groupId, method).getMethodId();
            RegionSet regionSet = RegionSet.getRegionSetBySpeciesGroupId(ctx, null, settings.getSpeechLanguageIso(), groupId);
            F.debugLog(ctx, "found regionSet: " + regionSet.extendedName(ctx));

            Observation obs = new Observation(ctx, 0);
            obs.setActivityId(activityId);
            obs.setLifeStageId(lifeStageId);
            obs.setMethodId(methodId);
            obs.setGender(F.capitalize(new Gender(ctx, gender).getName()));
            obs.setCountMethodId(settings.getDefaultCountMethodId(groupId));
            // An observation is certain unless its certainty word equals the UNCERTAIN text,
            // ignoring case; an empty word means certain.
            obs.setCertain(! certainty.equalsIgnoreCase(ctx.getString(R.string.UNCERTAIN)));
            obs.setSpeciesId(s.getSpeciesId());
            obs.setSpeciesNameLocal(s.getNameLocal());
            obs.setSpeciesNameSci(s.getNameScientific());
            obs.setRegionSetHash(regionSet.getHash());
            obs.setNumber(F.toIntSafe(count));
            obs.setDate(date);
            obs.setTime(time);
            obs.setLocation(coordinate);
            obs.setOriginalSpeechText(originalSpeechText);
            observations.add(obs);
            String dbName = s.getNameLocal().trim();
            // A perfect match is either the spoken name equal to the stored local name ignoring
            // case, or a stored species that has an alias. It replaces every candidate built so
            // far in this call and sets perfectObservationFound.
            boolean perfectSpeciesName = nameLocalRaw.trim().equalsIgnoreCase(dbName);
            boolean aliasExists = regionDb.doesSpeciesHaveAlias(dbName);
            if (perfectSpeciesName || aliasExists) {
                //remove others
                observations.clear();
                observations.add(obs);
                perfectObservationFound = true;
                break; //perfect get out, otherwise take some time to check all other species
            }
            // Once ten candidates exist, the remaining species are skipped and a toast shows the
            // message with its {NUM} placeholder filled with 10.
            if (observations.size() >= 10) {
                ToastCompat.makeText(ctx, ctx.getString(R.string.TOO_MANY_SPECIES).replace("{NUM}", "10"), Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return observations;
    }
    /**
     * Looks up NUM_<number> by name in the app's strings; getIdentifier gives 0 when there is no
     * such string, and the method then returns an empty string.
     */
    private String getNumberText(int number) {
        int id = ctx.getResources().getIdentifier("NUM_" + number, "string", ctx.getPackageName());
        return (id == 0) ? "" : ctx.getString(id);
    }
}
