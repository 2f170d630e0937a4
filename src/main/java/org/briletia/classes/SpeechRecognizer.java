/*
 * Turns speech-recognizer result strings into candidate Sighting objects. The constructor fills
 * static vocabulary lists once, shared by every instance, from SpeciesDB and string resources, and
 * sets the language id and a date and time. getPossibleSightings then strips a digit count and
 * walks nested loops over the vocabularies, removing each matched term. What remains is handed to
 * doSighting as a species name, and doSighting resolves ids through SpeciesDB and Settings.
 * Results from the first input line that yields any sighting are deduplicated and returned.
 */
package org.briletia.classes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.database.LangDB;
import org.briletia.database.SpeciesDB;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

// Parses spoken text into possible sightings: activity, plumage, method, number, gender and certainty
// are stripped from the text, the remaining text is taken as the species name.
@SuppressWarnings("UnnecessaryLocalVariable")
public class SpeechRecognizer
{
    private final int langId;
    private final Context ctx;
    private final String date, time;
    private final Coordinate coordinate;
    /**
     * Static and shared by all instances, filled only in the constructor's first-run block. Each
     * list ends with an empty entry so that every loop level in getPossibleSightings can also
     * match "term not spoken".
     */
    private static ArrayList<String> allActivities, allPlumages, allMethods, allNumbers, allGenders,
            allCertainties;
    private final ArrayList<String> speechInputList;
    private final Settings settings;


    public SpeechRecognizer(Context context, ArrayList<String> speechInput, Coordinate coordinate)
    {
        this.ctx = context;
        this.speechInputList = speechInput;
        settings = new Settings(ctx);
        // Only three lists are tested, but all six are built in the same block, so they are filled
        // together.
        if (allActivities == null || allPlumages == null || allMethods == null)
        {
            // read only once
            SpeciesDB SetupDB = new SpeciesDB(context).open();
            String isoCode = SetupDB.getLifestageById(1);
            allPlumages = SetupDB.getElementsForSpeech("plumage", isoCode);
            allActivities = SetupDB.getElementsForSpeech("activity", isoCode);
            // Added before the reformat loops so it gets the same lowercasing. doSighting maps
            // this short form to the stored compound activity.
            allActivities.add("zingend");
            allMethods = SetupDB.getElementsForSpeech("method", isoCode);
            // Vocabulary terms are reformatted the same way as the spoken lines, so hyphens and
            // commas never stop a comparison from matching.
            for (int i = 0; i < allPlumages.size(); i++)
            {
                allPlumages.set(i, reformat(allPlumages.get(i)));
            }
            for (int i = 0; i < allActivities.size(); i++)
            {
                allActivities.set(i, reformat(allActivities.get(i)));
            }
            for (int i = 0; i < allMethods.size(); i++)
            {
                allMethods.set(i, reformat(allMethods.get(i)));
            }
            // The empty entry matches any text: contains() returns true for an empty needle, and
            // String.contains("") is always true.
            allPlumages.add(""); // making it possible to have none of them
            allActivities.add("");
            allMethods.add("");

            allNumbers = new ArrayList<>();
            // Number words for 0 to 10 come from NUM_ resources. A missing resource yields "", so
            // the list may hold several empty entries; the resulting repeated sightings are
            // removed later.
            for (int i = 0; i <= 10; i++)
            {
                allNumbers.add(getNumberText(i).toLowerCase(Locale.US));
            }
            allNumbers.add("");
            allGenders = new ArrayList<>();
            allGenders.add(ctx.getString(R.string.gender_male).toLowerCase(Locale.US));
            allGenders.add(ctx.getString(R.string.gender_female).toLowerCase(Locale.US));
            allGenders.add(""); // allow unknown gender

            allCertainties = new ArrayList<>();
            allCertainties.add(ctx.getString(R.string.CERTAIN).toLowerCase(Locale.US));
            allCertainties.add(ctx.getString(R.string.UNCERTAIN).toLowerCase(Locale.US));
            allCertainties.add(""); // allow undefined certainty
            SetupDB.close();
        }
        LangDB db = new LangDB(ctx).open();
        langId = db.getIdByIso(settings.getSpeechLanguage().toLowerCase(Locale.US));
        db.close();

        // Captured once per instance, so every sighting built by this object carries the same date
        // and time.
        date = Constants.df.format(F.vandaag());
        time = Constants.tf.format(F.vandaag());
        this.coordinate = coordinate;
    }

    /**
     * Returns the first run of digits, with an optional leading minus, or 0 when there is none.
     * For example, "3 merels" gives 3 and "merel" gives 0.
     */
    private int getNumber(String line)
    {
        Pattern p = Pattern.compile("-?\\d+"); // the regex to search for the integer
        Matcher m = p.matcher(line);
        int number = 0;
        if (m.find())
        {
            number = F.toIntSafe(m.group());
        }
        return number;
    }

    /**
     * Word-bounded match: the needle must equal the whole trimmed text, sit between spaces, or sit
     * at the start or end next to a space. So "man" matches "grote man" but not "manen".
     */
    private boolean contains(String hayStack, String needle)
    {
        if (needle.isEmpty()) return true;              // empty, then it is considered a match
        hayStack = hayStack.trim();
        needle = needle.trim();
        return hayStack.equals(needle) || hayStack.contains(" " + needle + " ") || hayStack.startsWith(needle + " ") || hayStack.endsWith(" " + needle);
    }

    public ArrayList<Sighting> getPossibleSightings()
    {
        ArrayList<Sighting> sightings = new ArrayList<>();
        for (String line : speechInputList)
        {
            String text;
            text = reformat(line);
            F.debugLog(ctx, "text: " + line, false);
            int number = getNumber(text);
            if (number > 0)
                text = text.replace(Integer.toString(number), "");
            for (String activity : allActivities)
            {
                // Activities use plain substring search, unlike the word-bounded contains() used
                // at every later level.
                if (text.contains(activity))
                {
                    // Each level removes its matched term, so the next level searches only what
                    // earlier levels left behind.
                    String withoutActivity = text.replace(activity, "");
                    for (String plumage : allPlumages)
                    {
                        if (contains(withoutActivity, plumage))
                        {
                            String withoutPlumage = withoutActivity.replace(plumage, "");
                            for (String method : allMethods)
                            {
                                if (contains(withoutPlumage, method))
                                {
                                    String withoutMethod = withoutPlumage.replace(method, "");
                                    for (String number2 : allNumbers)   // number can also be given as full text
                                    {
                                        if (contains(withoutMethod, number2))
                                        {
                                            String withoutNumber = withoutMethod.replace(number2, "");
                                            for (String gender : allGenders)
                                            {
                                                if (contains(withoutNumber, gender))
                                                {
                                                    String withoutGender = withoutNumber.replace(gender, "");
                                                    for (String certainty : allCertainties)
                                                    {
                                                        if (contains(withoutGender, certainty))
                                                        {
                                                            String temp = withoutGender.replace(certainty, "");
                                                            temp = temp.trim();
                                                            // Every surviving combination is tried. For "3
                                                            // zingend man merel", one path strips 3, zingend and
                                                            // man and leaves "merel". Other paths, where empty
                                                            // terms were chosen, leave longer names such as "man
                                                            // merel"; these simply find no alias match.
                                                            sightings.addAll(doSighting(number, number2, activity, method, plumage, gender, certainty, temp, text));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Recognizer alternatives are tried in order, and the first one that yields any
            // sighting ends the search.
            if (sightings.size() > 0)
                break;
        }

        // remove duplicates
        ArrayList<Sighting> nodupl = new ArrayList<>();
        // Keeps the first of each set of sightings that are equal by Sighting.equals, preserving
        // their order.
        for (Sighting s : sightings)
        {
            boolean found = false;
            for (Sighting s2 : nodupl)
            {
                if (s2.equals(s))
                    found = true;
            }
            if (!found)
                nodupl.add(s);
        }
        F.debugLog(ctx, "ready getPossibleSightings: " + nodupl.size() + " possible sightings found", false);
        return nodupl;
    }

    private String reformat(String text)
    {
        // Uses the default-locale toLowerCase, while the number, gender and certainty terms use
        // Locale.US.
        return text.toLowerCase().replace("-", "").replace(",", "");
    }

    private ArrayList<Sighting> doSighting(int number, String number2, String activity, String method, String plumage, String gender, String certainty, String speciesName, String speechInput)
    {
        F.debugLog(ctx, "doSighting: " + speciesName, false);
        ArrayList<Sighting> list = new ArrayList<>();

        String alias = F.makeAlias(ctx, speciesName);
        // The count comes from the digits first, then from a spoken number word, and otherwise
        // defaults to "1". A word such as "twee" is mapped back to its index by the loop, giving
        // "2".
        if (number > 0)
        {
            number2 = Integer.toString(number);
        } else if (!number2.isEmpty())
        {
            for (int i = 0; i <= 10; i++)
            {
                if (getNumberText(i).toLowerCase(Locale.US).equals(number2))
                {
                    number2 = Integer.toString(i);
                    break;
                }
            }
        } else
        {
            number2 = "1";
        }

        F.debugLog(ctx, "alias: " + alias, false);
        SpeciesDB db = new SpeciesDB(ctx).open();
        // One candidate is built per species id whose alias matches. A species whose activity,
        // plumage or method cannot be resolved is skipped.
        for (int speciesId : db.getSpeciesIdsFromAlias(alias))
        {
            // first determine speciesgroupid
            int speciesgroupId = db.getSpeciesgroupIdBySpeciesId(speciesId);
            int activityId;
            if (activity.length() > 0)
            {
                // The assignment persists into later loop iterations, which is harmless because
                // the looked-up string is the same.
                if (activity.equals("zingend"))
                    activity = "baltsend / zingend";        // spoken form of the stored compound activity
                // look up the activity as spoken
                activityId = db.getActivityId(activity, speciesgroupId);
                // A spoken multi-word term may be stored as a slash compound, for example
                // "baltsend zingend" becomes "baltsend / zingend".
                if (activityId == 0 && activity.indexOf(' ') > 0)
                {
                    // not found, try the compound form with slashes
                    activityId = db.getActivityId(activity.replace(" ", " / "), speciesgroupId);
                }
            } else
                activityId = settings.getActivityId(speciesgroupId);
            if (activityId == 0) continue; // no match, try next species

            int plumageId;
            if (plumage.length() > 0)
            {
                plumageId = db.getLifestageId(plumage, speciesgroupId);
                if (plumageId == 0 && plumage.indexOf(' ') > 0)
                    plumageId = db.getLifestageId(plumage.replace(" ", " / "), speciesgroupId);
            } else
                plumageId = settings.getPlumageId(speciesgroupId);
            if (plumageId == 0) continue; // no match, try next species

            int methodeId;
            if (method.length() > 0)
            {
                methodeId = db.getMethodId(method, speciesgroupId);
                if (methodeId == 0 && method.indexOf(' ') > 0)
                    methodeId = db.getMethodId(method.replace(" ", " / "), speciesgroupId);
            } else
                methodeId = settings.getMethodId(speciesgroupId);
            if (methodeId == 0) continue; // no match, try next species

            String genderValue;
            // Spoken gender words are mapped to the fixed values "man", "vrouw" and "onbekend"; an
            // empty gender gives "onbekend".
            if (gender.toLowerCase().equals(ctx.getString(R.string.gender_male).toLowerCase()))
                genderValue = "man";
            else if (gender.toLowerCase().equals(ctx.getString(R.string.gender_female).toLowerCase()))
                genderValue = "vrouw";
            else
                genderValue = "onbekend";
            int pictureId = db.getFirstGroupId(speciesId);
            Species species = db.getSpeciesByLangId(speciesId, langId);
            F.debugLog(ctx, "found species: " + species.toString(), false);
            Sighting possible = new Sighting(ctx, 0, 2);
            possible.setActivityId(activityId);
            possible.setPlumageId(plumageId);
            possible.setMethodId(methodeId);
            possible.setGender(genderValue);
            possible.setCountmethodeId(settings.getCountMethod(speciesgroupId));
            // A sighting is certain unless the uncertain word was spoken, so an empty certainty
            // counts as certain.
            possible.setCertain(!certainty.equals(ctx.getString(R.string.UNCERTAIN).toLowerCase(Locale.US)));

            possible.setSpeciesId(speciesId);
            possible.setSpeciesNameLocal(species.getNameLocal());
            possible.setSpeciesNameSci(species.getNameSci());
            possible.setLangId(langId);
            // number2 is a digit string by now, except when a number word was not found among the
            // 0 to 10 resources.
            possible.setNumber(F.toIntSafe(number2));
            possible.setGroupId(pictureId);

            possible.setDate(date);
            possible.setTime(time);
            possible.setLocation(coordinate);
            possible.setOriginalSpeechText(speechInput);


            F.debugLog(ctx, "found possible sighting: " + possible.toString(), false);
            list.add(possible);
        }
        db.close();
        return list;
    }

    /**
     * Looks up the string resource named "NUM_" plus the number by name. A missing resource
     * returns "", which then acts like the empty entry in allNumbers.
     */
    private String getNumberText(int number)
    {
        int id = ctx.getResources().getIdentifier("NUM_" + number, "string", ctx.getPackageName());
        if (id == 0)
            return ""; // translation not available
        return ctx.getString(id);
    }

}
